package com.soltavia.android.fishsize3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FishSizeTest {
    private static FishSize launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(FishSize.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(FishSize.class, launcher).setup().get();
    }

    private static void click(FishSize activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startDrawsTheLogoInFullscreenAboveTheButtons() {
        FishSize activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_ad_main).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txtUrlPolicy).getVisibility());
        activity.onWindowFocusChanged(true);

        ImageView image = (ImageView) activity.findViewById(R.id.ivMainImg);
        Bitmap drawn = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int menuTop = activity.findViewById(R.id.llMainBtn).getTop();
        assertTrue(menuTop > 0);
        // 2:1 のロゴは幅いっぱい、またはボタン列の上端までに収まる
        int logoHeight = Math.min(drawn.getWidth() / 2, menuTop);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, drawn.getWidth());
        assertEquals(0xFF1E5AC8, drawn.getPixel(drawn.getWidth() / 2, logoHeight / 2));
        assertTrue(drawn.getPixel(drawn.getWidth() / 2, logoHeight + 1) != 0xFF1E5AC8);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void endAsksFirstAndBlocksTheButtonsWhileAsking() {
        FishSize activity = launch();
        click(activity, R.id.btnEnd);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msg_message_app_end),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        click(activity, R.id.btnSetting);
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        click(activity, R.id.btnSetting);
        assertEquals(Setting.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onBackPressed();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
