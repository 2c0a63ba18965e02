package com.talrora.richpush;

import java.io.Serializable;

/**
 * 表示設定クラス.
 * <br>Pushの表示に関する設定を行う.
 */
public class APISPushConfiguration implements Serializable {

    /**
     * Changing this value breaks reading previously serialized configurations; enum constants are
     * serialized by name, so renaming a dialog constant has the same effect.
     */
    private static final long serialVersionUID = 6255752248513019027L;

    /**
     * ダイアログ種別
     */
    public static enum dialog{

        /** ダイアログシンプル */
        DIALOG_SIMPLE,
        /** ダイアログポップアップ */
        DIALOG_POP,
        /** ダイアログフラット */
        DIALOG_FLAT,
        /** ダイアログクール */
        DIALOG_COOL
    }
    /** ダイアログスタイル */
    private dialog dialogType = dialog.DIALOG_SIMPLE;

    /** カスタムフラグ */
    private boolean customFlg = false;

    /** 直接開くフラグ */
    private boolean openFlg = false;
    /** はいの文字列 */
    private String choicesYes = "表示";
    /** いいえの文字列 */
    private String choicesNo = "閉じる";
    /** ボディ背景 */
    private APISGradientDrawable bodyGradientDrawable = null;
    /** タイトル背景 */
    private APISGradientDrawable titleGradientDrawable = null;
    /** ボタンの設定 */
    private APISGradientDrawable buttonGradientDrawable = null;

    /** 暗黙的インテントのフラグ */
    private boolean implicitIntentFlg = true;

    /**
     * <span class="ja">ダイアログの種別を設定する。</span>
     * @param dialogType (dialog) ダイアログの種別
     */
    public void setDialogType(dialog dialogType) {
        // Null is stored as given, and getDialogType then returns null rather than DIALOG_SIMPLE.
        this.dialogType = dialogType;
    }

    /**
     * <span class="ja">カスタムダイアアログ表示の可否を設定する。</span>
     * <br><span class="ja">デフォルト表示の指定が必要な場合にfalseを設定する。</span>
     * @param customFlg (boolean) true=カスタムダイアログ表示/false=デフォルトダイアログ表示
     */
    public void setCustomFlg(boolean customFlg) {
        this.customFlg = customFlg;
    }

    /**
     * <span class="ja">ダイアログを表示せず直接動作開かせるか否か設定する。</span>
     * @param openFlg (boolean) true=ダイアログを表示しない/false=ダイアログを表示する
     */
    public void setOpenFlg(boolean openFlg) {
        // Only the flag is stored here; per its documentation, true skips the dialog entirely.
        this.openFlg = openFlg;
    }

    /**
     * <span class="ja">「表示」ボタン文字列を設定する。</span>
     * @param positiveString (String) 「表示」ボタン文字列
     */
    public void setPositiveButtonString(String positiveString) {
        // The text is stored without checks, so null or empty replaces the default label as is.
        this.choicesYes = positiveString;
    }

    /**
     * <span class="ja">「閉じる」ボタン文字列を設定する。</span>
     * @param negativeString (String) 「閉じる」ボタン文字列
     */
    public void setNegativeButtonString(String negativeString) {
        this.choicesNo = negativeString;
    }

    /**
     * <span class="ja">メッセージエリアの設定を行う。</span>
     * @param bodyGradientDrawable (APISGradientDrawable) メッセージエリア
     */
    public void setBodyGradientDrawable(APISGradientDrawable bodyGradientDrawable) {
        // The drawable is held by reference, so changes made to it after this call show through
        // the getter; the title and button setters behave the same way.
        this.bodyGradientDrawable = bodyGradientDrawable;
    }

    /**
     * <span class="ja">タイトルエリアの設定を行う。</span>
     * @param titleGradientDrawable (APISGradientDrawable) タイトルエリア
     */
    public void setTitleGradientDrawable(APISGradientDrawable titleGradientDrawable) {
        this.titleGradientDrawable = titleGradientDrawable;
    }

    /**
     * <span class="ja">ボタンエリアの設定を行う。</span>
     * @param buttonGradientDrawable (APISGradientDrawable) ボタンエリア
     */
    public void setButtonGradientDrawable(APISGradientDrawable buttonGradientDrawable) {
        this.buttonGradientDrawable = buttonGradientDrawable;
    }

    /**
     * <span class="ja">暗黙的インテントか否かの設定を行う。</span>
     * @param bflag (boolean) true=暗黙的インテント
     */
    public void setImplicitIntent( boolean bflag ){
        // Defaults to true, so callers wanting an explicit intent must pass false.
        this.implicitIntentFlg = bflag;
    }


    /**
     * <span class="ja">ダイアログの種別を取得する。</span>
     * @return (dialog) ダイアログの種別
     */
    dialog getDialogType() {
        // Getters are package-private, so only classes in this package read these settings.
        return dialogType;
    }

    /**
     * <span class="ja">カスタムダイアログを表示するか否かを取得します。</span>
     * <br><span class="ja">trueのときカスタムダイアログを表示する。</span>
     * @return (boolean) (true=カスタムダイアログ表示/false=カスタムダイアログ非表示)
     */
    boolean isCustomFlg() {
        return customFlg;
    }

    /**
     * <span class="ja">直接表示（ダイアログ非表示）のフラグを取得する。</span>
     * <br><span class="ja">trueのときダイアログを表示しない。</span>
     * @return (boolean) (true=ダイアログ非表示/false=ダイアログ表示)
     */
    boolean isOpenFlg() {
        return openFlg;
    }

    /**
     * <span class="ja">「表示」ボタン文字列を取得する。</span>
     * @return (String) 「表示」ボタン文字列
     */
    String getPositiveButtonString() {
        return choicesYes;
    }

    /**
     * <span class="ja">「閉じる」ボタン文字列を取得する。</span>
     * @return (String) 「閉じる」ボタン文字列
     */
    String getNegativeButtonString() {
        return choicesNo;
    }

    /**
     * <span class="ja">ボディエリアのAPISGradientDrawableを取得する。</span>
     * @return (APISGradientDrawable) ボディエリアのAPISGradientDrawable
     */
    APISGradientDrawable getBodyGradientDrawable() {
        // Each drawable getter returns null until its setter has been called.
        return bodyGradientDrawable;
    }

    /**
     * <span class="ja">タイトルエリアのAPISGradientDrawableを取得する。</span>
     * @return (APISGradientDrawable) タイトルエリアのAPISGradientDrawable
     */
    APISGradientDrawable getTitleGradientDrawable() {
        return titleGradientDrawable;
    }

    /**
     * <span class="ja">アクションボタンのAPISGradientDrawableを取得する。</span>
     * @return (APISGradientDrawable) アクションボタンのAPISGradientDrawable
     */
    APISGradientDrawable getButtonGradientDrawable() {
        return buttonGradientDrawable;
    }

    /**
     * <span class="ja">暗黙的インテントか否かの設定を取得する。</span>
     * @return (boolean) true=暗黙的インテント
     */
    boolean isImplicitIntent() {
        return implicitIntentFlg;
    }

}
