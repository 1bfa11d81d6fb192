/*
 * Robolectric tests of the FishSize main screen, each reached through the package's launcher
 * intent. They press its buttons and check the logo drawing, the exit question, the Setting
 * screen, the gallery and camera paths, and the storage-permission flow. OtherApps is registered
 * as a content provider under whichever authority a test needs, and it answers through static
 * fields that the test sets before launching. Each successful path is checked by assertHandedOver,
 * which reads the preferences SizeMeasure later uses and expects SizeMeasure to be the next
 * started activity.
 */
package com.soltavia.android.fishsize3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FishSizeTest {
    /**
     * The only permission these tests grant, deny or expect to be requested.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** ギャラリーとメディアストアの代わり: 選ばれた画像の _data 列を返し、登録を受け取る */
    public static class OtherApps extends ContentProvider {
        static String sPath;
        static Uri sInsertedUri;
        static ContentValues sInserted;

        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row holding the single value sPath for any selection, so the caller sees
         * that value as the picked image's path; a null sPath yields a null value.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] { sPath });
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Records the target URI and the values so a test can check what was registered; returning
         * null gives the caller no new row URI.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            sInsertedUri = uri;
            sInserted = values;
            return null;
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Fails early if the manifest's launcher entry is not FishSize; setup drives create, start and
     * resume, and the controller is returned so that a test can recreate the activity.
     */
    private static ActivityController<FishSize> start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(FishSize.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(FishSize.class, launcher).setup();
    }

    private static FishSize launch() {
        return start().get();
    }

    private static FishSize launchWithPermission() {
        // The grant is made on the application before launch, so the first button press already
        // finds WRITE held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        return launch();
    }

    /**
     * Reads back the keys SizeMeasure uses: the path, the modification time and the date text in
     * yyyy/MM/dd HH:mm that its screen shows. The -1 defaults make an absent flag fail rather than
     * match 0.
     */
    private static void assertHandedOver(Activity activity, File photo) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(photo.getPath(), pref.getString("pref_file_path", null));
        assertEquals(photo.lastModified(), pref.getLong("pref_last_mod", 0));
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN).format(photo.lastModified()),
                pref.getString("pref_last_date", null));
        assertEquals(0, pref.getInt("pref_flg_create_temp_png", -1));
        assertEquals(0, pref.getInt("pref_flg_create_temp_png_2", -1));
        assertEquals(SizeMeasure.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Idling the main looper runs the work the click posted, such as showing a dialog or starting
     * an activity, before the test inspects it.
     */
    private static void click(FishSize activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startDrawsTheLogoInFullscreenAboveTheButtons() {
        FishSize activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_ad_main).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txtUrlPolicy).getVisibility());
        // Window focus is given by hand before the drawn logo is read.
        activity.onWindowFocusChanged(true);

        ImageView image = activity.findViewById(R.id.ivMainImg);
        Bitmap drawn = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int menuTop = activity.findViewById(R.id.llMainBtn).getTop();
        assertTrue(menuTop > 0);
        // 2:1 のロゴは幅いっぱい、またはボタン列の上端までに収まる
        int logoHeight = Math.min(drawn.getWidth() / 2, menuTop);
        // For example, a 480-pixel-wide screen with the buttons at 600 gives a logo height of
        // min(240, 600) = 240, so row 120 must have the logo colour and row 241 must not.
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

        // performClick reaches the button directly rather than through the dialog, so this checks
        // that FishSize itself ignores Setting and back while the question is open.
        click(activity, R.id.btnSetting);
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Cancelling closes the dialog, keeps the activity alive and unblocks the buttons again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        click(activity, R.id.btnSetting);
        assertEquals(Setting.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Back asks the same question with a new dialog, and its positive button finishes the
        // activity.
        activity.onBackPressed();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingHoldsTheReferenceLength() {
        FishSize activity = launch();
        click(activity, R.id.btnSetting);
        Setting setting = Robolectric.buildActivity(Setting.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        EditTextPreference length = (EditTextPreference) setting.findPreference("pref_ref_length");
        // The default "10" matches the fallback in SizeMeasure.measure, and setText writes
        // straight through to the pref_ref_length key that it reads.
        assertEquals("10", length.getText());
        length.setText("20");
        assertEquals("20", PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_ref_length", null));
    }

    @Test
    public void galleryPickHandsThePictureToSizeMeasure() throws Exception {
        File photo = File.createTempFile("fish", ".jpg");
        // The modification time flows into pref_last_mod and into the formatted pref_last_date
        // that assertHandedOver checks.
        photo.setLastModified(1500000000000L);
        OtherApps.sPath = photo.getPath();
        Robolectric.setupContentProvider(OtherApps.class, "picked");
        FishSize activity = launchWithPermission();

        click(activity, R.id.btnFolder);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A cancelled pick must start nothing.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(activity, R.id.btnFolder);
        pick = shadowOf(activity).getNextStartedActivity();
        // The picked URI is resolved through the provider into the file path that is handed to
        // SizeMeasure.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        assertHandedOver(activity, photo);
    }

    @Test
    public void galleryWithoutAReadablePathShowsTheFileError() {
        OtherApps.sPath = null;
        Robolectric.setupContentProvider(OtherApps.class, "picked");
        FishSize activity = launchWithPermission();
        String fileError = activity.getString(R.string.toast_msg_err_file);
        // A null path from the provider and an authority with no provider must both end in the
        // file error, with nothing started.
        for (String uri : new String[] { "content://picked/1", "content://nobody/1" }) {
            click(activity, R.id.btnFolder);
            Intent pick = shadowOf(activity).getNextStartedActivity();
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
            assertEquals(fileError, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // Exactly two toasts were shown, so neither case also raised a permission toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void cameraShotSurvivesRecreationAndReachesSizeMeasure() throws Exception {
        // Points the public directories at the emulated external storage so that the photo can be
        // written under DCIM/Camera.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The media store insert of the new photo lands in OtherApps.
        Robolectric.setupContentProvider(OtherApps.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        ActivityController<FishSize> controller = start();

        click(controller.get(), R.id.btnCamera);
        ShadowActivity.IntentForResult shot = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a FileProvider URI whose last segment is IMG_, eight digits, an
        // underscore, six digits and .jpg; the photo file under DCIM/Camera takes that same name.
        assertEquals("com.soltavia.android.fishsize.pro.fileprovider", output.getAuthority());
        assertTrue(output.getLastPathSegment().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        // カメラアプリの代わりに写真を書き、撮影中に画面が作り直される
        File photo = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera"), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] { (byte) 0xFF, (byte) 0xD8 });
        }
        // recreate destroys the activity and builds a new one, so the pending output path must
        // outlive the first instance for the result to be handled.
        FishSize recreated = controller.recreate().get();
        shadowOf(recreated).receiveResult(shot.intent, Activity.RESULT_OK, null);

        // The shot is registered with the media store by its file path in _data.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, OtherApps.sInsertedUri);
        assertEquals(photo.getPath(), OtherApps.sInserted.getAsString("_data"));
        assertHandedOver(recreated, photo);
    }

    @Test
    public void permissionIsAskedForAndAGrantRepeatsTheAction() {
        FishSize activity = launch();
        String[] permissions = { WRITE };
        // Without WRITE, a press shows the permission toast and requests WRITE; Robolectric
        // records the request as a started ACTION_REQUEST_PERMISSIONS intent.
        click(activity, R.id.btnFolder);
        assertEquals(activity.getString(R.string.toast_msg_err_permission), ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest gallery = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE, gallery.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // A denial shows the gallery-specific toast and starts nothing.
        activity.onRequestPermissionsResult(gallery.requestCode, permissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(activity.getString(R.string.toast_msg_err_gallery_p), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // WRITE is granted on the application as well as in the result, and the granted result
        // repeats the gallery pick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        activity.onRequestPermissionsResult(gallery.requestCode, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());

        // 説明が必要なときはトーストなしで求める
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
        // When a rationale is due, the request is made without the permission toast.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        activity = launch();
        int toasts = ShadowToast.shownToastCount();
        click(activity, R.id.btnCamera);
        assertEquals(toasts, ShadowToast.shownToastCount());
        ShadowActivity.PermissionsRequest camera = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE, camera.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // An empty result array counts as a refusal and shows the camera-specific toast.
        activity.onRequestPermissionsResult(camera.requestCode, permissions, new int[0]);
        assertEquals(activity.getString(R.string.toast_msg_err_camera_p), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
