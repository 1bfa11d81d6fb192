package com.soltavia.android.fishsize3;

import android.preference.PreferenceActivity;

/** 設定画面 */
public class Setting extends PreferenceActivity {
}
