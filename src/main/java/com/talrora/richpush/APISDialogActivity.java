/*
 * Shows a received push notification as a 300dp dialog centred on a translucent full-screen
 * backdrop, wakes the screen and lets the window appear over the lock screen. onCreate reads the
 * configuration, push id and two flags from the launching intent, then calls makeDrawableAddData,
 * createDialog and turnOnScreen in that order, because createDialog reads the text and stroke
 * settings the first call stores. The three GradientDrawable fields are shared state:
 * setCustomizedDialog may assign them, and the makeDefault methods fill only those still null. The
 * open button reports the open and then opens a URL or starts a named activity; the close button
 * only finishes.
 */
package com.talrora.richpush;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.talrora.APISPush;
import com.talrora.richpush.APISPushConfiguration.dialog;

import java.util.List;

/**
 * プッシュ通知をダイアログで表示するActivity
 */
@SuppressLint({"InlinedApi", "NewApi", "Wakelock"})
public class APISDialogActivity extends Activity {

	// Tag for the error logged when the background open report throws.
	private static final String LOG_TAG = APISDialogActivity.class.getName();

	// Backgrounds of the whole dialog, the title row and both buttons; built once in createDialog
	// through the default or customized path, then given their stroke there before being attached
	// to views.
	private GradientDrawable mBodyGradientDrawable;
	private GradientDrawable mTitleGradientDrawable;
	private GradientDrawable mButtonGradientDrawable;

	// Stroke colour and width, text colour and size for the same three areas, set per dialog type
	// by makeDrawableAddData and read while the views are built.
	private APISDrawableAddData mBodyDrawableAddData;
	private APISDrawableAddData mTitleDrawableAddData;
	private APISDrawableAddData mButtonDrawableAddData;

	// Acquired in turnOnScreen with no timeout; released in onStop or onDestroy and taken again in
	// onRestart.
	private WakeLock mWakelock;
	// Root content view; the dialog layout is added as its only child, centred.
	FrameLayout mFrameLayout;

	// Kept as the raw string extra; null skips the open report, otherwise it must parse as an int
	// for the report to be sent.
	private String mPushID;

	// Copied from the configuration once in onCreate; the first gates the open report, the second
	// lets a non-empty URL open through an ACTION_VIEW intent instead of the configured activity.
	private boolean mOpenFlg;
	private boolean mImplicitIntentFlg;

	@Override
	@SuppressLint("Wakelock")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFrameLayout = new FrameLayout(this);
		// ARGB colour string with partial alpha, so a dimmed black layer covers whatever lies
		// behind this activity.
		mFrameLayout.setBackgroundColor(Color.parseColor("#A0000000"));
		mFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		setContentView(mFrameLayout);

		// Configuration の取得 //
		APISPushConfiguration conf = (APISPushConfiguration) getIntent().getSerializableExtra("CONFIG");

		// プッシュID の取得 //
		mPushID = (String) getIntent().getExtras().get("pushId");

		mOpenFlg = conf.isOpenFlg();
		mImplicitIntentFlg = conf.isImplicitIntent();

		// Must run before createDialog, which calls getters on the AddData fields for text sizes,
		// colours and strokes; while those are still null that would throw a NullPointerException.
		makeDrawableAddData(conf);

		createDialog(conf);

		// Runs last, after the view tree is in place, and blocks onCreate until the screen reports
		// on or the wait gives up.
		turnOnScreen();

	}

	// Takes a full wake lock that also turns the screen on, and lets the window show over the lock
	// screen. No timeout is given: the lock is held while the dialog is visible, released in onStop
	// and taken again in onRestart.
	@SuppressWarnings("deprecation")
	protected void turnOnScreen() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP makes acquire turn the screen on rather than only keep an
		// already-on screen from dimming.
		mWakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, APISDialogActivity.class.getName());
		mWakelock.acquire();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);


		// 画面が点灯するまで最大約10秒待つ
		long curTime = System.currentTimeMillis();
		// Polls every 10 ms; it exits on the first isScreenOn true or once more than 9999 ms have
		// elapsed, so at the latest just past 10000 ms plus one sleep. An interrupt is swallowed
		// and polling goes on.
		while(true) {
		    if(pm.isScreenOn()) {
		        break;
		    }
		    try {
		        Thread.sleep(10);
		    } catch (InterruptedException ignored) {}

		    if((System.currentTimeMillis() - curTime) > 9999) {
		        break;
		    }
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The isHeld check stops acquisitions from stacking: wake locks are reference counted by
		// default, so a second acquire would need a second release.
		if (mWakelock != null && !mWakelock.isHeld()) {
			mWakelock.acquire();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Releasing when the dialog leaves the screen lets the display turn off again; the isHeld
		// guard avoids releasing a lock that is not held, which throws.
		if (mWakelock != null && mWakelock.isHeld()) {
			mWakelock.release();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases only if still held, for example after onRestart re-acquired it; after a normal
		// onStop the check finds it released and does nothing.
		if (mWakelock != null && mWakelock.isHeld()) {
			mWakelock.release();
		}
	}


	/**
	 * ダイアログを構築して表示する
	 *
	 * @param conf
	 */
	void createDialog(APISPushConfiguration conf) {

		// Title and message come from plain extras; a null value leaves the matching text view
		// empty.
		String subjectString = (String) getIntent().getExtras().get("title");
		String msgString = (String) getIntent().getExtras().get("message");


		// Configuration を画面に反映 //
		if (conf.isCustomFlg()) {
			// カスタマイズタイプ //
			setCustomizedDialog(conf);
		} else {
			// デフォルトタイプ //
			setDefaultDialog(conf);
		}


		// Shows the app's own icon, or nothing when getIcon returns null.
		final ImageView appIcon = new ImageView(this);

		appIcon.setImageDrawable(getIcon());
		final LinearLayout.LayoutParams acParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		appIcon.setLayoutParams(acParams);

		// タイトルの生成 //
		final TextView title = new TextView(this);
		title.setSingleLine();
		title.setFocusableInTouchMode(true);
		title.setEllipsize(TruncateAt.END);
		// Sizes are in sp, so the AddData values (17 for the title, 15 for the body, 14 for
		// buttons by default) follow the user's font scale.
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTitleDrawableAddData.getTextSize());
		title.setTextColor(mTitleDrawableAddData.getTextColor());
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setPadding(convertDpToPixel(6), convertDpToPixel(0), convertDpToPixel(0), convertDpToPixel(0));

		// Title row height is fixed at 45dp: at density 2.0 convertDpToPixel gives 90 px.
		final LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, convertDpToPixel(45));
		title.setLayoutParams(subParams);
		title.setText(subjectString);

		// The AddData stroke is applied here, after creation, so it lands on the default and the
		// customized drawable alike.
		mTitleGradientDrawable.setStroke(mTitleDrawableAddData.getStrokeWidth(), mTitleDrawableAddData.getStrokeColor());

		final LinearLayout.LayoutParams subLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// These margins and the padding below are raw pixels, unlike the dp-converted sizes around
		// them.
		subLayoutParams.setMargins(15, 15, 15, 15);
		subLayoutParams.gravity = Gravity.RIGHT;
		final LinearLayout subLayout = new LinearLayout(this);
		subLayout.setOrientation(LinearLayout.HORIZONTAL);
		subLayout.addView(appIcon);
		subLayout.addView(title);
		subLayout.setLayoutParams(subLayoutParams);
		subLayout.setPadding(10, 10, 10, 10);

		subLayout.setBackgroundDrawable(mTitleGradientDrawable);


		// メッセージの生成 //
		// message textview
		final TextView msg = new TextView(this);
		msg.setEllipsize(TruncateAt.END);
		msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, mBodyDrawableAddData.getTextSize());
		msg.setTextColor(mBodyDrawableAddData.getTextColor());
		// Sets 300dp-wide params whose height depends on the message's length.
		setMessageSize(msg);
		msg.setText(msgString);


		// メッセージ用layout生成 //
		final LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		messageParams.setMargins(15, 10, 15, 10);
		messageParams.gravity = Gravity.RIGHT;
		final LinearLayout messageLayout = new LinearLayout(this);
		messageLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The -3dp top padding goes through convertDpToPixel, whose int cast truncates toward
		// zero: at density 2.0, (int)(-6 + 0.5) = -5 px rather than -6.
		messageLayout.setPadding(convertDpToPixel(6), convertDpToPixel(-3), convertDpToPixel(6), convertDpToPixel(0));
		messageLayout.setLayoutParams(messageParams);
		messageLayout.addView(msg);

		// Replaces any stroke set when the drawable was built, such as the 1dp one of the flat
		// default button; the AddData width is passed as pixels without dp conversion.
		mButtonGradientDrawable.setStroke(mButtonDrawableAddData.getStrokeWidth(), mButtonDrawableAddData.getStrokeColor());

		// ボタンの親ビューを構築 //
		// ボタン 1 //
		Button buttonCancel = new Button(this);
		// Width 0 with weight 1 on both buttons splits the space left after the fixed 8dp spacer
		// equally between them.
		LinearLayout.LayoutParams buttonCancelLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		buttonCancel.setLayoutParams(buttonCancelLayout);

		buttonCancel.setTextColor(mButtonDrawableAddData.getTextColor());
		buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, mButtonDrawableAddData.getTextSize());
		buttonCancel.setHeight(convertDpToPixel(40));
		// Both buttons get the same GradientDrawable instance as background, so any change to it
		// shows on both.
		buttonCancel.setBackgroundDrawable(mButtonGradientDrawable);
		buttonCancel.setPadding(convertDpToPixel(2), convertDpToPixel(2), convertDpToPixel(2), convertDpToPixel(2));
		buttonCancel.setText(conf.getNegativeButtonString());

		// ボタンの境界線 1 //
		LinearLayout.LayoutParams layoutBetween = new LinearLayout.LayoutParams(convertDpToPixel(8), convertDpToPixel(1));
		// An alpha animation from 0 to 0 with zero duration and fillAfter keeps the spacer fully
		// transparent, leaving only an 8dp gap between the buttons.
		final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.0f);
		alphaAnimation.setDuration(0);
		alphaAnimation.setFillAfter(true);

		View viewBetween1 = new View(this);
		viewBetween1.setLayoutParams(layoutBetween);
		viewBetween1.startAnimation(alphaAnimation);

		// ボタン 2 //
		Button buttonOK = new Button(this);
		LinearLayout.LayoutParams buttonOKLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		buttonOK.setLayoutParams(buttonOKLayout);

		buttonOK.setTextColor(mButtonDrawableAddData.getTextColor());
		buttonOK.setTextSize(TypedValue.COMPLEX_UNIT_SP, mButtonDrawableAddData.getTextSize());
		buttonOK.setHeight(convertDpToPixel(40));
		buttonOK.setBackgroundDrawable(mButtonGradientDrawable);
		buttonOK.setPadding(convertDpToPixel(2), convertDpToPixel(2), convertDpToPixel(2), convertDpToPixel(2));
		buttonOK.setText(conf.getPositiveButtonString());


		LinearLayout buttonAllView = new LinearLayout(this);
		buttonAllView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		buttonAllView.setOrientation(LinearLayout.HORIZONTAL);
		buttonAllView.setPadding(convertDpToPixel(6), convertDpToPixel(6), convertDpToPixel(6), convertDpToPixel(6));

		buttonAllView.addView(buttonCancel);
		buttonAllView.addView(viewBetween1);
		buttonAllView.addView(buttonOK);

		mBodyGradientDrawable.setStroke(mBodyDrawableAddData.getStrokeWidth(), mBodyDrawableAddData.getStrokeColor());

		// Dialog width is fixed at 300dp, the same width setMessageSize gives the message view;
		// height follows the content.
		FrameLayout.LayoutParams dialogParams = new FrameLayout.LayoutParams(convertDpToPixel(300), LayoutParams.WRAP_CONTENT);
		dialogParams.setMargins(-2, -2, -2, -2);
		dialogParams.gravity = Gravity.CENTER;

		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);

		dialogLayout.setBackgroundDrawable(mBodyGradientDrawable);

		dialogLayout.setLayoutParams(dialogParams);
		dialogLayout.addView(subLayout);
		dialogLayout.addView(messageLayout);
		dialogLayout.addView(buttonAllView);

		// mFrameLayout is already the content view, so adding the dialog here makes it visible.
		mFrameLayout.addView(dialogLayout);


		// 閉じるボタンの処理 //
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});


		// 開くボタンの処理 //
		buttonOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish only requests closing; the rest of this handler still runs and the
				// activity closes after it returns.
				finish();

				if (mPushID != null) {

					if (mOpenFlg) {

						// APISPush.sendOpened runs on a new thread, off the click handler; a
						// non-numeric id makes parseInt throw, which ends in the catch block
						// instead of a report.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									APISPush.sendOpened(Integer.parseInt(mPushID));
								} catch (final Exception ex) {
									Log.e(LOG_TAG, ex.getMessage());
								}
							}
						}).start();

					}
				}




				// The _openUrl extra picks the target: with the implicit flag and a non-empty URL
				// it goes to whatever app handles ACTION_VIEW; otherwise the STARTACTIVITY class
				// is launched and the URL, if any, is forwarded under the same key.
				String urlString = (String) getIntent().getExtras().get("_openUrl");
				if (mImplicitIntentFlg && urlString != null && urlString.length() != 0) {

						Uri uri = Uri.parse(urlString);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);

				} else {
					String strClassName = getIntent().getExtras().getString("STARTACTIVITY");

					Intent launch = new Intent();
					// The class is resolved within this app's package; FLAG_ACTIVITY_NEW_TASK is
					// needed because startActivity is called on the application context, not on an
					// activity.
					launch.setClassName(getApplicationContext(), strClassName);

					launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (urlString != null && urlString.length() != 0) {
						launch.putExtra("_openUrl", urlString);
					}
					getApplicationContext().startActivity(launch);

					NotificationManager nm = (NotificationManager) v.getContext().getSystemService(NOTIFICATION_SERVICE);
					// Clears every notification this app has posted, but only on this branch; the
					// implicit URL branch leaves them in place.
					nm.cancelAll();
				}
			}
		});


	}


	/**
	 * デフォルトのDialogの設定を行う
	 *
	 * @param conf
	 */
	private void setDefaultDialog(APISPushConfiguration conf) {

		// BodyのGradientDrawableの作成 //
		makeDefaultBodyGradientDrawable(conf);

		// タイトルのGradientDrawableの作成 //
		makeDefaultTitleGradientDrawable(conf);

		// ボタンのGradientDrawableの作成 //
		makeDefaultButtonGradientDrawable(conf);

	}

	/**
	 *	カスタマイズタイプのDialogの設定を行う
	 *
	 */
	private void setCustomizedDialog(APISPushConfiguration conf) {

		// For each area, a custom orientation plus colours builds a new gradient; otherwise the
		// dialog-type default is used. A colour other than DEFAULT_COLOR and a radius other than 0
		// are then laid over it, so those two values mean "keep what was built".
		if (conf != null) {

			// Body Gradient Drawable //
			if (conf.getBodyGradientDrawable() != null) {
				// Orientation and colours must both be present for a custom gradient; missing
				// either falls back to the dialog-type default, which the colour and radius checks
				// below still adjust.
				if ((conf.getBodyGradientDrawable().getOrientation() != null) &&
						(conf.getBodyGradientDrawable().getColors() != null)) {
					mBodyGradientDrawable = new GradientDrawable(
							conf.getBodyGradientDrawable().getOrientation(),
							conf.getBodyGradientDrawable().getColors());
				} else {
					makeDefaultBodyGradientDrawable(conf);
				}

				// setColor switches the drawable to one solid colour, so a custom colour overrides
				// any gradient colours. Example: orientation and colours set, radius 0 keeps the
				// freshly built gradient without corner rounding, since that constructor sets
				// none.
				if (conf.getBodyGradientDrawable().getColor() != APISGradientDrawable.DEFAULT_COLOR) {
					mBodyGradientDrawable.setColor(conf.getBodyGradientDrawable().getColor());
				}
				if (conf.getBodyGradientDrawable().getCornerRadius() != 0.0f) {
					mBodyGradientDrawable.setCornerRadius(conf.getBodyGradientDrawable().getCornerRadius());
				}

			} else {

				// With no body settings at all, the dialog-type default is used unchanged.
				makeDefaultBodyGradientDrawable(conf);
			}


			// Title Gradient Drawable //
			if (conf.getTitleGradientDrawable() != null) {
				if ((conf.getTitleGradientDrawable().getOrientation() != null) &&
						(conf.getTitleGradientDrawable().getColors() != null)) {
					mTitleGradientDrawable = new GradientDrawable(
							conf.getTitleGradientDrawable().getOrientation(),
							conf.getTitleGradientDrawable().getColors());
				} else {
					makeDefaultTitleGradientDrawable(conf);
				}

				if (conf.getTitleGradientDrawable().getColor() != APISGradientDrawable.DEFAULT_COLOR) {
					mTitleGradientDrawable.setColor(conf.getTitleGradientDrawable().getColor());
				}
				if (conf.getTitleGradientDrawable().getCornerRadius() != 0.0f) {
					mTitleGradientDrawable.setCornerRadius(conf.getTitleGradientDrawable().getCornerRadius());
				}

			} else {

				makeDefaultTitleGradientDrawable(conf);
			}


			// Button Gradient Drawable //
			if (conf.getButtonGradientDrawable() != null) {
				if ((conf.getButtonGradientDrawable().getOrientation() != null) &&
						(conf.getButtonGradientDrawable().getColors() != null)) {
					mButtonGradientDrawable = new GradientDrawable(
							conf.getButtonGradientDrawable().getOrientation(),
							conf.getButtonGradientDrawable().getColors());
				} else {
					makeDefaultButtonGradientDrawable(conf);
				}

				if (conf.getButtonGradientDrawable().getColor() != APISGradientDrawable.DEFAULT_COLOR) {
					mButtonGradientDrawable.setColor(conf.getButtonGradientDrawable().getColor());
				}
				if (conf.getButtonGradientDrawable().getCornerRadius() != 0.0f) {
					mButtonGradientDrawable.setCornerRadius(conf.getButtonGradientDrawable().getCornerRadius());
				}

			} else {

				makeDefaultButtonGradientDrawable(conf);
			}

		}
	}


	/**
	 * 角丸GradientDrawableを作成して返す
	 *
	 * @param fRadius
	 * @return GradientDrawable
	 */
	private GradientDrawable makeGradientDrawable(float fRadius) {
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setCornerRadius(fRadius);
		return gradientDrawable;
	}

	/**
	 * 角丸GradientDrawableを作成して返す
	 *
	 * @param iColor
	 * @param fRadius
	 * @return GradientDrawable
	 */
	private GradientDrawable makeGradientDrawable(int iColor, float fRadius) {
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(iColor);
		gradientDrawable.setCornerRadius(fRadius);
		return gradientDrawable;
	}

	/**
	 * 角丸GradientDrawableを作成して返す
	 *
	 * @param iColor
	 * @param fRadius
	 * @param iStrokeWidth
	 * @param iStrokeColor
	 * @return GradientDrawable
	 */
	private GradientDrawable makeGradientDrawable(int iColor, float fRadius, int iStrokeWidth, int iStrokeColor) {

		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(iColor);
		gradientDrawable.setCornerRadius(fRadius);
		// The only overload that sets a stroke, and the only one converting a width from dp;
		// createDialog later replaces that stroke with the AddData one.
		gradientDrawable.setStroke(convertDpToPixel(iStrokeWidth), iStrokeColor);
		return gradientDrawable;

	}

	/**
	 * 角丸GradientDrawableを作成して返す
	 *
	 * @param orientation
	 * @param iColors
	 * @param fRadius
	 * @return GradientDrawable
	 */
	private GradientDrawable makeGradientDrawable(Orientation orientation, int[] iColors, float fRadius) {
		GradientDrawable gradientDrawable = new GradientDrawable(orientation, iColors);
		gradientDrawable.setCornerRadius(fRadius);
		return gradientDrawable;
	}

	/**
	 * 角丸GradientDrawableを作成して返す
	 *
	 * @param orientation
	 * @param iColors
	 * @param iColor
	 * @param fRadius
	 * @return GradientDrawable
	 */
	private GradientDrawable makeGradientDrawable(Orientation orientation, int[] iColors, int iColor, float fRadius) {
		GradientDrawable gradientDrawable = new GradientDrawable(orientation, iColors);
		gradientDrawable.setColor(iColor);
		gradientDrawable.setCornerRadius(fRadius);
		return gradientDrawable;
	}

	/**
	 * ダイアログ種別に応じたBodyのGradientDrawableを作成する
	 *
	 * @param conf
	 */
	private void makeDefaultBodyGradientDrawable(APISPushConfiguration conf) {
		// すでに作成されてたらリターン
		if (mBodyGradientDrawable != null) {
			// The null check lets setCustomizedDialog assign a custom drawable first and call this
			// only as a fallback; it also means a second call never rebuilds the drawable.
			return;
		}

		// Configuration に合わせて作成処理 //
		switch (conf.getDialogType()) {

			case DIALOG_SIMPLE:
				mBodyGradientDrawable = makeGradientDrawable(
						0xFFEFEFEF, 2.0f);
				break;

			case DIALOG_POP:
				mBodyGradientDrawable = makeGradientDrawable(
						Color.WHITE, 12.0f);
				break;

			case DIALOG_FLAT:
				mBodyGradientDrawable = makeGradientDrawable(
						Orientation.BOTTOM_TOP,
						new int[]{0xFFDCDDDD, 0xFFF7F8F8}, 4.0f);
				break;

			case DIALOG_COOL:
				mBodyGradientDrawable = makeGradientDrawable(
						Color.WHITE, 2.0f);
				break;

			// Any other type gets the same values as DIALOG_SIMPLE; the title and button methods
			// below follow the same rule.
			default:
				mBodyGradientDrawable = makeGradientDrawable(
						0xFFEFEFEF, 2.0f);
				break;
		}

	}

	/**
	 * ダイアログ種別に応じたタイトルのGradientDrawableを作成する
	 *
	 * @param conf
	 */
	private void makeDefaultTitleGradientDrawable(APISPushConfiguration conf) {
		// すでに作成されてたらリターン
		if (mTitleGradientDrawable != null) {
			return;
		}

		// Configuration に合わせて作成処理 //
		switch (conf.getDialogType()) {

			case DIALOG_SIMPLE:
				mTitleGradientDrawable = makeGradientDrawable(
						0xFF3E3A39, 2.0f);
				break;

			case DIALOG_POP:
				mTitleGradientDrawable = makeGradientDrawable(
						0xFFEC6866, 12.0f);
				break;

			case DIALOG_FLAT:
				// The flat title gets only a corner radius, with no colour set.
				mTitleGradientDrawable = makeGradientDrawable(4.0f);
				break;

			case DIALOG_COOL:
				mTitleGradientDrawable = makeGradientDrawable(
						0xFF444D6D, 2.0f);
				break;

			default:
				mTitleGradientDrawable = makeGradientDrawable(
						0xFF3E3A39, 2.0f);
				break;
		}

	}

	/**
	 * ダイアログ種別に応じたボタンのGradientDrawableを作成する
	 *
	 * @param conf
	 */
	private void makeDefaultButtonGradientDrawable(APISPushConfiguration conf) {
		// すでに作成されてたらリターン
		if (mButtonGradientDrawable != null) {
			return;
		}

		// Configuration に合わせて作成処理 //
		switch (conf.getDialogType()) {

			case DIALOG_SIMPLE:
				mButtonGradientDrawable = makeGradientDrawable(
						Orientation.BOTTOM_TOP,
						new int[]{Color.WHITE, 0xFFF5F5F5}, 2.0f);
				break;

			case DIALOG_POP:
				mButtonGradientDrawable = makeGradientDrawable(
						Orientation.BOTTOM_TOP,
						new int[]{Color.WHITE, 0xFFF5F5F5},
						0xFFE2D6C7, 12.0f);
				break;

			case DIALOG_FLAT:
				mButtonGradientDrawable = makeGradientDrawable(
						0xFFDCDDDD, 1.0f, 1, 0xFF9FA0A0);
				break;

			case DIALOG_COOL:
				mButtonGradientDrawable = makeGradientDrawable(
						0xFF7095C1, 2.0f);
				break;

			default:
				mButtonGradientDrawable = makeGradientDrawable(
						Orientation.BOTTOM_TOP,
						new int[]{Color.WHITE, 0xFFF5F5F5}, 2.0f);
				break;
		}

	}


	/**
	 * Dialogを種別ごとにAddDataをセット
	 *
	 * @param config
	 */
	private void makeDrawableAddData(APISPushConfiguration config) {
		// Arguments are stroke colour, stroke width in px, text colour, text size in sp: the
		// simple title, for example, gets a 2 px stroke and 17sp text. An unlisted type uses the
		// last branch, which repeats DIALOG_SIMPLE.
		if (config.getDialogType() == dialog.DIALOG_SIMPLE) {
			mBodyDrawableAddData = new APISDrawableAddData(Color.WHITE, 2, 0xFF3E3A39, 15.0f);
			mTitleDrawableAddData = new APISDrawableAddData(0xFF3E3A39, 2, Color.WHITE, 17.0f);
			mButtonDrawableAddData = new APISDrawableAddData(0xFF3E3A39, 2, 0xFF231815, 14.0f);
		} else if (config.getDialogType() == dialog.DIALOG_COOL) {
			mBodyDrawableAddData = new APISDrawableAddData(Color.WHITE, 2, 0xFF3E3A39, 15.0f);
			mTitleDrawableAddData = new APISDrawableAddData(0xFF444D6D, 2, Color.WHITE, 17.0f);
			mButtonDrawableAddData = new APISDrawableAddData(0xFF7095C1, 2, Color.WHITE, 14.0f);
		} else if (config.getDialogType() == dialog.DIALOG_FLAT){
			mBodyDrawableAddData = new APISDrawableAddData(0xFF9FA0A0, 1, 0xFF3E3A39, 15.0f);
			mTitleDrawableAddData = new APISDrawableAddData(0xFFDCDDDD, 2, 0xFF3E3A39, 17.0f);
			mButtonDrawableAddData = new APISDrawableAddData(0xFF9FA0A0, 2, 0xFF3E3A39, 14.0f);
		} else if (config.getDialogType() == dialog.DIALOG_POP){
			mBodyDrawableAddData = new APISDrawableAddData(Color.WHITE, 2, 0xFF3E3A39, 15.0f);
			mTitleDrawableAddData = new APISDrawableAddData(0xFFEC6866, 2, Color.WHITE, 17.0f);
			mButtonDrawableAddData = new APISDrawableAddData(0xFFE2D6C7, 2, 0xFF3E3A39, 14.0f);
		} else {
			mBodyDrawableAddData = new APISDrawableAddData(Color.WHITE, 2, 0xFF3E3A39, 15.0f);
			mTitleDrawableAddData = new APISDrawableAddData(0xFF3E3A39, 2, Color.WHITE, 17.0f);
			mButtonDrawableAddData = new APISDrawableAddData(0xFF3E3A39, 2, 0xFF231815, 14.0f);
		}
		// In customized mode each non-null area copies all four values from the configuration with
		// no DEFAULT_COLOR or zero checks, unlike setCustomizedDialog, so they replace the
		// per-type values outright.
		if (config.isCustomFlg()) {
			if (config.getBodyGradientDrawable() != null) {
				mBodyDrawableAddData.setStrokeColor(config.getBodyGradientDrawable().getStrokeColor());
				mBodyDrawableAddData.setStrokeWidth(config.getBodyGradientDrawable().getStrokeWidth());
				mBodyDrawableAddData.setTextColor(config.getBodyGradientDrawable().getTextColor());
				mBodyDrawableAddData.setTextSize(config.getBodyGradientDrawable().getTextSize());
			}
			if (config.getTitleGradientDrawable() != null) {
				mTitleDrawableAddData.setStrokeColor(config.getTitleGradientDrawable().getStrokeColor());
				mTitleDrawableAddData.setStrokeWidth(config.getTitleGradientDrawable().getStrokeWidth());
				mTitleDrawableAddData.setTextColor(config.getTitleGradientDrawable().getTextColor());
				mTitleDrawableAddData.setTextSize(config.getTitleGradientDrawable().getTextSize());
			}
			if (config.getButtonGradientDrawable() != null) {
				mButtonDrawableAddData.setStrokeColor(config.getButtonGradientDrawable().getStrokeColor());
				mButtonDrawableAddData.setStrokeWidth(config.getButtonGradientDrawable().getStrokeWidth());
				mButtonDrawableAddData.setTextColor(config.getButtonGradientDrawable().getTextColor());
				mButtonDrawableAddData.setTextSize(config.getButtonGradientDrawable().getTextSize());
			}
		}
	}

	// Sizes the view by the length of the message extra that it shows. When it is absent, the
	// layout params are left as they are.
	private TextView setMessageSize(TextView msg) {
		String msgString = (String) getIntent().getExtras().get("message");
		if (msgString == null) {return msg;}
		final int msgSize = msgString.length();
		// Thresholds count characters, not lines: a 39-character message gets 50dp, a 65-character
		// one falls in 40 to 79 and gets 90dp, and 80 or more gets 130dp.
		if (msgSize < 40) { // 1 ~ 2行分
			msg.setLayoutParams(new LinearLayout.LayoutParams(convertDpToPixel(300), convertDpToPixel(50), 1.0f));
		} else if (msgSize >= 40 && msgSize < 80) { // 3行分
			msg.setLayoutParams(new LinearLayout.LayoutParams(convertDpToPixel(300), convertDpToPixel(90), 1.0f));
		} else{
			msg.setLayoutParams(new LinearLayout.LayoutParams(convertDpToPixel(300), convertDpToPixel(130), 1.0f));
		}
		return msg;
	}

	// Scans every installed application for this app's own package name and returns its icon; with
	// no match the result is null.
	private Drawable getIcon() {

		PackageManager pm = getPackageManager();
		List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_ACTIVITIES);
        Drawable icon = null;
		for (ApplicationInfo ai : appList) {
			try {
				if(getApplicationContext().getPackageName().equals(ai.packageName)) {
	                icon = pm.getApplicationIcon(ai.packageName);
				}
			} catch (final NameNotFoundException e) {
				// A failed icon lookup ends the scan and returns whatever was found so far,
				// normally null.
				return icon;
			}
		}
		return icon;
	}

	/**
	 * DPからPixelに変換
	 *
	 * @param dp
	 * @return pixel
	 */
	private int convertDpToPixel(int dp) {
		// Adding 0.5 before the int cast rounds positive values to nearest: 45dp at density 1.5 is
		// 67.5 + 0.5 = 68 px.
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

}
