package com.soltavia.android.fishsize3;

import android.app.Activity;

/** サイズ計測アクティビティ(座標選択画面) */
public class SizeMeasure extends Activity {
}
