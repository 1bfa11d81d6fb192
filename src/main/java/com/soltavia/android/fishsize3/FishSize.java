/*
 * Runs the app's start screen: four buttons route through btnClick to an exit confirmation, the
 * settings screen, gallery picking or camera capture. Picking and capture first check the
 * external-storage write permission on API 23 and above; when it is missing a request is made and
 * onRequestPermissionsResult replays the same button. onActivityResult turns the result into a
 * file path, stores the path and its modification time in default shared preferences, and starts
 * SizeMeasure. mLogoDisp marks that the logo background must be redrawn when the window next gains
 * focus, and mFilePath and mImageUri survive activity recreation through the saved-instance
 * bundle.
 */
package com.soltavia.android.fishsize3;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.nend.android.NendAdIconLoader;
import net.nend.android.NendAdIconView;
import net.nend.android.NendAdInterstitial;

/** 魚のサイズ測定 エントリーポイント */
public class FishSize
        extends Activity
        implements
        NendAdInterstitial.OnClickListener,
        NendAdInterstitial.OnCompletionListener {
    /**
     * Request codes must stay distinct from one another, since onActivityResult and
     * onRequestPermissionsResult dispatch on them alone.
     */
    private static final int REQUEST_GALLERY_PICTURE = 10000001;
    private static final int REQUEST_CAMERA_PICTURE = 10000002;

    private static final int REQUEST_GALLERY_PERMISSION = 10000003;
    private static final int REQUEST_CAMERA_PERMISSION = 10000004;

    /**
     * Menu codes passed from the button listeners to btnClick.
     */
    private static final int MENU_END = 0;
    private static final int MENU_SETTING = 1;
    private static final int MENU_FOLDER = 2;
    private static final int MENU_CAMERA = 3;

    public static final int AD_VIEW_RND_START = 999;
    public static final int AD_VIEW_RND_SAVE = 1;

    /**
     * Path of the picked or about-to-be-captured image; for the camera it is set before launching
     * so the result handler can find the file.
     */
    private String mFilePath = "";
    /**
     * True while the logo background still needs drawing; set after launching another screen or on
     * a cancelled pick so the logo is redrawn on return.
     */
    private boolean mLogoDisp = true;
    LinearLayout layout_ad;

    private static final int AD_NEND_BANNER_SPOTID = 0;
    private static final String AD_NEND_BANNER_APIKEY = "YOUR_NEND_BANNER_API_KEY";
    private static final int AD_NEND_ICON_SPOTID = 0;
    private static final String AD_NEND_ICON_APIKEY = "YOUR_NEND_ICON_API_KEY";
    public static final int FLG_AD_HOME_FULL_PAGE1 = 1;
    public static final int FLG_AD_HOME_FULL_PAGE2 = 1;
    private static final int FLG_AD_HOME_BANNER_LEFT = 1;
    private static final int FLG_AD_HOME_BANNER_RIGHT = 1;

    private static final int AD_NEND_SPOTID = 0;
    private static final String AD_NEND_APIKEY = "YOUR_NEND_API_KEY";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fish_size);

        // The policy link and the ad area are hidden on this screen.
        TextView tvLink = findViewById(R.id.txtUrlPolicy);
        tvLink.setVisibility(View.GONE);
        LinearLayout llAd = findViewById(R.id.layout_ad_main);
        llAd.setVisibility(View.GONE);

        // Each button only forwards its menu code, so btnClick holds all the routing and the
        // dialog guard.
        Button btnEnd = findViewById(R.id.btnEnd);
        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClick(MENU_END);
            }
        });
        Button btnSetting = findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClick(MENU_SETTING);
            }
        });
        Button btnFolder = findViewById(R.id.btnFolder);
        btnFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClick(MENU_FOLDER);
            }
        });
        Button btnCamera = findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClick(MENU_CAMERA);
            }
        });
    }

    /**
     * カメラ撮影、ギャラリーから写真を取り込んで、座標選択画面へ移動
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On cancel, the two picture requests only re-arm the logo redraw; nothing is stored and
        // SizeMeasure is not started.
        if (resultCode != RESULT_OK) {
            // 動作をキャンセルした場合はここに入る
            switch (requestCode) {
                case REQUEST_GALLERY_PICTURE:
                case REQUEST_CAMERA_PICTURE:
                    mLogoDisp = true;
                    break;
                default:
            }
            return;
        }
        switch (requestCode) {
        case REQUEST_GALLERY_PICTURE:
                try {
                    // インテントから画像情報を取得
                    Uri uri = intent.getData();
                    // Resolves the picked content URI to a filesystem path through the MediaStore
                    // DATA column of the first row; a null intent, URI or cursor throws and is
                    // reported by the catch below.
                    String[] columns = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
                    try {
                        cursor.moveToNext();
                        mFilePath = cursor.getString(0);
                    } finally {
                        cursor.close();
                    }
                    // A row with no stored path leaves mFilePath null, which is reported as a file
                    // error.
                    if (mFilePath == null){
                        Toast.makeText(this, R.string.toast_msg_err_file, Toast.LENGTH_SHORT).show();
                        mLogoDisp = true;
                        return;
                    }
                }catch(Exception e){
                    Log.d("ITJ",e.getMessage());
                    // 例外処理
                    Toast.makeText(this, R.string.toast_msg_err_file, Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case REQUEST_CAMERA_PICTURE:
                try {
                    // MediaStoreに画像を登録
                    if (mImageUri != null) {
                        registerDatabase(mFilePath);
                    }
                } catch (Exception e) {
                    Log.d("ITJ",e.getMessage());
                    // 例外処理
                    Toast.makeText(this, R.string.toast_msg_err_file, Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            default:
                return;
        }
        try {
            //ファイルの更新日時を表示する
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN);
            File file = new File(mFilePath);
            long tm = file.lastModified();
            String tmDate = sdf.format(tm);
            // The path, its modification time in milliseconds and that time formatted as
            // yyyy/MM/dd HH:mm are stored, and both temporary-PNG flags are reset to 0; the
            // SizeMeasure intent carries no extras, so it gets the selection only through this
            // stored state.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("pref_last_mod", tm);
            editor.putString("pref_last_date", tmDate);
            editor.putString("pref_file_path", mFilePath);
            editor.putInt("pref_flg_create_temp_png", 0);
            editor.putInt("pref_flg_create_temp_png_2", 0);
            editor.apply();
            // サイズ計測アクティビティを起動
            Intent i = new Intent(FishSize.this, SizeMeasure.class);
            startActivity(i);
            mLogoDisp = true;
        }catch(Exception e){
            Log.d("ITJ",e.getMessage());
            // 例外処理
            Toast.makeText(this, R.string.toast_msg_err_file, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked because each request asks for a single
        // permission; on grant the same button path is rerun and now passes checkPermission.
        if (requestCode == REQUEST_GALLERY_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 画像選択のアクティビティ起動
                btnClick(MENU_FOLDER);
            } else {
                Toast.makeText(this, R.string.toast_msg_err_gallery_p, Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // カメラの起動
                btnClick(MENU_CAMERA);
            } else {
                Toast.makeText(this, R.string.toast_msg_err_camera_p, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The logo is drawn here rather than in onCreate because setImageBackGround reads the
        // button row's top position, which is only set once layout is done. If drawing throws, the
        // flag stays true so the next focus gain retries.
        if (hasFocus) {
            if (mLogoDisp) {
                try {
                    getWindow().getDecorView()
                            .setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_FULLSCREEN);
                    setImageBackGround();
                    mLogoDisp = false;
                } catch (Exception e) {
                    mLogoDisp = true;
                }
            }
        }
    }

    /**
     * True while the exit dialog is showing; it blocks btnClick and repeat dialogs and is reset
     * only by the negative button.
     */
    private boolean mAlertDialogDisp = false;
    @Override
    public void onBackPressed() {
        // Back never finishes directly; it always goes through the exit confirmation.
        showAlertDialog();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeping the capture URI and target path lets a camera result that arrives after the
        // activity is recreated still find its file.
        super.onSaveInstanceState(outState);
        // 画面回転によるオブジェクト初期化時用にカメラのイメージuriとファイルパスを保存するkeyを設定
        outState.putParcelable(KEY_IMAGE_URI, mImageUri);
        outState.putString(KEY_FILE_PATH, mFilePath);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // 退避キーからイメージuriとファイルパスを取得
        mImageUri = (Uri) savedInstanceState.get(KEY_IMAGE_URI);
        mFilePath = savedInstanceState.getString(KEY_FILE_PATH);
    }
    private static final String KEY_IMAGE_URI = "KEY_IMAGE_URI";
    private static final String KEY_FILE_PATH = "KEY_FILE_PATH";
    private Uri mImageUri;

    @Override
    public void onClick(NendAdInterstitial.NendAdInterstitialClickType clickType) {
        switch (clickType) {
            default:
                break;
        }
    }

    @Override
    public void onCompletion(NendAdInterstitial.NendAdInterstitialStatusCode statusCode) {
        switch (statusCode) {
            default:
                break;
        }
    }
    /**
     * Ignored while the exit dialog is open.
     */
    private void btnClick(int menu)
    {
        if (mAlertDialogDisp){
            return;
        }
        Intent intent;
        switch ( menu )
        {
            case MENU_END:
                onBackPressed();
                break;
            case MENU_SETTING:
                // 設定画面のアクティビティ起動
                intent = new Intent(this, Setting.class);
                startActivity(intent);
                mLogoDisp = true;
                break;
            case MENU_FOLDER:
                // Below API 23 permissions are granted at install, so no runtime check is made.
                // Both the gallery and camera routes check only the external-storage write
                // permission.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!checkPermission(REQUEST_GALLERY_PERMISSION)) {
                        return;
                    }
                }
                // 画像選択のアクティビティ起動
                intent = new Intent(Intent.ACTION_PICK);
                // 画像のみを対象とするフィルタを適用します。
                intent.setType("image/*");
                startActivityForResult(intent,REQUEST_GALLERY_PICTURE);
                mLogoDisp = true;
                break;
            case MENU_CAMERA:
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!checkPermission(REQUEST_CAMERA_PERMISSION)) {
                        return;
                    }
                }
                // DCIM/Camera 直下で設定
                File saveDir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                        , "Camera");

                // If DCIM/Camera cannot be created, the whole activity is closed after the toast.
                if (!saveDir.exists()) {
                    if (!saveDir.mkdirs()) {
                        Toast.makeText(FishSize.this, R.string.toast_msg_err_camera ,Toast.LENGTH_LONG ).show();
                        finish();
                        return;
                    }
                }
                // The name follows IMG_yyyyMMdd_HHmmss.jpg from the current local time, so two
                // captures within the same second produce the same name.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
                String fileName = "IMG_" + sdf.format(new Date()) + ".jpg";
                mFilePath = String.format("%s/%s", saveDir.getPath(), fileName);
                // インテントへのインスタンス生成
                Intent intentC = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // File インスタンス生成
                File file = new File( saveDir, fileName );

                // FileProvider経由で保存先のUriを取得
                Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);

                mImageUri = contentUri;
                // インテントに保存先を EXTRA_OUTPUT で指定
                intentC.putExtra( MediaStore.EXTRA_OUTPUT, mImageUri);
                // アクティビティの起動
                startActivityForResult(intentC, REQUEST_CAMERA_PICTURE);
                mLogoDisp = true;
                break;
        }
    }
    /**
     * Six icon views get the same settings and are registered with one loader, which then loads
     * ads into all of them.
     */
    private void initNendAdIcon() {
        NendAdIconView iconView1 = findViewById(R.id.icon1);
        iconView1.setIconSpaceEnabled(false);
        iconView1.setTitleVisible(false);
        NendAdIconView iconView2 = findViewById(R.id.icon2);
        iconView2.setIconSpaceEnabled(false);
        iconView2.setTitleVisible(false);
        NendAdIconView iconView3 = findViewById(R.id.icon3);
        iconView3.setIconSpaceEnabled(false);
        iconView3.setTitleVisible(false);
        NendAdIconView iconView4 = findViewById(R.id.icon4);
        iconView4.setIconSpaceEnabled(false);
        iconView4.setTitleVisible(false);
        NendAdIconView iconView5 = findViewById(R.id.icon5);
        iconView5.setIconSpaceEnabled(false);
        iconView5.setTitleVisible(false);
        NendAdIconView iconView6 = findViewById(R.id.icon6);
        iconView6.setIconSpaceEnabled(false);
        iconView6.setTitleVisible(false);
        NendAdIconLoader loader = new NendAdIconLoader(getApplicationContext(), AD_NEND_ICON_SPOTID, AD_NEND_ICON_APIKEY);
        loader.addIconView(iconView1);
        loader.addIconView(iconView2);
        loader.addIconView(iconView3);
        loader.addIconView(iconView4);
        loader.addIconView(iconView5);
        loader.addIconView(iconView6);
        loader.loadAd();
    }
    private void showAlertDialog() {
        if (mAlertDialogDisp) {
            return;
        }
        mAlertDialogDisp = true;
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.msg_message_app_end)
                .setPositiveButton(R.string.msg_btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.msg_btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mAlertDialogDisp = false;
                    }
                })
    .create();

        Window window = alertDialog.getWindow();
        // The dialog window is made non-focusable, so it does not take key input focus from the
        // activity window.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();
    }
    private void setImageBackGround() {
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
        int scrWidth = point.x;
        int scrHeight = point.y;
        // Draws onto a white bitmap the size of the whole screen, so the logo sits on white
        // wherever it does not reach.
        Bitmap b = Bitmap.createBitmap(scrWidth, scrHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        // 元画像の読み込み
        Bitmap bgImage = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        LinearLayout llMainBtn = findViewById(R.id.llMainBtn);
        int menuTopY = llMainBtn.getTop();

        // 元画像サイズ
        int originalWidth = bgImage.getWidth();
        int originalHeight = bgImage.getHeight();
        if (originalHeight == 0 || originalWidth == 0) {
            return;
        }
        // The logo is scaled to fit both the screen width and the height above the button row,
        // keeping its aspect ratio. Example: an 800x400 logo, 1080-wide screen and row top of 1200
        // give wscale 0.741 and hscale 0.333, so scale 0.741 yields 1080x540. A row top of 0 makes
        // the scale infinite and the target size 0, and createScaledBitmap then throws.
        float wscale = (float) originalWidth / (float) scrWidth;
        float hscale = (float) originalHeight / (float) menuTopY;
        // wscale,hscale の大きい方を採用
        float scale = Math.max(wscale, hscale);
        // 変更後画像サイズ
        int convWidth = (int) (originalWidth / scale);
        int convHeight = (int) (originalHeight / scale);
        Bitmap bgResizedImage = Bitmap.createScaledBitmap(bgImage, convWidth, convHeight, false);
        // Centred horizontally and pinned to the top edge.
        int centerX = (scrWidth - bgResizedImage.getWidth()) / 2;
        int centerY = 0;
        c.drawBitmap(bgResizedImage, centerX, centerY, null);
        ImageView imgView = findViewById(R.id.ivMainImg);
        imgView.setImageBitmap(b);
    }
    /**
     * パーミッションを確認するwrapperメソッド
     */
    private boolean checkPermission(int requestCode) {
        // Returns true only if already granted; otherwise it starts the request and returns false
        // so the caller stops and waits for onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        requestPermission(requestCode);
        return false;
    }

    /**
     * パーミッションリクエストダイアログを開く
     */
    private void requestPermission(int requestCode) {
        // Both branches make the same request; the toast is shown only when no rationale is due,
        // which is the case on the first request and after the user chose not to be asked again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        } else {
            Toast.makeText(this, R.string.toast_msg_err_permission, Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
        }
    }

    /**
     * Only a row pointing at the file path is inserted; the image file itself is neither copied
     * nor moved.
     */
    private void registerDatabase(String file) {
        // 撮影した画像をデータベースへ登録
        ContentValues contentValues = new ContentValues();
        ContentResolver contentResolver = getContentResolver();
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.Images.Media.DATA, file);
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

}
