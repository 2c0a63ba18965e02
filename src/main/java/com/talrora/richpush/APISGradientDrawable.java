package com.talrora.richpush;

import android.graphics.drawable.GradientDrawable.Orientation;

import java.io.Serializable;

/**
 * グラジエーションデータクラス.
 * <br>グラジエーションの設定を行う.
 */
public class APISGradientDrawable implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -1353848001137087663L;

    /** デフォルトカラー */
    static final int DEFAULT_COLOR = 0xFFFFFF;

    /** 角丸半径 */
    private float radius = 0;
    /** 指定単色 */
    private int[] colors = null;
    /** 指定色 */
    private int argb = DEFAULT_COLOR;
    /** 方向 */
    private Orientation orientation = null;
    /** 付加情報 */
    APISDrawableAddData mAddData = new APISDrawableAddData();

    /**
     * <span class="ja">単独単色指定のコンストラクタ。</span>
     */
    public APISGradientDrawable() {
    	// Both constructors set the same stroke width and text size defaults, so keep them in
    	// step.
    	mAddData.setStrokeWidth(0);
    	mAddData.setTextSize(14.0F);
    }

    /**
     * <span class="ja">方向と色を指定するコンストラクタ。</span>
     * @param orientation (Orientation) GradientDrawable方向
     * @param colors (int[]) GradientDrawable色
     */
    public APISGradientDrawable(Orientation orientation, int[] colors) {
    	mAddData.setStrokeWidth(0);
    	mAddData.setTextSize(14.0F);
    	// colors must not be null here, since setColors reads its length.
    	setColors(colors);
    	setOrientation(orientation);
    }

    /**
     * <span class="ja">角丸半径を設定する。</span>
     * @param radius (float) 角丸半径
     */
    public void setCornerRadius(float radius) {
        this.radius = radius;
    }

    /**
     * <span class="ja">指定色のARGB値で指定カラーを設定する。</span>
     * @param colors (int[])
     */
    public void setColors(int[] colors) {
    	// The caller's array is kept and rewritten in place, so its entries gain opaque alpha as
    	// well; a null array throws NullPointerException.
    	this.colors = colors;
    	for(int i = 0; i < this.colors.length; i++){
    		this.colors[i] = APISRichPushUtil.adjustmentColor(this.colors[i]);
    	}
    }

    /**
     * <span class="ja">指定色のARGB値で指定カラーを設定する。</span>
     * @param argb (int) 色のARGB値
     */
    public void setColor(int argb) {
    	// Colors from 0 to 0xFFFFFF become opaque; values that already carry an alpha byte pass
    	// through unchanged.
    	this.argb = APISRichPushUtil.adjustmentColor(argb);
    }

    /**
     * <span class="ja">枠線の幅と色を設定する。</span>
     * @param width (int) 枠線の幅
     * @param color (int) 枠線の色
     */
    public void setStroke(int width, int color) {
    	// Stroke and text colors are stored without the alpha adjustment that fill colors receive.
    	mAddData.setStrokeColor(color);
    	mAddData.setStrokeWidth(width);
    }

    /**
     * <span class="ja">文字サイズと文字色を設定する。</span>
     * @param size (float) 文字サイズ
     * @param color (int) 文字色
     */
    public void setText(float size, int color) {
    	mAddData.setTextColor(color);
    	mAddData.setTextSize(size);
    }

    /**
     * <span class="ja">方向を設定する。</span>
     * @param orientation (Orientation) 方向
     */
    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    /**
     * <span class="ja">角丸半径のコーナーラジアスを取得する。</span>
     * @return コーナーラジアス
     */
    float getCornerRadius() {
        return radius;
    }

    /** <span class="ja">指定色のARGB値を取得する。</span>
     * @return ARGB値
     */
    int[] getColors() {
        // Returns the stored array itself, so writes by the caller change this drawable.
        return colors;
    }

    /** <span class="ja">指定色を取得する。</span>
     * @return 色のARGB値
     */
    int getColor() {
        // Until setColor runs, this returns 0xFFFFFF, whose alpha byte is zero.
        return argb;
    }

    /** <span class="ja">枠線の色を取得する。</span>
     * @return 枠線の色
     */
    int getStrokeColor(){
    	return mAddData.getStrokeColor();
    }

    /** <span class="ja">枠線の幅を取得する。</span>
     * @return 枠線の幅
     */
    int getStrokeWidth(){
    	return mAddData.getStrokeWidth();
    }

    /** <span class="ja">テキストカラーを取得する。</span>
     * @return テキストカラー
     */
    int getTextColor(){
    	return mAddData.getTextColor();
    }

    /** <span class="ja">テキストのサイズを取得する。</span>
     * @return サイズ
     */
    float getTextSize(){
    	return mAddData.getTextSize();
    }

    /** <span class="ja">方向を取得する。</span>
     * @return 方向
     */
    Orientation getOrientation() {
        return orientation;
    }
}
