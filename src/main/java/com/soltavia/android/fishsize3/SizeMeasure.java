/*
 * Lets the user mark four points on a saved picture and turns them into a fish length. onCreate
 * decodes the file named by pref_file_path at a screen-sized scale, and each ACTION_DOWN on the
 * image goes to tap, which maps the touch into bitmap pixels and stores it in mPoints. showPoints
 * then redraws every stored mark on a fresh copy of the picture and shows the next guide, or the
 * text from measure once four points exist. mCount is the shared state that selects the guide, the
 * mark colours and the slot to fill.
 */
package com.soltavia.android.fishsize3;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * サイズ計測アクティビティ(座標選択画面)
 * 基準物の両端、魚の頭と尾の順に4点をタップすると、魚の長さを表示する。5回目のタップでやり直し。
 */
public class SizeMeasure extends Activity {
    /**
     * Guide texts in tap order; its length of 4 bounds mCount and matches the eight slots of
     * mPoints.
     */
    private static final int[] GUIDES = {
            R.string.txt_guide_ref1, R.string.txt_guide_ref2, R.string.txt_guide_head, R.string.txt_guide_tail
    };

    /** タップした点の画像上の座標 (x0, y0, x1, y1, ...) */
    private final float[] mPoints = new float[8];
    private int mCount = 0;
    private Bitmap mPicture;
    private ImageView mImage;
    private TextView mGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_size_measure);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        mPicture = decodePicture(pref.getString("pref_file_path", ""));
        // An unreadable file ends the activity here, before mGuide and mImage are bound and before
        // showPoints, which would otherwise use the null bitmap.
        if (mPicture == null) {
            Toast.makeText(this, R.string.toast_msg_err_file, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.txtDate)).setText(pref.getString("pref_last_date", ""));
        mGuide = findViewById(R.id.txtGuide);
        mImage = findViewById(R.id.ivPicture);
        mImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the down event stores a point, so a drag or lift adds no extra marks;
                // returning true for every event keeps the whole gesture on this view.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tap(event.getX(), event.getY());
                }
                return true;
            }
        });
        showPoints();
    }

    /** カメラの写真は大きいので、画面に収まる大きさまで間引いて読み込む。読めなければ null */
    private Bitmap decodePicture(String path) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int max = Math.max(dm.widthPixels, dm.heightPixels);
        opt.inSampleSize = 1;
        // Doubles the sample size until the longer side fits the longer screen side. For example,
        // a 4000x3000 photo on a 1920x1080 screen gives 4000, then 2000, then 1000, so the sample
        // size is 4. Unreadable bounds are reported as -1, so the loop stops at 1.
        while (Math.max(opt.outWidth, opt.outHeight) / opt.inSampleSize > max) {
            opt.inSampleSize *= 2;
        }
        opt.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opt);
    }

    private void tap(float x, float y) {
        // A fifth tap starts a new round and is itself stored as the first reference point.
        if (mCount == GUIDES.length) {
            mCount = 0;
        }
        // 画面上の座標を画像上の座標に戻す
        float[] p = { x - mImage.getPaddingLeft(), y - mImage.getPaddingTop() };
        // The image matrix places the drawable inside the padded content area, so the padding-free
        // point is mapped back through its inverse into bitmap pixels.
        Matrix inverse = new Matrix();
        mImage.getImageMatrix().invert(inverse);
        inverse.mapPoints(p);
        mPoints[mCount * 2] = p[0];
        mPoints[mCount * 2 + 1] = p[1];
        mCount++;
        showPoints();
    }

    /** タップした点に印(基準物は黄、魚は赤)を描き、次の点の案内か結果を表示する */
    private void showPoints() {
        // Drawing on a mutable copy keeps mPicture unmarked, so the marks of a finished round
        // vanish on the next redraw.
        Bitmap shown = mPicture.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(shown);
        Paint paint = new Paint();
        // The radius scales with the bitmap: a 400x300 picture gives 400 / 100 + 2 = 6 pixels.
        float radius = Math.max(shown.getWidth(), shown.getHeight()) / 100f + 2;
        for (int i = 0; i < mCount; i++) {
            paint.setColor(i < 2 ? Color.YELLOW : Color.RED);
            canvas.drawCircle(mPoints[i * 2], mPoints[i * 2 + 1], radius, paint);
        }
        mImage.setImageBitmap(shown);
        mGuide.setText(mCount < GUIDES.length ? getString(GUIDES[mCount]) : measure());
    }

    /** 魚の長さ = 基準物の長さ x (魚の距離 / 基準物の距離) */
    private String measure() {
        String text = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_ref_length", "10");
        float refLength;
        try {
            refLength = Float.parseFloat(text);
        } catch (NumberFormatException e) {
            refLength = 0;
        }
        // Written as a negation so that NaN, zero and negative lengths all give the error text.
        if (!(refLength > 0)) {
            return getString(R.string.msg_err_ref_length);
        }
        double ref = distance(0);
        if (ref == 0) {
            return getString(R.string.msg_err_ref_same);
        }
        // For example, a length of 20, a reference distance of 100 and a fish distance of 200 give
        // 20 x 200 / 100 = 40.
        return getString(R.string.txt_fish_length, refLength * distance(2) / ref);
    }

    /** 点 i と点 i + 1 の距離 */
    private double distance(int i) {
        // distance(0) spans the reference points 0 and 1, and distance(2) spans the fish points 2
        // and 3.
        return Math.hypot(mPoints[i * 2 + 2] - mPoints[i * 2], mPoints[i * 2 + 3] - mPoints[i * 2 + 1]);
    }
}
