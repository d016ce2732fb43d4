/*
 * Hosts the game in a WebView above a row of global menu buttons. onCreate picks the six-button or
 * default layout, configures the WebView and its user agent, registers the JavaScript bridges that
 * the page calls, wires the menu and back key, starts IapManager and loads the start link. A
 * purchase starts when a message reaches handler, which stores the result URL that
 * finishPurchaseProcess opens when buying ends. Lifecycle callbacks pause and resume the bridge's
 * sounds, report to the tracker and message handlers, and release players and billing on destroy.
 */
package jp.co.obraria.android.lib.social;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.eventTracker.JSBridgeEventTracker;
import jp.co.obraria.android.lib.social.globalmenu.GlobalMenuModel;
import jp.co.obraria.android.lib.social.globalmenu.JSBridgeGlobalMenu;
import jp.co.obraria.android.lib.social.inAppPurchase.IapManager;
import jp.co.obraria.android.lib.social.inAppPurchase.IapUserInterface;
import jp.co.obraria.android.lib.social.inAppPurchase.JsBridgeInAppPurchase;
import jp.co.obraria.android.lib.social.notification.JsBridgeNotification;
import jp.co.obraria.android.lib.social.rewardedVideoAd.JSBridgeRewardedVideoAd;
import jp.co.obraria.android.lib.social.sendToSdk.JSBridgeSendToSdk;
import jp.co.obraria.android.lib.social.sound.JSBridge;
import jp.co.obraria.android.lib.social.sound.JSBridgeCrypt;
import jp.co.obraria.appli.android.sgk.en.databinding.LibSocialActivityMainBinding;

/**
 * ゲーム画面（WebView とグローバルメニュー）のアクティビティ。
 */
public class MainActivity extends AppCompatActivity implements IapUserInterface {

    private LibSocialActivityMainBinding mBinding;
    private WebView mWebView;
    private JSBridge mJSBridge;

    /**
     * 課金結果を表示するURL（application://?func=point の url パラメータ）
     */
    private String mPurchaseResultUrl;

    /**
     * HookUtils から application://?func=point のパラメータ(HashMap)を受け取り、課金を開始する。
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            // The sender must put a HashMap of strings in obj; any other type fails this cast with
            // ClassCastException.
            HashMap<String, String> data = (HashMap<String, String>) msg.obj;
            DLog.d(Consts.TAG, "MainActivity#handleMessage() data = " + data);
            // Stored before buying so finishPurchaseProcess, called when the purchase ends, knows
            // which page to open; a missing key leaves it null and the page is reloaded instead.
            mPurchaseResultUrl = data.get(Consts.BILLING_REQUEST_RESULT_URL);
            IapManager.getInstance().buyPoint(data.get(Consts.BILLING_REQUEST_ITEM));
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 6ボタンのレイアウトも同じビューIDを持つため、同じバインディングで扱う
        int layoutId = Consts.getGlobalmenuButtonNum() == Consts.GLOBALMENU_SIX_BUTTON
                ? R.layout.lib_social_activity_six_button_main : R.layout.lib_social_activity_main;
        mBinding = LibSocialActivityMainBinding.bind(getLayoutInflater().inflate(layoutId, null));
        setContentView(mBinding.getRoot());

        // Initialized before the user agent string below is read from the same manager.
        CyLauncherManager.getInstance().initialize(this);

        mWebView = mBinding.libSocialWebview;
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setTextZoom(100);
        webSettings.setDomStorageEnabled(true);
        // Only the billing v2 setup turns on the WebView database, and file access below is
        // allowed only when WebView caching is on.
        if (Consts.isUseBillingV2()) {
            webSettings.setDatabaseEnabled(true);
        }
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Consts.DOSE_USE_WEBVIEW_CACHE) {
            webSettings.setAllowFileAccess(true);
        }
        // The user agent is the launcher's agent, then UA_SUFFIX, then the app's version name,
        // joined with no separator.
        webSettings.setUserAgentString(CyLauncherManager.getInstance().getUserAgent() + Consts.UA_SUFFIX + Utilities.getVersionName(this));

        // 透過フラグ: true = 透過OFF
        if (!Consts.getWebViewPermeation()) {
            // Following the flag comment, false means transparency is on, so only then is the
            // background cleared and whatever lies behind the WebView shows through.
            mWebView.setBackgroundColor(Color.TRANSPARENT);
        }
        // 重ねる場合はWebViewを画面下端まで広げ、グローバルメニューをその上に表示する
        if (Consts.isWebViewOverlapGlobalMenu()) {
            ((RelativeLayout.LayoutParams) mWebView.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
        }

        mWebView.setWebViewClient(new CyWebViewClient(this));
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mBinding.libSocialProgressBar.setProgress(newProgress);
                // The bar stays visible while progress is below 100 and is hidden once the page
                // reports 100.
                mBinding.libSocialProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });

        // JavaScriptインターフェイスの登録
        mJSBridge = new JSBridge(this, mWebView);
        // Each bridge object becomes a global in page JavaScript under the given name, e.g.
        // window.android; the crypt sound bridge exists only when sound crypt is on.
        mWebView.addJavascriptInterface(mJSBridge, "android");
        if (Consts.isPlaySoundCrypt()) {
            mWebView.addJavascriptInterface(new JSBridgeCrypt(this, mWebView), "androidCrypt");
        }
        mWebView.addJavascriptInterface(new JSBridgeGlobalMenu(this, mWebView), "androidGlobalMenu");
        mWebView.addJavascriptInterface(new JSBridgeSendToSdk(this), "androidSendToSdk");
        mWebView.addJavascriptInterface(new JsBridgeNotification(this, Consts.getMessageSender()), "androidNotification");
        mWebView.addJavascriptInterface(new JSBridgeRewardedVideoAd(this, mWebView), "androidRewardedVideoAd");
        mWebView.addJavascriptInterface(new JSBridgeEventTracker(this, mWebView), "androidEventTracker");
        mWebView.addJavascriptInterface(new JsBridgeInAppPurchase(this), "androidInAppPurchase");

        mBinding.libSocialReloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mWebView.reload();
            }
        });

        // グローバルメニュー
        for (final GlobalMenuModel model : Consts.mGLOBALMenuModelArray) {
            // Each listener captures its own model, so the click handler knows which link, label
            // and sound setting belong to the tapped button.
            findViewById(model.getResourceId()).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onGlobalMenuClick(view, model);
                }
            });
        }
        // Restores the character last saved by changeGlobalMenuImage; the default "0" gives the
        // standard images.
        changeGlobalMenuImage(getSharedPreferences(Consts.GLOBALMENU_CHARACTER_INFO, MODE_PRIVATE)
                .getString(Consts.GLOBALMENU_CHARACTER_INFO, "0"));
        if (Consts.hideGlobalMenuAtAppLaunch()) {
            mBinding.globalmenu.setVisibility(View.GONE);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // JSBridge#disableBackKey() で無効化されている場合は何もしない
                if (getSharedPreferences(Consts.APP_SETTING_FILE_NAME, MODE_PRIVATE).getBoolean(Consts.KEY_BACK_KEY_STATE, false)) {
                    return;
                }
                // Walks back through WebView history first and closes the activity only when no
                // history is left.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
            }
        });

        // Billing starts before the first page loads, with this activity as the IapUserInterface
        // that receives the finish and recovery callbacks.
        IapManager.getInstance().init(this, this);

        // Passes the same extra headers as every other loadUrl in this class.
        mWebView.loadUrl(getStartLink(getIntent()), Consts.getExtraHeaders());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent; the page is then replaced
        // with the new intent's start link, so a relaunch carrying a launch URL opens it in the
        // running activity.
        setIntent(intent);
        mWebView.loadUrl(getStartLink(intent), Consts.getExtraHeaders());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        TrackerWrapper.autoActivityStart(this);
        Consts.getMessageSender().notifyHandlers(this, MessageSender.ON_START, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared here and set in onPause, so other code can read from this flag whether the game
        // screen is in the foreground.
        Consts.isAppNotActive = false;
        CyLauncherManager.getInstance().onResume();
        mJSBridge.resumeSoundFile();
        mJSBridge.resumeAllSESoundFile();
        mJSBridge.isVoicePaused = false;
    }

    @Override
    public void onPause() {
        // The flag and the pauses of background sound, sound effects and voice happen before
        // super.onPause, whereas onResume resumes them after super.onResume.
        Consts.isAppNotActive = true;
        mJSBridge.pauseSoundFile();
        mJSBridge.pauseAllSEFile();
        mJSBridge.pauseVoice();
        super.onPause();
        CyLauncherManager.getInstance().onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
        TrackerWrapper.autoActivityStop(this);
        Consts.getMessageSender().notifyHandlers(this, MessageSender.ON_STOP, null);
    }

    @Override
    protected void onDestroy() {
        // Sound players and billing are released before super.onDestroy runs.
        mJSBridge.mediaPlayerRelease();
        mJSBridge.releaseSESoundFiles();
        IapManager.getInstance().dispose();
        super.onDestroy();
    }

    /**
     * 起動リンク: リカバリー、フェイスブック、LaunchURL、初期リンクの順
     */
    private String getStartLink(Intent intent) {
        // Example: an intent with both flags set opens RECOVERY_LINK, and an empty launch URL
        // string falls through to INIT_LINK.
        if (intent.getBooleanExtra(Consts.INTENT_KEY_IS_RECOVERY_BUTTON, false)) {
            return Consts.RECOVERY_LINK;
        }
        if (intent.getBooleanExtra(Consts.INTENT_KEY_IS_FACEBOOK_BUTTON, false)) {
            return Consts.FACEBOOK_LINK;
        }
        String launchUrl = intent.getStringExtra(Consts.INTENT_KEY_LAUNCH_URL);
        return TextUtils.isEmpty(launchUrl) ? Consts.INIT_LINK : launchUrl;
    }

    /**
     * グローバルメニューボタンのタップ
     */
    private void onGlobalMenuClick(View view, GlobalMenuModel model) {
        DLog.d(Consts.TAG, "MainActivity#onGlobalMenuClick() id = " + model.getManagementId());
        if (Consts.isGlobalmenuButtonAnimation()) {
            float scale = Consts.getGlobalmenuButtonAnimScale();
            // Scales the button about its centre to scale times its size over 100 ms, and one
            // REVERSE repeat shrinks it back, 200 ms in all; e.g. 1.2 grows it by 20% and returns.
            ScaleAnimation animation = new ScaleAnimation(1f, scale, 1f, scale,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(100);
            animation.setRepeatCount(1);
            animation.setRepeatMode(Animation.REVERSE);
            view.startAnimation(animation);
        }
        // Sound plays only when menu sound is on for the app, on for this button, and on in the
        // user's sound setting held by the bridge.
        if (Consts.isPlayedMenuSound() && model.isPlaySoundMode() && mJSBridge.getSoundSetting()) {
            playMenuSound();
        }
        // Each tap is tracked with the button's link label and value 1, before any navigation.
        TrackerWrapper.sendEvent(Consts.GA_MAIN_ACTIVITY_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, model.getGlobalMenuLinkLabel(), 1L);

        String link = model.getGlobalMenuLink();
        // A model without its own link falls back to the fixed link for its management ID;
        // GLOBALMENU_05 and any other ID share the default branch.
        if (link == null) {
            switch (model.getManagementId()) {
                case GLOBALMENU_00: link = Consts.GLOBALMENU_00_LINK; break;
                case GLOBALMENU_01: link = Consts.GLOBALMENU_01_LINK; break;
                case GLOBALMENU_02: link = Consts.GLOBALMENU_02_LINK; break;
                case GLOBALMENU_03: link = Consts.GLOBALMENU_03_LINK; break;
                case GLOBALMENU_04: link = Consts.GLOBALMENU_04_LINK; break;
                default: link = Consts.GLOBALMENU_05_LINK; break;
            }
        }
        // The reload value reloads the current page instead of navigating; any other link is
        // loaded as given.
        if (link.equals(Consts.GLOBALMENU_RELOAD_WEBVIEW)) {
            mWebView.reload();
        } else {
            // javascript: のリンクもそのまま実行される
            mWebView.loadUrl(link, Consts.getExtraHeaders());
        }
    }

    /**
     * メニュー音を assets/title_sound/ から再生する
     */
    private void playMenuSound() {
        try {
            // openFd works only for assets stored uncompressed; a compressed or missing file
            // throws and lands in the catch below.
            AssetFileDescriptor afd = getAssets().openFd("title_sound/" + Consts.getMenuSoundFileName());
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Each tap creates its own player, released when playback completes, so quick taps can
            // overlap.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // Any failure, from a missing file to a player error, is recorded through
            // saveException and the tap goes on without sound.
            Consts.saveException(Consts.TAG, "MainActivity#playMenuSound() Exception", e);
        }
    }

    /**
     * 読み込み失敗時にリロード用のレイアウトを表示する
     */
    public void setReloadLayoutVisibility(boolean hasError) {
        // Shown when loading failed so the reload button can retry, and hidden otherwise.
        mBinding.libSocialReloadLayout.setVisibility(hasError ? View.VISIBLE : View.GONE);
    }

    public void hideGlobalMenu() {
        if (Consts.isUsedGlobalMenuAnimation()) {
            mBinding.globalmenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_animation));
        }
        mBinding.globalmenu.setVisibility(View.GONE);
    }

    public void appearGlobalMenu() {
        mBinding.globalmenu.setVisibility(View.VISIBLE);
        if (Consts.isUsedGlobalMenuAnimation()) {
            mBinding.globalmenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.appear_animation));
        }
    }

    /**
     * グローバルメニューの画像をキャラクターの画像に切り替える。
     *
     * @param characterInfoArgs キャラクターID（"1" から character_globalmenu_1 の件数まで。それ以外は標準の画像）
     */
    public void changeGlobalMenuImage(String characterInfoArgs) {
        DLog.d(Consts.TAG, "MainActivity#changeGlobalMenuImage() characterInfoArgs = " + characterInfoArgs);
        // Saved first, even when the value is not a valid ID, so the next onCreate restores the
        // same choice.
        getSharedPreferences(Consts.GLOBALMENU_CHARACTER_INFO, MODE_PRIVATE).edit()
                .putString(Consts.GLOBALMENU_CHARACTER_INFO, characterInfoArgs).apply();

        int characterId = 0;
        try {
            // A non-number such as "abc" leaves characterId at 0, which selects the standard
            // images.
            characterId = Integer.parseInt(characterInfoArgs);
        } catch (NumberFormatException e) {
            Consts.saveException(Consts.TAG, "MainActivity#changeGlobalMenuImage() NumberFormatException", e);
        }
        int itemsId = R.array.id0_globalmenu_items;
        TypedArray characters = getResources().obtainTypedArray(R.array.character_globalmenu_1);
        // Example: with three entries in character_globalmenu_1, "2" picks entry index 1, while
        // "0" or "4" keeps id0_globalmenu_items; an entry that is not a resource also falls back
        // to the default.
        if (characterId >= 1 && characterId <= characters.length()) {
            itemsId = characters.getResourceId(characterId - 1, itemsId);
        }
        characters.recycle();

        TypedArray images = getResources().obtainTypedArray(itemsId);
        // Button i gets entry i of the chosen array, so each array must list images in menu model
        // order; a missing entry gives resource 0.
        for (int i = 0; i < Consts.mGLOBALMenuModelArray.length; i++) {
            ((ImageButton) findViewById(Consts.mGLOBALMenuModelArray[i].getResourceId())).setImageResource(images.getResourceId(i, 0));
        }
        images.recycle();
    }

    /**
     * チュートリアルクリアを track:// と同じメッセージで通知する
     */
    public void notifyTutorialClear() {
        // Reuses the URL_TRACK message ID with null data, so handlers see the same message as for
        // a track link.
        Consts.getMessageSender().notifyHandlers(this, MessageSender.URL_TRACK, null);
    }

    /* ----------------- IapUserInterface ----------------- */

    /**
     * 課金終了: 結果URLがあれば開き、なければページを再読み込みする
     */
    @Override
    public void finishPurchaseProcess(IapResult result) {
        DLog.d(Consts.TAG, "MainActivity#finishPurchaseProcess() result = " + result);
        // A null or empty result URL reloads the current page; otherwise the URL from the point
        // request is opened.
        if (TextUtils.isEmpty(mPurchaseResultUrl)) {
            mWebView.reload();
        } else {
            mWebView.loadUrl(mPurchaseResultUrl, Consts.getExtraHeaders());
        }
    }

    /**
     * 未消費課金の復元終了: ページを再読み込みする
     */
    @Override
    public void recoveryEndEvent(IapResult result) {
        DLog.d(Consts.TAG, "MainActivity#recoveryEndEvent() result = " + result);
        // Reloads whatever the result is.
        mWebView.reload();
    }
}
