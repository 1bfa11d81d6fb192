/*
 * Robolectric tests of SizeMeasure. open writes a temp image path, a date text and a reference
 * length into the default preferences and then builds the activity. tap sends ACTION_DOWN events
 * to the picture view and returns the guide text. The tests check the guide sequence, the yellow
 * mark, the computed length, the restart on a fifth tap and each error text.
 */
package com.soltavia.android.fishsize3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SizeMeasureTest {
    private static SizeMeasure open(String refLength, boolean picture) throws Exception {
        File file = File.createTempFile("fish", ".png");
        // Without a picture the temp file stays empty, which decodePicture cannot read, so
        // SizeMeasure shows the file error and finishes.
        if (picture) {
            Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The keys are applied before the build because onCreate reads them.
        pref.edit().putString("pref_file_path", file.getPath()).putString("pref_last_date", "2026/12/17 10:30")
                .putString("pref_ref_length", refLength).apply();
        return Robolectric.buildActivity(SizeMeasure.class).setup().get();
    }

    /** 画面上の点をタップし、案内または結果の文を返す */
    private static String tap(SizeMeasure activity, float... xy) {
        ImageView image = activity.findViewById(R.id.ivPicture);
        for (int i = 0; i < xy.length; i += 2) {
            // Each coordinate pair becomes one down event in view coordinates; with no pairs, tap
            // only reads the current text.
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[i], xy[i + 1], 0));
        }
        return ((TextView) activity.findViewById(R.id.txtGuide)).getText().toString();
    }

    @Test
    public void fourTapsGiveTheFishLengthAndAFifthStartsOver() throws Exception {
        SizeMeasure activity = open("20", true);
        assertEquals("2026/12/17 10:30", ((TextView) activity.findViewById(R.id.txtDate)).getText().toString());
        assertEquals(activity.getString(R.string.txt_guide_ref1), tap(activity));
        assertEquals(activity.getString(R.string.txt_guide_ref2), tap(activity, 20, 150));

        // 最初の点に基準物の印(黄)がある
        ImageView image = activity.findViewById(R.id.ivPicture);
        // The tap point goes through the same inverse image matrix that SizeMeasure uses, so the
        // pixel read is the centre of the first mark.
        Matrix inverse = new Matrix();
        image.getImageMatrix().invert(inverse);
        float[] p = { 20, 150 };
        inverse.mapPoints(p);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(Color.YELLOW, shown.getPixel((int) p[0], (int) p[1]));

        assertEquals(activity.getString(R.string.txt_guide_head), tap(activity, 120, 150));
        // 基準物 100 に対して魚 200 (160, 120 の斜め): 20 cm x 2
        assertEquals(activity.getString(R.string.txt_fish_length, 40.0), tap(activity, 20, 200, 180, 320));
        // The fifth tap resets the count and becomes the new first point, so the guide asks for
        // the second reference end.
        assertEquals(activity.getString(R.string.txt_guide_ref2), tap(activity, 50, 50));
    }

    @Test
    public void mistakesShowAMessageInsteadOfALength() throws Exception {
        SizeMeasure activity = open("20", false);
        assertEquals(activity.getString(R.string.toast_msg_err_file), ShadowToast.getTextOfLatestToast());
        // finish was called from onCreate, so no taps are sent to this instance.
        assertTrue(activity.isFinishing());

        activity = open("20", true);
        // Two equal reference points give a zero reference distance and the same-point message,
        // even though the fish points are valid.
        assertEquals(activity.getString(R.string.msg_err_ref_same), tap(activity, 20, 150, 20, 150, 20, 200, 180, 320));
        // An empty length fails to parse and becomes 0, and 0 itself is not positive; both give
        // the length message before any distance is used.
        for (String refLength : new String[] { "", "0" }) {
            activity = open(refLength, true);
            assertEquals(activity.getString(R.string.msg_err_ref_length), tap(activity, 20, 150, 120, 150, 20, 200, 180, 320));
        }
    }
}
