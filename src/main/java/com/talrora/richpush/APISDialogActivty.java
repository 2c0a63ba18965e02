package com.talrora.richpush;

/**
 * プッシュ通知をダイアログで表示するActivity
 */
public class APISDialogActivty extends APISDialogActivity {

}
