/*
 * Runs the splash and title screen: it checks for app-specific external storage, lays out an
 * edge-to-edge screen with its buttons disabled, then asks for the notification permission (API
 * 33+) or the storage write permission (older APIs). Once that permission step resolves,
 * PerformPostProcessingAfterPermission broadcasts lifecycle messages, fades the splash image after
 * 3 s and extracts the bundled default files. The buttons become clickable only when the
 * registered LsRoundHandler calls back onFinishGenerate. Start, recovery, activity results and
 * dialog dismissal all go through prepareResourceDownload, which may move old external files on a
 * single background thread before routing to the download screen or the main activity. Title
 * sounds start in onResume and every player is released in onPause.
 */
package jp.co.obraria.android.lib.social;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.notification.PushAgreementDialog;
import jp.co.obraria.android.lib.cylibrary.tracker.CyTracker;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.download.ResourceDownloadJsonData;
import jp.co.obraria.android.lib.social.download.ResourceDownloadListener;
import jp.co.obraria.android.lib.social.download.ResourceDownloadManager;
import jp.co.obraria.android.lib.social.file.AsyncAssetsExtractorTask;

/**
 * スプラッシュ画面用クラス。
 */
public class SplashActivity extends AppCompatActivity implements PushAgreementDialog.DismissHooker, LsRoundHandler.LsGenerateListener {
    /**
     * Loaded once in onCreate and played on the splash image by the delayed runnable in
     * PerformPostProcessingAfterPermission.
     */
    private Animation mFadeOutAnimation;
    private ImageView mSplashScreen;
    private CookieManager mCookieManager;
    /**
     * User sound preference read from "app_setting" in onCreate (defaulting to true). Both
     * playTitleSounds and playPushedButtonSound stay silent when it is false.
     */
    private boolean isPlaySound = false;
    /**
     * Title background music player, created on each onResume and released and nulled in onPause.
     */
    private MediaPlayer mBgmMP = null;
    /**
     * Randomly chosen title-call voice player, with the same onResume/onPause lifetime as mBgmMP.
     */
    private MediaPlayer mTitleCallMP = null;
    /**
     * Button sound player. It is replaced on every button sound and released in onPause.
     */
    private MediaPlayer mPushedButtonMP = null;
    private ImageButton mStartButton;
    private ImageButton mRecoveryButton;
    private ImageButton mInquiryButton;
    private TextView mVersionTextView; // バージョン表示

    /**
     * Shared by the UI thread and the background move task. It is created in
     * startAsyncMoveResourceFilesTask, incremented per moved file, and dismissed and nulled in
     * completeMoveResourceFilesTask.
     */
    private ProgressDialog progressDialog;
    /**
     * A new single-thread executor is created for each move and shut down right after its one task
     * is submitted.
     */
    private ExecutorService execService;
    /**
     * Main-looper handler that completeMoveResourceFilesTask posts to. It must be assigned before
     * the move task starts, which prepareResourceDownload does.
     */
    private Handler guiThreadHandler;

    /**
     * Request codes that let onRequestPermissionsResult tell the storage request apart from the
     * notification request.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    private static final int POST_NOTIFICATIONS_REQUEST_CODE = 2;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate so the window is configured before any
        // content is attached.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // On API 29+ the moved resources live under getExternalFilesDir. A null result means that
        // storage is unavailable, so the user is told to restart. onCreate still continues after
        // the dialog is shown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getApplicationContext().getExternalFilesDir(null) == null) {
            FirebaseCrashlytics.getInstance().recordException(
                    new RuntimeException("getExternalFilesDir return null on application start")
            );
            new AlertDialog.Builder(this).setCancelable(false)
                    .setTitle("Storage is not available")
                    .setMessage("Please check your storage availability and try to restart application. If this will happen again, please inform us.")
                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            // The only way out of the non-cancelable dialog is the OK button,
                            // which closes the activity.
                            finish();
                        }
                    }).show();
        }

        // Kept so inquiryButton can clear cookies before opening the inquiry screen.
        mCookieManager = CookieManager.getInstance();

        // メッセージレシーバを登録
        Consts.getMessageSender().registerHandler(new LsRoundHandler(this));

        // CyLaunchManagerを初期化
        CyLauncherManager.getInstance().initialize(this);

        // Edge-to-edge 表示
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        Window window = getWindow();
        // Transparent system bars over a black window background let the layout draw behind them.
        // The inset listener below pads the content back into the safe area.
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // Clearing the light-status-bar flag keeps status bar icons in their light form, which
        // stays readable on the black background.
        View decorView = getWindow().getDecorView();
        // ステータスバーのライト表示を解除する
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));

        // The inset listener is attached to the first child of the content frame, i.e. the root of
        // this layout, so setContentView must run first.
        setContentView(R.layout.lib_social_activity_splash);
        // Apply window insets
        ViewCompat.setOnApplyWindowInsetsListener(
                ((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0),
                (v, windowInsets) -> {
                    // Only the top and bottom system bar insets become padding; left and right
                    // stay at 0. Returning CONSUMED stops child views from receiving the same
                    // insets again.
                    Insets insets = windowInsets.getInsets(
                            WindowInsetsCompat.Type.systemBars()
                    );
                    v.setPadding(0, insets.top, 0, insets.bottom);
                    return WindowInsetsCompat.CONSUMED;
                }
        );

        mSplashScreen = findViewById(R.id.lib_social_splashscreen);

        // Touches on the splash image only produce a debug log and do nothing else.
        mSplashScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View objView) {
                DLog.d(Consts.TAG, "SplashActivity#onClick() Splash image touched.");
            }
        });

        // スタートボタン
        mStartButton = findViewById(R.id.lib_social_btn_start);
        // All three buttons stay unclickable until onFinishGenerate installs their listeners. Taps
        // before that have no effect.
        mStartButton.setClickable(false);

        mRecoveryButton = findViewById(R.id.lib_social_btn_recovery);
        mRecoveryButton.setClickable(false);

        // お問い合わせボタン
        mInquiryButton = findViewById(R.id.lib_social_btn_inquiry);
        mInquiryButton.setClickable(false);

        // ChangeTopImage decides what the top image view shows.
        ImageView imageView = findViewById(R.id.lib_social_imageview);
        ChangeTopImage changeTopImage = ChangeTopImage.getInstance();
        changeTopImage.changeTopImage(imageView);

        // バージョン情報
        mVersionTextView = findViewById(R.id.lib_social_version);

        // Fadeoutアニメーションを読み込み
        mFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);

        // CyLaunchManagerを初期化
        CyLauncherManager.getInstance().initialize(this);

        // 音声出力ストリームを設定
        if (Consts.isPlaySound()) {
            // Hardware volume keys then control the music stream used by the MediaPlayers, but
            // only when Consts.isPlaySound() is true.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        // Analyticsのトラッキング送信
        TrackerWrapper.init(getApplicationContext());
        // The launch intent's data URI is passed on as campaign information before the "launch"
        // event is sent.
        TrackerWrapper.setCampaign(getIntent().getData());
        CrashlyticsDLog.d(Consts.TAG, "sendEventTracker send to firebase: launch");
        TrackerWrapper.sendEvent("launch",
                null, null, 1L);


        // BGMの設定状態を取得
        SharedPreferences pref = getSharedPreferences("app_setting", Context.MODE_PRIVATE);
        // The preference is read here, before onResume runs playTitleSounds, so the first resume
        // already honours it.
        isPlaySound = pref.getBoolean("sound_setting_key", true);

        // API 33+ requests POST_NOTIFICATIONS, and lower APIs request WRITE_EXTERNAL_STORAGE. If
        // the permission is already held, post-processing runs right away. Otherwise it waits for
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!RuntimePermissionChecker.hasSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS)) {
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATIONS_REQUEST_CODE);
            } else {
                // 通知権限が設定済みの場合
                PerformPostProcessingAfterPermission();
            }
        } else {
            if (!RuntimePermissionChecker.hasSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            } else {
                PerformPostProcessingAfterPermission();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        // Activity start and stop are forwarded to TrackerWrapper for automatic screen tracking.
        super.onStart();
        TrackerWrapper.autoActivityStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered message handlers are notified on each resume, before the launcher manager and
        // the title sounds.
        Consts.mMessageSender.notifyHandlers(this, MessageSender.ON_RESUME, null);

        CyLauncherManager.getInstance().onResume();

        // 音声再生
        playTitleSounds();
    }

    @Override
    public void onPause() {
        // Release Media Player
        if (mTitleCallMP != null) {
            // Every player is stopped, released and nulled so the next onResume can create fresh
            // ones without leaking the old instances.
            mTitleCallMP.stop();
            mTitleCallMP.release();
            mTitleCallMP = null;
        }

        if (mBgmMP != null) {
            mBgmMP.stop();
            mBgmMP.release();
            mBgmMP = null;
        }

        if (mPushedButtonMP != null) {
            mPushedButtonMP.stop();
            mPushedButtonMP.release();
            mPushedButtonMP = null;
        }
        super.onPause();

        // The launcher manager is paused after super.onPause, mirroring the onResume order.
        CyLauncherManager.getInstance().onPause();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
        TrackerWrapper.autoActivityStop(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Handlers are notified of the new intent before the superclass handles it.
        Consts.mMessageSender.notifyHandlers(this, MessageSender.ON_NEW_INTENT, null);
        super.onNewIntent(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity result, whatever its request or result code, restarts the normal
        // (non-recovery) start flow.
        moveResourceLog("ResourceMove", "start onActivityResult");
        prepareResourceDownload(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleDismiss() {
        // Closing the push agreement dialog continues into the normal start flow, the same as the
        // start button.
        moveResourceLog("ResourceMove", "start handleDismiss");
        prepareResourceDownload(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For the storage request, a refusal shows a dialog whose OK button closes the activity. A
        // grant proceeds to post-processing.
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (!RuntimePermissionChecker.hasSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // ストレージ権限を許可しない設定した場合
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.run_time_permission_decline_dialog_title))
                        .setMessage(getString(R.string.run_time_permission_decline_dialog_message))
                        .setPositiveButton("OK",
                                new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(android.content.DialogInterface dialog, int which) {
                                        // Without storage permission the app does not continue, so
                                        // the activity is closed.
                                        finish();
                                    }
                                }).show();
            } else {
                // For the notification request, post-processing runs whether or not the permission
                // was granted.
                PerformPostProcessingAfterPermission();
            }
        } else if (requestCode == POST_NOTIFICATIONS_REQUEST_CODE) {
            // 権限設定後の処理
            PerformPostProcessingAfterPermission();
        }
    }

    /**
     * Callback of LsRoundHandler.LsGenerateListener; until it runs no button responds. Each button
     * gets the same guard: it disables itself on tap and a main-looper handler re-enables it 5000
     * ms later, so repeated taps within 5 seconds are ignored.
     */
    @Override
    public void onFinishGenerate() {
        // スタートボタンタップ時の処理
        mStartButton.setClickable(true);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Disabled before the sound and the navigation work below, so a second tap in the
                // meantime is dropped.
                mStartButton.setClickable(false);

                Handler h2 = new Handler(Looper.getMainLooper());
                h2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mStartButton.setClickable(true);
                    }
                }, 5000);

                DLog.d(Consts.TAG, "SplashActivity#onClick() Start button touched.");
                // Handled by startButton as the normal path (isRecoveryButton false).
                startButton(view);
            }
        });

        // リカバリーボタンタップ時の処理
        mRecoveryButton.setClickable(true);
        mRecoveryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mRecoveryButton.setClickable(false);

                Handler h2 = new Handler(Looper.getMainLooper());
                h2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRecoveryButton.setClickable(true);
                    }
                }, 5000);

                DLog.d(Consts.TAG, "SplashActivity#onClick() Recovery button touched.");
                // Handled by recoveryButton, which runs the same resource flow with
                // isRecoveryButton true.
                recoveryButton(view);
            }
        });

        // お問い合わせボタンタップ時の処理.
        mInquiryButton.setClickable(true);
        mInquiryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mInquiryButton.setClickable(false);

                Handler h2 = new Handler(Looper.getMainLooper());
                h2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mInquiryButton.setClickable(true);
                    }
                }, 5000);

                CrashlyticsDLog.d(Consts.TAG, "SplashActivity#onClick() Inquiry button touched.");
                // Opens the inquiry screen after clearing cookies.
                inquiryButton(view);
            }
        });
    }


    /**
     * スタートボタンタップしたレンダー通知
     *
     * @param view
     */
    public void startButton(View view) {
        // The game-start sound variant is played (true), then the normal resource preparation
        // runs. Because playPushedButtonSound pauses 500 ms after starting the sound, preparation
        // begins only after that pause.
        moveResourceLog("ResourceMove", "start startButton");
        playPushedButtonSound(true);
        prepareResourceDownload(false);
    }

    /**
     * リカバリーボタンタップしたレンダー通知
     *
     * @param view
     */
    public void recoveryButton(View view) {
        // Same as startButton but with the ordinary menu sound, and the recovery flag travels to
        // MainActivity or DownloadActivity.
        moveResourceLog("ResourceMove", "start recoveryButton");
        playPushedButtonSound(false);
        prepareResourceDownload(true);
    }

    /**
     * お問い合わせボタンタップしたレンダー通知
     *
     * @param view
     */
    public void inquiryButton(View view) {
        CrashlyticsDLog.d(Consts.TAG, "pushed inquiryButton start");
        playPushedButtonSound(false);
        // All cookies are removed, with no completion callback, and flushed to storage before
        // InquiryActivity starts, so the inquiry screen begins without stored cookies. The splash
        // activity is not finished and stays on the back stack.
        mCookieManager.removeAllCookies(null);
        mCookieManager.flush();
        Intent intent = new Intent(this, InquiryActivity.class);
        startActivity(intent);
        CrashlyticsDLog.d(Consts.TAG, "pushed inquiryButton end");
    }

    /**
     * FBボタンタップしたレンダー通知
     *
     * @param view
     */
    public void facebookButton(View view) {
        // Opens the main activity with the "isFacebookButton" extra and closes the splash screen,
        // bypassing the resource move and download checks.
        playPushedButtonSound(false);
        Intent intent = new Intent(this, Utilities.getMainActivityClass(this));
        intent.putExtra("isFacebookButton", true);
        startActivity(intent);
        finish();
    }

    /**
     * 裏ボタンタップ
     *
     * @param view
     */
    public void openLauncher(View view) {
        // Records a custom tracking event, then opens the CyLauncher overlay.
        playPushedButtonSound(false);
        CyTracker.sendCustomTrack02("showCyLauncher");
        CyLauncherManager.getInstance().showLauncher();
    }

    /**
     * 権限処理後の事後処理
     */
    private void PerformPostProcessingAfterPermission() {
        // メッセージ送信 (Broadcast)
        Consts.mMessageSender.notifyHandlers(
                this,
                MessageSender.ON_CREATE,
                null
        );
        // ON_CREATE is broadcast before AD_ON_CREATE, and both are sent only after the permission
        // step has been resolved, not directly from onCreate.
        Consts.mMessageSender.notifyHandlers(this, MessageSender.AD_ON_CREATE, null);

        // 3秒後にスプラッシュ画像をフェードアウトする。
        Handler h = new Handler(Looper.getMainLooper());
        // After 3000 ms the fade-out animation starts and the image is immediately set to GONE.
        // The version text is filled in at the same moment.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // スプラッシュ画像を非表示にする。
                mSplashScreen.startAnimation(mFadeOutAnimation);
                mSplashScreen.setVisibility(View.GONE);
                // 起動時のバージョンを表示
                if (mVersionTextView != null) {
                    mVersionTextView.setText(Consts.getAppVersionInfo());
                }
            }
        }, 3000);

        // ZIPファイルを読込、展開する。
        AsyncAssetsExtractorTask asyncAssetsExtractorTask
                = new AsyncAssetsExtractorTask(this, "defaultFile", SplashActivity.getDefaultFileVersion());
        // getDefaultFileVersion runs before the task is built. If it throws
        // IllegalArgumentException, extraction never starts and the exception propagates out of
        // this method.
        asyncAssetsExtractorTask.execute(new String[0]);
    }

    /**
     * リソースダウンロードを利用しているか（リソースダウンロードダイアログを表示するか）を取得。
     *
     * @return true:利用有、false:利用無
     */
    private boolean isResourceDownload() {
        // Delegates to ResourceDownloadManager with the application context. The answer decides
        // whether checkExistDownloadData or launchMainActivity follows.
        return ResourceDownloadManager.getInstance().isResourceDownload(getApplicationContext());
    }

    /**
     * 旧リソースのコピーが必要か(端末のOSバージョンも含め)を取得。
     *
     * @return true:コピー必要、false:コピー不要
     */
    private Boolean isResourceCopyPossible() {
        // Only API 29 (Android 10) and above move old resources into app-specific storage. Older
        // versions skip straight to the download check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android10以降はコピーする
            return true;
        }
        // コピーする必要なし
        return false;
    }

    /**
     * 旧リソースのコピー元となるディレクトリのパスを取得。
     *
     * @return コピー元のディレクトリ
     */
    private String getOldResourcePath() {
        Context context = getApplicationContext();
        // Source directory: the external storage data directory from FileUtil plus the package
        // name as a subfolder.
        return FileUtil.getExternalStorageDataDirPath() + File.separator + context.getPackageName();
    }

    /**
     * 新リソースのコピー先となるディレクトリのパスを取得。
     *
     * @return コピー先のディレクトリ
     */
    private String getNewResourcePath() {
        Context con = getApplicationContext();
        // getExternalFilesDir returns null when shared external storage is not currently
        // available. Callers must handle the null return.
        File outputDir = con.getExternalFilesDir(null); // Android10以上で対象
        if(outputDir == null) {
            return null;
        }
        return outputDir.getPath();
    }

    /**
     * Writes each message both to the debug log and as a Crashlytics log line, so the move flow
     * appears in crash reports.
     */
    private void moveResourceLog(String tag, String message) {
        FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
        DLog.d(tag, message);
        fc.log(message);
    }
    /**
     * 旧リソースのコピー元となるファイルの配列を取得。
     *
     * @return コピー対象ファイルの配列
     */
    private File[] getOldResourceFilesArray() {
        String oldResourcePath = getOldResourcePath();
        moveResourceLog("ResourceMove", "move from path: " + oldResourcePath);
        File directory = new File(oldResourcePath);

        // listFiles returns null when the directory does not exist, is not a directory or cannot
        // be read. That case returns null, while a readable but empty directory gives an empty
        // array.
        File[] files = directory.listFiles();
        ArrayList<File> result = new ArrayList<File>();
        if (files != null) {
            for (File file : files) {
                // Any entry named "files" is left where it is. For example, a directory holding
                // "a.dat", "files" and "b.dat" yields two entries.
                if (!file.getName().equals("files")) {
                    result.add(file);
                }
            }
        } else {
            moveResourceLog("ResourceMove", "directory.listFiles() is null");
            return null;
        }
        return result.toArray(new File[result.size()]);
    }

    /**
     * リソースダウンロードデータの存在有無をチェック。
     *
     * @return void
     */
    public void checkExistDownloadData(final boolean button_recovery) {
        // Kept as a local so the anonymous listener can use the activity as the dialog context.
        SplashActivity splashActivity = this;
        // エンジンコアクラスを生成
        ResourceDownloadManager rdm = ResourceDownloadManager.getInstance();

        rdm.checkExistDownloadData(getApplicationContext(), new ResourceDownloadListener() {

            /**
             * チェック完了後に実行
             * @param mode ResourceDownloadManagerクラス内で定義した定数値
             * @param errorNumber エラー番号など
             *
             * @return void
             */
            @Override
            public void onResult(int mode, int errorNumber) {
                // Mode values of 1000 or more only show a failure dialog whose button just
                // dismisses it, so the user stays on this screen and can tap again.
                if (mode >= 1000) {
                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(splashActivity);
                    alertDlg.setMessage(getResources().getString(R.string.resource_download_failed_message_for_top));
                    alertDlg.setPositiveButton(getResources().getString(R.string.failed_payment_dialog_button), null);
                    alertDlg.show();
                } else {
                    // RESULT_NONE does nothing, and every other mode below 1000 opens the main
                    // activity.
                    switch (mode) {
                        case ResourceDownloadManager.RESULT_NONE:
                            break;
                        default:
                            launchMainActivity(button_recovery);
                            break;
                    }
                }
            }

            @Override
            public void onJsonData(ResourceDownloadJsonData jsonData) {
                // When download data is reported, the request URL and hash from the JSON data are
                // handed to DownloadActivity instead.
                launchDownloadActivity(button_recovery, jsonData.mRequestUrl, jsonData.mHashCode);
            }
        });
    }

    /**
     * Moves each file into the app-specific directory on the executor thread. It reports exactly
     * one outcome through completeMoveResourceFilesTask: failure on the first unsuccessful rename,
     * on a null destination or on any exception, and success when the progress count reaches the
     * dialog maximum.
     */
    public class moveResourceFilesTask implements Runnable {

        private SplashActivity activity;
        private Boolean isRecoveryButton;
        private File[] moveTargetFiles;
        /**
         * コンストラクタ。
         *
         * @param activity
         * @param isRecoveryButton
         * @param moveTargetFiles
         */
        moveResourceFilesTask(
                SplashActivity activity,
                Boolean isRecoveryButton,
                File[] moveTargetFiles){
            this.activity = activity;
            this.isRecoveryButton = isRecoveryButton;
            this.moveTargetFiles = moveTargetFiles;
        }

        @Override
        public void run() {
            try {
                // Resolved on the worker thread at run time, so storage that becomes unavailable
                // after the files were listed is still caught.
                String distPath = getNewResourcePath();

                if(distPath == null) {
                    moveResourceLog("ResourceMove", "moving file failed, newResourcePath is null");
                    this.activity.completeMoveResourceFilesTask(false, this.isRecoveryButton);
                    return;
                }

                // The progress maximum equals the array length, so success is reported only after
                // the last rename. With 3 files, progress goes 1, 2, 3 and only 3 == 3 triggers
                // completion. An empty array would never report, which is why
                // prepareResourceDownload only starts the task for a non-empty list.
                for (File file : this.moveTargetFiles) {
                    File dist = new File(distPath + File.separator + file.getName());
                    moveResourceLog("ResourceMove", "moving file start: FROM " + file.getPath() + " TO " + dist);
                    // renameTo moves the file without copying. It returns false rather than
                    // throwing, for example when the source and target are on different file
                    // systems, and that stops the loop.
                    if(file.renameTo(dist)) {
                        moveResourceLog("ResourceMove", "moving file completed");
                        moveResourceLog("ResourceMove", "progress update");
                        progressDialog.incrementProgressBy(1);
                        if(progressDialog.getProgress() == progressDialog.getMax()) {
                            this.activity.completeMoveResourceFilesTask(true, this.isRecoveryButton);
                        }
                    } else {
                        moveResourceLog("ResourceMove", "moving file failed");
                        this.activity.completeMoveResourceFilesTask(false, this.isRecoveryButton);
                        return;
                    }
                }
            } catch (Exception e) {
                // Exceptions are saved and logged to Crashlytics, then reported as a failure so
                // the UI does not stay blocked behind the non-cancelable progress dialog.
                Consts.saveException("ResourceMove", "moveResourceFilesTask#run() Exception: ", e);
                FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
                fc.log(Log.getStackTraceString(e));
                this.activity.completeMoveResourceFilesTask(false, this.isRecoveryButton);
            }
        }
    }

    /**
     * Safe to call from the worker thread because all UI work is posted to guiThreadHandler. That
     * handler must already have been created by prepareResourceDownload.
     */
    public void completeMoveResourceFilesTask(boolean successFlag, Boolean isRecoveryButton) {
        guiThreadHandler.post(new Runnable() {
            public void run() {
                // ファイルの移動/コピー処理の結果をチェック
                moveResourceLog("ResourceMove", "move ended, start completeMoveResourceFilesTask");
                // Dismissing and nulling the dialog here marks the end of the move before the next
                // step runs.
                if(progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // On success the normal routing continues with the original recovery flag. On
                // failure the error is recorded and a non-cancelable dialog closes the activity.
                if (successFlag) {
                    // ダウンロードダイアログを表示するかどうか判定
                    if (isResourceDownload()) {
                        moveResourceLog("ResourceMove", "isResourceDownload is true, start checkExistDownloadData(1)");
                        checkExistDownloadData(isRecoveryButton);
                    } else {
                        moveResourceLog("ResourceMove", "isResourceDownload is false, start launchMainActivity(1)");
                        launchMainActivity(isRecoveryButton);
                    }
                } else {
                    // ファイルの移動/コピーに失敗
                    FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
                    fc.recordException(
                            new RuntimeException("moveResourceFilesTask failed")
                    );
                    new AlertDialog.Builder(SplashActivity.this).setCancelable(false)
                            .setTitle("An error happened during file copy")
                            .setMessage("Please check your storage availability and try to restart application. If this will happen again, please inform us. ")
                            .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                public void onClick(android.content.DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
            }
        });
    }

    protected void startAsyncMoveResourceFilesTask(Boolean isRecoveryButton, File[] moveTargetFiles) {
        // The dialog's maximum is the number of files, and the worker increments it once per moved
        // file. The dialog is shown before the task is submitted.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMax(moveTargetFiles.length);
        this.progressDialog.setTitle("Preparing audio data");
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        moveResourceFilesTask task = new moveResourceFilesTask(this, isRecoveryButton, moveTargetFiles);
        execService.submit(task);
        // shutdown lets the already submitted task finish but refuses new ones, so every move
        // needs the fresh executor created in prepareResourceDownload.
        execService.shutdown();
    }

    /**
     * Shared entry for start, recovery, activity results and dialog dismissal. On API 29+ with old
     * files present, it starts the asynchronous move and returns, and routing then continues from
     * completeMoveResourceFilesTask. Otherwise it routes immediately: download check if resource
     * download is used, else the main activity.
     */
    private void prepareResourceDownload(boolean isRecoveryButton) {
        // このブロックでははじめの移動/コピーの当否の判定と、移動/コピーのセットアップのみする

        moveResourceLog("ResourceMove", "start prepareResourceDownload");
        if (isResourceCopyPossible()) {
            moveResourceLog("ResourceMove", "isResourceCopyPossible is true");
            File[] moveTargetFiles = getOldResourceFilesArray();
            // A null list (unreadable or missing directory) and an empty list both skip the move.
            if(moveTargetFiles != null && moveTargetFiles.length != 0) {
                moveResourceLog("ResourceMove", "count of files to move: " + moveTargetFiles.length);
                // The executor and handler are created before startAsyncMoveResourceFilesTask,
                // which uses both.
                execService = Executors.newSingleThreadExecutor();
                guiThreadHandler = new Handler(Looper.getMainLooper());
                moveResourceLog("ResourceMove", "copyResourcesTask start");
                startAsyncMoveResourceFilesTask(isRecoveryButton, moveTargetFiles);
            } else {
                moveResourceLog("ResourceMove", "no files to move, start checkExistDownloadData or launchMainActivity");
                if (isResourceDownload()) {
                    moveResourceLog("ResourceMove", "isResourceDownload is true, start checkExistDownloadData(2)");
                    checkExistDownloadData(isRecoveryButton);
                } else {
                    moveResourceLog("ResourceMove", "isResourceDownload is false, start launchMainActivity(2)");
                    launchMainActivity(isRecoveryButton);
                }
            }
        } else {
            // 旧バージョンの場合は、リソースファイルを移動しない
            if (isResourceDownload()) {
                moveResourceLog("ResourceMove", "isResourceDownload is true, start checkExistDownloadData(3)");
                checkExistDownloadData(isRecoveryButton);
            } else {
                moveResourceLog("ResourceMove", "isResourceDownload is false, start launchMainActivity(3)");
                launchMainActivity(isRecoveryButton);
            }
        }
    }

    /**
     * MainActivityへ遷移。
     *
     * @param isRecoveryButton リカバリー
     * @return void
     */
    private void launchMainActivity(boolean isRecoveryButton) {
        // The recovery path passes "isRecoveryButton" to the main activity without broadcasting
        // START_BUTTON or sending the start tracking event. The normal path does both. Both paths
        // finish the splash activity.
        if (isRecoveryButton) {
            Intent intent = new Intent(this, Utilities.getMainActivityClass(this));
            intent.putExtra("isRecoveryButton", true);
            startActivity(intent);
            finish();
        } else {
            Consts.mMessageSender.notifyHandlers(this, MessageSender.START_BUTTON, null);
            TrackerWrapper.sendEvent(Consts.GA_SPLASH_ACTIVITY_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_START_BUTTON_LABEL, 1L);
            startActivity(new Intent(this, Utilities.getMainActivityClass(this)));
            finish();
        }
    }

    /**
     * DownloadActivityへ遷移。
     *
     * @param isRecoveryButton リカバリー
     * @param resourceUrl リソースURL
     * @param resourceHash リソースHashコード
     * @return void
     */
    private void launchDownloadActivity(boolean isRecoveryButton, String resourceUrl, String resourceHash) {
        // The recovery flag, URL and hash travel as the extras "isRecoveryButton", "resourceUrl"
        // and "resource_hash". The splash activity is finished.
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.putExtra("isRecoveryButton", isRecoveryButton);
        intent.putExtra("resourceUrl", resourceUrl);
        intent.putExtra("resource_hash", resourceHash);
        startActivity(intent);
        finish();
    }

    /**
     * 画面表示中のすべてのサウンドの再生。
     */
    private void playTitleSounds() {
        // Runs on every onResume. It picks one title-call voice at random and also plays the
        // background track if one is named. Each player is prepared synchronously from an asset
        // under "title_sound/", and a failure of one player is saved without stopping the other.
        int nextInt;

        if (isPlaySound) {
            String[] titleCallVoiceArray = Consts.getTitleCallVoiceArray();
            if (titleCallVoiceArray != null && titleCallVoiceArray.length > 0) {
                try {
                    Random random = new Random();
                    // nextInt is in 0..length-1. With three voices, one of indices 0, 1 or 2 is
                    // picked with equal chance.
                    nextInt = random.nextInt(titleCallVoiceArray.length);

                    AssetManager assetManager = this.getAssets();
                    AssetFileDescriptor afd = assetManager.openFd(
                            "title_sound/" + titleCallVoiceArray[nextInt]);
                    mTitleCallMP = new MediaPlayer();
                    mTitleCallMP.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    // The descriptor is closed right after setDataSource, which is passed the
                    // descriptor, offset and length; prepare follows on the player.
                    afd.close();
                    mTitleCallMP.prepare();
                    mTitleCallMP.setLooping(false);
                    mTitleCallMP.start();

                } catch (Exception e) {
                    Consts.saveException(Consts.TAG, "SplashActivity#playTitleSounds() Exception1", e);
                }
            }

            String titleBgm = Consts.getTitleSoundFileName();
            // An empty or null file name means no background music is configured, and that step is
            // skipped.
            if (!TextUtils.isEmpty(titleBgm)) {
                try {
                    AssetManager assetManager = this.getAssets();
                    AssetFileDescriptor afd = assetManager.openFd(
                            "title_sound/" + titleBgm);
                    mBgmMP = new MediaPlayer();
                    mBgmMP.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mBgmMP.prepare();
                    mBgmMP.setLooping(false);
                    mBgmMP.start();

                } catch (Exception e) {
                    Consts.saveException(Consts.TAG, "SplashActivity#playTitleSounds() Exception2", e);
                }
            }
        }
    }

    /**
     * スタートボタンがクリックされた時、ゲームスタートの効果音、又は、それ以外の効果音を再生する。
     */
    private void playPushedButtonSound(boolean isGameStartButton) {
        // Plays only when the menu-sound switch in Consts and the user preference are both on.
        if (!Consts.isPlayedMenuSound()) {
            return;
        }
        if (!isPlaySound) {
            return;
        }
        String fileName = null;
        // The game-start sound is used only for the start button and only when it is non-empty.
        // Otherwise the menu sound is used, and with no menu sound nothing plays.
        if (isGameStartButton && !Consts.getGameStartSoundFileName().equals("")) {
            // ゲームスタートの効果音
            fileName = Consts.getGameStartSoundFileName();
        } else if (!Consts.getMenuSoundFileName().equals("")) {
            // それ以外の効果音
            fileName = Consts.getMenuSoundFileName();
        } else {
            return;
        }

        try {
            AssetManager assetManager = this.getAssets();
            AssetFileDescriptor afd = assetManager.openFd("title_sound/" + fileName);
            // Releases the player from a previous tap before replacing it.
            if (mPushedButtonMP != null) {
                mPushedButtonMP.release();
            }
            mPushedButtonMP = new MediaPlayer();
            mPushedButtonMP.setDataSource(
                    afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mPushedButtonMP.prepare();
            mPushedButtonMP.setLooping(false);
            // 再生開始後、500ms待機する
            mPushedButtonMP.start();
            // The calling thread is held for 500 ms after playback starts, so whatever the caller
            // does next begins only after that pause.
            Thread.sleep(500);
        } catch (Exception e) {
            Consts.saveException(Consts.TAG, "SplashActivity#playPushedButtonSound() Exception", e);
        }
    }

    /**
     * アプリのバージョンコードからデフォルトファイルのバージョンを取得する。
     *
     * バージョンコードが未設定、または7桁未満の場合は例外とする。
     * Intに変換した値を100倍して返す。
     *
     * @return デフォルトファイルのバージョン
     */
    private static int getDefaultFileVersion() {

        // Rejects an empty code or one shorter than 7 characters with IllegalArgumentException,
        // and non-digit text makes parseInt throw NumberFormatException. Example: "1020304" gives
        // 1020304 * 100 = 102030400. Any 7-digit code fits in an int after multiplying (at most
        // 999999900), but codes above 21474836 overflow and wrap.
        String vc= Consts.getAppVersionCode();
        if(vc.equals("")){
            DLog.e(Consts.TAG, "SplashActivity#getDefaultFileVersion() Default file version has not been set.");
            throw new IllegalArgumentException();
        }
        if(vc.length()<7){
            DLog.e(Consts.TAG, "SplashActivity#getDefaultFileVersion() Invalid default file version is set.");
            throw new IllegalArgumentException();
        }
        return Integer.parseInt(vc) * 100;
    }
}
