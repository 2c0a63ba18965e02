/*
 * Calls APISPush.showPushDialog under Robolectric and checks the APISDialogActivity it launches:
 * the views it builds, the wake lock tied to its lifecycle, and what the close and open buttons
 * start or send. One local server is started for the whole class, and its url is put in the
 * talrora.server.url system property before any test runs. Each test builds a push intent, shows
 * it, and then reaches views by fixed child positions in the dialog layout, so those helpers break
 * if the layout order changes.
 */
package com.talrora.richpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrora.APISPush;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import server.TalroraServer;

@RunWith(RobolectricTestRunner.class)
public class APISDialogActivityTest {

	private static TalroraServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		// TalroraServer.start returns one shared instance for the JVM, so its request and open
		// lists keep growing across tests; tests therefore compare against a count taken just
		// before they act.
		sServer = TalroraServer.start();
		System.setProperty("talrora.server.url", sServer.url());
	}

	/**
	 * pushId goes in as a string, yet the open test expects the server to record it as the number
	 * 77. STARTACTIVITY names the class launched when there is no URL.
	 */
	private static Intent push(String pushId, String url, APISPushConfiguration conf) {
		Intent intent = new Intent();
		intent.putExtra("title", "Sale");
		intent.putExtra("message", "Everything half price today.");
		intent.putExtra("pushId", pushId);
		intent.putExtra("_openUrl", url);
		intent.putExtra("STARTACTIVITY", "com.example.MainActivity");
		intent.putExtra("CONFIG", conf);
		return intent;
	}

	/** Shows the push as an app does, and starts the activity that showPushDialog asked for. */
	private static APISDialogActivity show(Intent push) {
		// setup() runs create, start, postCreate, resume and visible, so the returned activity has
		// already built its views.
		return showController(push).get();
	}

	private static ActivityController<APISDialogActivity> showController(Intent push) {
		Application app = RuntimeEnvironment.getApplication();
		APISPush.showPushDialog("ds1", "app1", "app-token", app, push);
		// getNextStartedActivity takes the next queued intent; the assertion checks that
		// showPushDialog started the dialog activity and nothing else.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(APISDialogActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(APISDialogActivity.class, started).setup();
	}

	private static LinearLayout dialog(APISDialogActivity activity) {
		// The dialog layout is the first child of mFrameLayout. In it, child 0 is the title area
		// with the title at index 1, child 1 holds the message, and child 2 is the button row with
		// close at 0 and open at 2.
		return (LinearLayout) activity.mFrameLayout.getChildAt(0);
	}

	private static TextView title(APISDialogActivity activity) {
		return (TextView) ((ViewGroup) dialog(activity).getChildAt(0)).getChildAt(1);
	}

	private static TextView message(APISDialogActivity activity) {
		return (TextView) ((ViewGroup) dialog(activity).getChildAt(1)).getChildAt(0);
	}

	private static Button button(APISDialogActivity activity, int index) {
		return (Button) ((ViewGroup) dialog(activity).getChildAt(2)).getChildAt(index);
	}

	private static int dp(APISDialogActivity activity, int dp) {
		// Converts dp to whole pixels, rounding to the nearest: at density 1.5, 50 dp gives (int)
		// 75.5 = 75.
		return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Test
	public void showPushDialogShowsTheTitleAndMessage() {
		APISDialogActivity activity = show(push("1", null, new APISPushConfiguration()));
		assertEquals("Sale", title(activity).getText().toString());
		assertEquals("Everything half price today.", message(activity).getText().toString());
		// With no custom configuration, these default labels are expected on the close and open
		// buttons.
		assertEquals("閉じる", button(activity, 0).getText().toString());
		assertEquals("表示", button(activity, 2).getText().toString());
	}

	@Test
	public void theMessageAreaGrowsWithTheMessage() {
		APISDialogActivity activity = show(push("1", null, new APISPushConfiguration()));
		// A short message gets a 50 dp message area, while the 100-character message below gets
		// 130 dp.
		assertEquals(dp(activity, 50), message(activity).getLayoutParams().height);
		Intent longPush = push("1", null, new APISPushConfiguration());
		// Turns a zeroed 100-char array into 100 'x' characters.
		longPush.putExtra("message", new String(new char[100]).replace('\0', 'x'));
		activity = show(longPush);
		assertEquals(dp(activity, 130), message(activity).getLayoutParams().height);
	}

	@Test
	public void theScreenIsKeptOnOnlyWhileTheDialogIsShown() {
		ActivityController<APISDialogActivity> controller = showController(push("1", null, new APISPushConfiguration()));
		// The lock is fetched only once, so the check after restart passes only if the activity
		// acquires this same WakeLock object again rather than a new one.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		controller.pause().stop();
		assertFalse(lock.isHeld());
		controller.restart().start().resume();
		assertTrue(lock.isHeld());
		controller.pause().stop().destroy();
		assertFalse(lock.isHeld());
	}

	@Test
	public void closeFinishesWithoutOpening() {
		APISDialogActivity activity = show(push("1", "https://example.com/sale", new APISPushConfiguration()));
		button(activity, 0).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void openSendsOpenedAndViewsTheUrl() throws Exception {
		APISPushConfiguration conf = new APISPushConfiguration();
		// Only with this flag is an open reported; the no-URL test leaves it unset and expects no
		// request at all.
		conf.setOpenFlg(true);
		APISDialogActivity activity = show(push("77", "https://example.com/sale", conf));
		int opens = sServer.opens().size();
		button(activity, 2).performClick();
		assertTrue(activity.isFinishing());
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/sale"), view.getData());
		// The report comes in asynchronously, so this polls every 50 ms for up to 5 s until the
		// open list grows.
		for (int i = 0; i < 100 && sServer.opens().size() == opens; i++) {
			Thread.sleep(50);
		}
		List<Map<String, Object>> all = sServer.opens();
		// assertEquals boxes 77 to Integer, so the pushId that Jackson parsed must be an Integer;
		// a Long 77 would fail.
		assertEquals(77, all.get(all.size() - 1).get("pushId"));
	}

	@Test
	public void openWithoutUrlStartsTheActivityAndSendsNothingWithoutTheFlag() throws Exception {
		APISDialogActivity activity = show(push("78", null, new APISPushConfiguration()));
		int requests = sServer.requests().size();
		button(activity, 2).performClick();
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.example.MainActivity", launch.getComponent().getClassName());
		// A fixed 200 ms wait, then no request of any kind may have reached the server since the
		// click.
		Thread.sleep(200);
		assertEquals(requests, sServer.requests().size());
	}

	@Test
	public void aCustomConfigurationIsAppliedToTheViews() {
		APISPushConfiguration conf = new APISPushConfiguration();
		conf.setCustomFlg(true);
		conf.setDialogType(APISPushConfiguration.dialog.DIALOG_POP);
		conf.setPositiveButtonString("Open");
		// The colours carry no alpha byte, yet the checks below expect 0xFF in front, so the
		// dialog must draw them opaque.
		APISGradientDrawable body = new APISGradientDrawable(Orientation.TOP_BOTTOM, new int[] { 0x112233, 0x445566 });
		body.setCornerRadius(9f);
		body.setStroke(3, 0x00FF00);
		body.setText(20f, 0x0000FF);
		conf.setBodyGradientDrawable(body);
		APISGradientDrawable title = new APISGradientDrawable();
		title.setColor(0xAA0000);
		title.setText(22f, Color.YELLOW);
		conf.setTitleGradientDrawable(title);

		APISDialogActivity activity = show(push("1", null, conf));
		GradientDrawable bodyDrawable = (GradientDrawable) dialog(activity).getBackground();
		assertEquals(9f, bodyDrawable.getCornerRadius(), 0f);
		int[] colors = bodyDrawable.getColors();
		assertEquals(0xFF112233, colors[0]);
		assertEquals(0xFF445566, colors[1]);
		assertEquals(0xFF0000FF, message(activity).getCurrentTextColor());
		// getTextSize is in pixels; dividing by scaledDensity gives back the 20 sp that was set.
		assertEquals(20f, message(activity).getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);

		GradientDrawable titleDrawable = (GradientDrawable) ((ViewGroup) dialog(activity).getChildAt(0)).getBackground();
		assertEquals(0xFFAA0000, titleDrawable.getColor().getDefaultColor());
		assertEquals(Color.YELLOW, title(activity).getCurrentTextColor());
		assertEquals("Open", button(activity, 2).getText().toString());
		// the button area keeps the POP default
		assertEquals(12f, ((GradientDrawable) button(activity, 0).getBackground()).getCornerRadius(), 0f);
		// Applying a custom configuration must not make the activity finish.
		assertFalse(activity.isFinishing());
	}
}
