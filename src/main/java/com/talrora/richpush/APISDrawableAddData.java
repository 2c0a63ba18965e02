/*
 * Holds the stroke colour and width and the text colour and size for one dialog area. Colours pass
 * through APISRichPushUtil.adjustmentColor on every set, including from the constructor; widths
 * and sizes are stored as given.
 */
package com.talrora.richpush;

import java.io.Serializable;

/**
 * GradientDrawableの付加データ用クラス
 *
 *
 */
class APISDrawableAddData implements Serializable {

	private static final long serialVersionUID = 36463127825224425L;

	private int mStrokeColor = 0;
	private int mStrokeWidth = 2;
	private int mTextColor = 0;
	/**
	 * Defaults apply only through the no-argument constructor; the dialog reads widths as pixels
	 * and sizes as sp.
	 */
	private float mTextSize = 14.0f;


	 APISDrawableAddData() {}

	 APISDrawableAddData(int iStrokeColor, int iStrokeWidth,
						int iTextColor, float fTextSize) {

		 setStrokeColor(iStrokeColor);
		 setStrokeWidth(iStrokeWidth);
		 setTextColor(iTextColor);
		 setTextSize(fTextSize);
	}

	 void setStrokeColor(int iColor) {
		mStrokeColor = APISRichPushUtil.adjustmentColor(iColor);
	}

	 void setStrokeWidth(int strokeWidth) {
		mStrokeWidth = strokeWidth;
	}

	 void setTextColor(int iColor) {
		mTextColor = APISRichPushUtil.adjustmentColor(iColor);
	}

	 void setTextSize(float fSize) {
		mTextSize = fSize;
	}


	 int getStrokeColor() {
		return mStrokeColor;
	}

	 int getStrokeWidth() {
		return mStrokeWidth;
	}

	 int getTextColor() {
		return mTextColor;
	}

	 float getTextSize() {
		return mTextSize;
	}

}
