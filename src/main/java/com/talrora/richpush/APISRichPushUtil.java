/*
 * Makes 24-bit RGB colour values opaque by adding a full alpha byte, and leaves values that
 * already have alpha bits unchanged.
 */
package com.talrora.richpush;

class APISRichPushUtil {

    /**
     * アルファ値が無い時の色最大値
     */
    private static final int NON_ALPHA_COLOR_MAX = 0xFFFFFF;

    /**
     * 色の補正をおこなう。
     * @param iColor 色をイメージするデータ
     * @return アルファ値が無い場合、アルファ値をいれきった値を返す。
     *         アルファ値があった場合、入力値をそのまま返す。
     */
    protected static int adjustmentColor( int iColor ){

        // アルファ値の上位ビットが立つ色は負の値になる
        if( iColor > NON_ALPHA_COLOR_MAX || iColor < 0 ){
            return iColor;
        }
        // Values from 0 to 0xFFFFFF get alpha 0xFF, so 0x336699 becomes 0xFF336699 and 0 becomes
        // opaque black.
        return (0xFF000000+iColor);
    }
}
