/*
 * Shows the preference screen inflated from R.xml.preferences, which holds the pref_ref_length
 * value that SizeMeasure.measure reads.
 */
package com.soltavia.android.fishsize3;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** 設定画面: 写真に写す基準物の長さ(cm) */
public class Setting extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
