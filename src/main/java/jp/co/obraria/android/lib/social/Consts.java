/*
 * Keeps the library's app-wide settings in static fields on an Application subclass: page and API
 * URLs, billing request keys, sound and menu flags, analytics labels and dialog versions. Full
 * URLs are built by joining URL_PREFIX, a host field and a path suffix. The static initializers
 * run while URL_FQDN is still null, so onCreate rebuilds every full URL from whatever suffixes and
 * hosts have been set by then. onCreate also starts the tracker, creates the MessageSender and
 * builds one GlobalMenuModel per menu button. All state is static and unsynchronized, and the
 * setters only change the stored value.
 */
package jp.co.obraria.android.lib.social;

import android.app.Application;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.cylibrary.tracker.CyTracker;
import jp.co.obraria.android.lib.social.globalmenu.GlobalMenuModel;

/**
 * 
 * 定数をまとめたクラス
 * 
 * 
 */
public class Consts extends Application {

	/**
	 * BillingPlatform for HTTP header.
	 */
	public static final String HTTP_HEADER_KEY_BILLING_PLATFORM = "BillingPlatform";

	/**
	 * MyCard value of BillingPlatform for HTTP header.
	 */
	public static final String BILLING_PLATFORM_MYCARD = "MyCard";

	/**
	 * タグ名
	 */
	public static String TAG = "SocialLib";

	/**
	 * IABのタグ
	 */
	public static String TAG_IAB = "iab";

    /**
     * デバッグモードかどうか
     */
    private static boolean DEBUG;

    /**
     * False until setUseBillingV2 is called; this class only stores the flag and hands it back
     * through isUseBillingV2.
     */
    private static boolean USE_BILLING_V2;

	/**
	 * 自機IDHeaderKey
	 */
	static final String CY_IDENTIFY = "X-CY-IDENTIFY";

	/**
	 * UAに付与するsuffix
	 */
	static String UA_SUFFIX = isDebugable() ? " -cydebug-" : " -cyapp-";

	/**
	 * ベースとなるURLの接頭語
	 */
	public static String URL_PREFIX = "https://".concat("");

	/**
	 * 汎用ライブラリ側から使用されているホスト名のベース
	 */
	public static String URL_FQDN = null;

    /**
     * Public mutable flag, false by default, that is never read inside this class, so any effect
     * it has comes from code that reads the field directly.
     */
    public static boolean WITHOUT_USING_GL_PURCHASE = false;

	/**
	 * WebViewのキャッシュを使用するかのフラグ
	 */
	static boolean DOSE_USE_WEBVIEW_CACHE = false;

	/**
	 * WebViewにGlobalMenuを重ねるためのフラグ
	 */
	private static boolean WEBVIEW_OVERLAP_GLOBALMENU = false;

	/**
	 * 初回起動リンクの接尾辞
	 */
	private static String SUFFIX_INIT_LINK = "/sp/index.php";
	/**
	 * グローバルメニュー0のリンク
	 */
	private static String SUFFIX_GLOBALMENU_00_LINK = "/sp/index.php";
	/**
	 * グローバルメニュー1のリンク
	 */
	private static String SUFFIX_GLOBALMENU_01_LINK = "/sp/mypage/mypageTop.php";
	/**
	 * グローバルメニュー2のリンク
	 */
	private static String SUFFIX_GLOBALMENU_02_LINK = "/sp/shop/avatarShop.php";
	/**
	 * グローバルメニュー3のリンク
	 */
	private static String SUFFIX_GLOBALMENU_03_LINK = "/sp/shop/itemShop.php";
	/**
	 * グローバルメニュー4のリンク
	 */
	private static String SUFFIX_GLOBALMENU_04_LINK = "/sp/other/helpFaq.php";
    /**
     * グローバルメニュー5のリンク
     */
    private static String SUFFIX_GLOBALMENU_05_LINK = "";

	/**
	 * 課金・キャンセル・ログ用APIの接尾辞
	 */
	private static String SUFFIX_BILLING_API = "/sp/shop/pointBuyEndApi.php";
	/**
	 * These path suffixes are joined to URL_PREFIX and URL_FQDN to form CANCEL_API and LOG_API,
	 * and setCancelApi and setLogApi replace them.
	 */
	private static String SUFFIX_CANCEL_API = "/sp/shop/pointBuyCancelApi.php";
	private static String SUFFIX_LOG_API = "/sp/applog_output.php";

	public static String INIT_LINK = URL_PREFIX + URL_FQDN + getInitLink();
	static String GLOBALMENU_00_LINK = URL_PREFIX + URL_FQDN
			+ getGlobalMenu00Link();
	static String GLOBALMENU_01_LINK = URL_PREFIX + URL_FQDN
			+ getGlobalMenu01Link();
	static String GLOBALMENU_02_LINK = URL_PREFIX + URL_FQDN
			+ getGlobalMenu02Link();
	static String GLOBALMENU_03_LINK = URL_PREFIX + URL_FQDN
			+ getGlobalMenu03Link();
	static String GLOBALMENU_04_LINK = URL_PREFIX + URL_FQDN
			+ getGlobalMenu04Link();
    static String GLOBALMENU_05_LINK = URL_PREFIX + URL_FQDN
            + getGlobalMenu05Link();
    /**
     * Built the same way as the links above, so it also holds the text "null" for the host until
     * onCreate rebuilds it from the current billing suffix.
     */
    static String BILLING_API = URL_PREFIX + URL_FQDN + getBillingApi();
	static String LOG_API = URL_PREFIX + URL_FQDN + getLogApi();
	static String CANCEL_API = URL_PREFIX + URL_FQDN + getCancelApi();

	/**
	 * リカバリボタン用のURL
	 */
	private static String SUFFIX_RECOVERY_LINK = "";
	/**
	 * The recovery suffix defaults to empty, so unless setRecoveryLink runs before onCreate this
	 * link is only the prefix and host.
	 */
	static String RECOVERY_LINK = URL_PREFIX + URL_FQDN + getRecoveryLink();

	/**
	 * フェイスブック用のURL
	 */
	private static String SUFFIX_FACEBOOK_LINK = "";
	/**
	 * Like RECOVERY_LINK, this is only prefix plus host when the Facebook suffix is left empty.
	 */
	static String FACEBOOK_LINK = URL_PREFIX + URL_FQDN + getFacebookLink();

	/**
	 * プッシュ通知時に開くURL
	 */
	static String PUSH_LINK = "";

    /**
     * Separate from URL_PREFIX so that the data API can use its own host, API_URL_FQDN, apart from
     * the web pages.
     */
    private static String API_URL_PREFIX = "https://".concat("");
    /**
     * Starts empty rather than null, and concatenation adds no separator, so a host set here needs
     * a trailing slash because the default API suffixes have no leading one.
     */
    public static String API_URL_FQDN = "";

    /**
     * Both suffixes start as the same path, and setGetApiUrl and setSetApiUrl replace each of them
     * separately.
     */
    private static String SUFFIX_GET_API = "api/get/data";
    private static String SUFFIX_SET_API = "api/get/data";

    public static String API_GET_URL = API_URL_PREFIX + API_URL_FQDN
            + getGetApiUrl();
    public static String API_SET_URL = API_URL_PREFIX + API_URL_FQDN
            + getSetApiUrl();

    /**
	 * 課金の精算で必要なパラメータ
	 */
	static final String BILLING_REQUEST_ITEM = "inapp";
	static final String BILLING_REQUEST_POIND_ID = "pointId";
	static final String BILLING_REQUEST_USERID = "oid";
	static final String BILLING_REQUEST_BIDID = "bid";
	static final String BILLING_REQUEST_PRICE = "price";
	static final String BILLING_REQUEST_FUNC = "point";
	static final String BILLING_REQUEST_RESULT = "result";
	static final String BILLING_REQUEST_RECEIPT = "receipt";
	static final String BILLING_REQUEST_RESULT_URL = "url";
	/**
	 * Format string with five %s slots filled in order: bid, receipt, result, purchaseData,
	 * signature. String.format does no URL encoding, so the caller must encode values that contain
	 * '&' or '='.
	 */
	static final String RESULT_PARAMS = "bid=%s&receipt=%s&result=%s&purchaseData=%s&signature=%s";
	/**
	 * Result codes are kept as strings: "0" means success, "500" means cancelled, "501" means the
	 * purchase failed, and "502" below means the restore failed.
	 */
	static final String RESULT_CODE_SUCCESS = "0";
	static final String RESULT_CODE_CANCELL = "500";
	static final String RESULT_CODE_PURCHASE_FAILED = "501";

    /**
	 * 課金結果のエラーコード
	 */
	static final String RESULT_CODE_RESTORE_FAILED = "502";
	
	/**
	 * 設定値の保存名
	 */
	public static final String KEY_SOUND_SETTING = "sound_setting_key";
	/**
	 * Key names for saved settings, followed by Intent extra keys and preference file names, used
	 * by callers to read and write the same entries.
	 */
	public static final String KEY_TUTORIAL_CLEAR = "tutorial_clear_key";
    public static final String KEY_BACK_KEY_STATE = "back_key_state_key";
	public static final String KEY_VOICE_SETTING = "voice_setting_key";
	public static final String KEY_PLAY_VOICE_SETTING = "play_voice_setting_key";
	public static final String KEY_PLAYED_MOVIE = "played_movie_key";
	public static final String KEY_HASH_VALUE = "hash_value_key";
	public static final String INTENT_KEY_LAUNCH_URL = "LaunchURL";
	public static final String INTENT_KEY_RESOURCE_HASH = "resource_hash";
	public static final String INTENT_KEY_IS_FACEBOOK_BUTTON = "isFacebookButton";
	public static final String INTENT_KEY_IS_INQUIRY = "isInquiryButton";
    public static final String INTENT_KEY_IS_RECOVERY_BUTTON = "isRecoveryButton";
	public static final String INTENT_KEY_RESOURCE_URL = "resourceUrl";
	public static final String APP_SETTING_FILE_NAME = "app_setting";
	public static final String DOWNLOAD_SETTING_FILE_NAME = "download_setting";
	public static final String RESOURCE_HASH_FILE_NAME = "resource_hash";
	/**
	 * Stays null until something assigns it, because this class never fills the map.
	 */
	public static HashMap<String, Integer> itemIdPrice = null;

	/**
	 * Null by default and never set inside this class.
	 */
	public static String base64EncodedPublicKey = null;
	
	/**
	 * グーグルアナリティックス用タグ。ついては分析に必要な単語の統一すること。
	 */
	public static String GA_BUTTON_ACTION = "ボタンを押す";
	/**
	 * Category label for taps on the menu bar, used together with the per-button labels below.
	 */
	static String GA_MAIN_ACTIVITY_BUTTON_CATEGORY = "メニューバー";
	/**
	 * グローバルメニューボタンタグ
	 */
	static String GA_GLOBALMENU_00_LINK_LABEL = "TOPリンク";
	/**
	 * In onCreate these labels are given to the menu models through
	 * GlobalMenuModel.setGlobalMenuLinkLabel, matched by enum constant.
	 */
	static String GA_GLOBALMENU_01_LINK_LABEL = "マイページリンク";
	static String GA_GLOBALMENU_02_LINK_LABEL = "アバターリンク";
	static String GA_GLOBALMENU_03_LINK_LABEL = "アイテムリンク";
	static String GA_GLOBALMENU_04_LINK_LABEL = "ヘルプリンク";
    static String GA_GLOBALMENU_05_LINK_LABEL = "サイト更新";

	static String GA_SPLASH_ACTIVITY_BUTTON_CATEGORY = "起動画面";
	static String GA_START_BUTTON_LABEL = "スタートボタン";
	static String GA_START_LAUNCHER_LABEL = "ランチャーを起動";
	/**
	 * WebViewからの外部リンクタグ
	 */
	static String GA_WEBVIEW_BUTTON_CATEGORY = "ウェブビューのリンク";
	/**
	 * Labels that tell apart the kinds of outbound links tapped inside the WebView.
	 */
	static String GA_POINT_LABEL = "ポイントリンク";
	static String GA_MAIL_LABEL = "メールリンク";
	static String GA_BROWSER_LABEL = "ブラウザリンク";
	static String GA_COPY_LABEL = "コピーリンク";
	static String GA_PUSH_LABEL = "プッシュリンク";
	static String GA_NORMAL_URL_CATEGORY = "ゲーム画面";
	static String GA_NORMAL_URL_ACTION = "ゲームを続ける";
	static String GA_NORMAL_URL_LABEL = "";
	public static final String GA_WEBVIEW_LINK = "Web内リンク";
	static String GA_NOTIFICATION_ACTION_TAP = "ローカルPUSHからの起動";
	/**
	 * 課金のパラメータ
	 */
	public static String GA_TRANSACTION_AFFILIATION = "In-App Store";
	/**
	 * Product name sent with transaction events, empty by default.
	 */
	static String GA_TRANSACTION_PRODUCT_NAME = "";
	static String GA_TRANSACTION_CATEGORY = "課金";
	static String GA_TRANSACTION_ACTION = "課金完了";

	/**
	 * 課金のパラメータ（呼び出された箇所の判別を行う）
	 */
	static String GA_TRANSACTION_ACTION_ONPURCHASEFINISHED = "onIabPurchaseFinished()";
	/**
	 * Method names used as labels so a transaction event shows which billing callback reported it.
	 */
	static String GA_TRANSACTION_ACTION_ONCONSUMEFINISHED = "onConsumeFinished()";
	static String GA_TRANSACTION_ACTION_SENDBILLINGAPI = "sendBillingLog()";

	/**
	 * transaction行の取得エラータグ
	 */
	static String GA_DEBUG_CATEGORY = "debug130612";
	/**
	 * Category and action pair kept for logging unexpected billing states.
	 */
	static String GA_DEBUG_ACTION = "unexpected situation";

	/**
	 * 課金流れをチェックするタグ
	 */
	static String INAPP_STEP_INDEX = "inapp_step_index";
	/**
	 * Names of the saved values that record the purchase-flow step and its timestamps.
	 */
	static String INAPP_START_TIMESTAMP = "inapp_current_timestamp";
	static String INAPP_PURCHASE_LAUNCHED_TIMESTAMP = "inapp_puchase_launched_timestamp";
	/**
	 * Step markers "1" to "8" are stored as strings, and "-1" below is a separate marker value.
	 */
	static String INAPP_STEP1 = "1";
	static String INAPP_STEP2 = "2";
	static String INAPP_STEP3 = "3";
	static String INAPP_STEP4 = "4";
	static String INAPP_STEP5 = "5";
	static String INAPP_STEP6 = "6";
	static String INAPP_STEP7 = "7";
	static String INAPP_STEP8 = "8";
	static String INAPP_SET_STEP_BY_SHPRE = "-1";

	/**
	 * グローバルメニューボタンタグの識別フラグ
	 */
	public enum GLOBALMENU_NUMBER {
		/**
		 * The order of these constants matters: onCreate uses values()[i] to pair constant i with
		 * RESOURCE_ID_ARRAY[i] and RESOURCE_IMAGE_ARRAY[i]. Reordering the constants changes which
		 * resource each button gets.
		 */
		GLOBALMENU_00, GLOBALMENU_01, GLOBALMENU_02, GLOBALMENU_03, GLOBALMENU_04, GLOBALMENU_05
	}
	
	/**
	 * Declared as a boxed Long with value 3000, so it unboxes when used in arithmetic or compared
	 * with a primitive.
	 */
	static Long INAPP_MIN_CLICK_INTERVAL = 3000L;
	/**
	 * Exact message text, so any equality check against it matches only if the wording is
	 * identical character for character.
	 */
	static String INAPP_MULTI_PURCHASE_FLOW = "Can't start async operation (launchPurchaseFlow) because another async operation(launchPurchaseFlow) is in progress.";
	static String LINE_PACKAGE_NAME = "jp.naver.line.android";
	
	/**
	 * 送り先リストに当てはまるapplicationIdとパスを含むURLをセットする
	 */
	public static List<Pattern> urlPatternToSendList = new ArrayList<Pattern>();

	/**
	 * メインアクティビティで保持するグローバルメニューボタン設定を保存する変数
	 */
	public static GlobalMenuModel[] mGLOBALMenuModelArray;
	/**
	 * メッセージセンター
	 */
	public static MessageSender mMessageSender;

	/**
	 * 汎用アクティビティのグローバルメニュー仕様変更を行うためのフラグ
	 */
	public static boolean canHelpButtonBeOff = false;


    /**
     * ヘルプボタンの定義
     */
    public static int GLOBALMENU_FIVE_BUTTON = 5;
    /**
     * The two counts that setGlobalmenuButtonNum is expected to receive. The enum and the resource
     * arrays hold six entries, so six is the highest count onCreate can handle.
     */
    public static int GLOBALMENU_SIX_BUTTON = 6;

    /**
     * Defaults to five, so GLOBALMENU_05 gets no model unless the count is raised before onCreate
     * runs. onCreate reads this value to size mGLOBALMenuModelArray.
     */
    private static int GLOBALMENU_BUTTON_NUM = GLOBALMENU_FIVE_BUTTON;

    /**
     * おさわり音のオンオフ
     */
    private static boolean PLAY_SOUND = false;
    /**
     * おさわり音(暗号化)のオンオフ
     */
    private static boolean PLAY_SOUND_CRYPT = false;
    /**
     * メニュー音のオンオフ
     */
    private static boolean PLAYED_MENU_SOUND = false;
    /**
     * ゲーム開始の音
     */
    private static String GAME_START_SOUND_FILENAME = "";
    /**
     * メニュー音 or メインリソースのＩＤ
     */
    private static String MENU_SOUND_FILENAME = "";
    /**
     * タイトル画面の音
     */
    private static String TITLE_SOUND_FILENAME = "";
    /**
     * ダウンロード時のＢＧＭ
     */
    private static String DOWNLOADING_SOUND_FILENAME = "";

    /**
     * WebViewの透過フラグ。true = 透過ＯＦＦ
     */
    private static boolean WEBVIEW_PERMEATION = false;
    /**
     * グローバルメニューのアニメーションを実行するか
     */
    private static boolean GLOBALMENU_ANIMATION = false;
    /**
     * Filled by setGlobalMenuLImageSize: the height is the last icon's height and the width is the
     * sum of all icon widths. Both stay 0 until that method runs.
     */
    private static float GLOBALMENU_ICON_HEIGHT = 0;
    private static float GLOBALMENU_ICON_WIDTH = 0;

    /**
     * グローバルメニューボタンタップ時のアニメーション
     */
    public static boolean GLOBALMENU_BUTTON_ANIMATION = false;
    /**
     * Scale used for the tap animation, 0.9 by default. The setter does no range check.
     */
    public static float GLOBALMENU_BUTTON_ANIM_SCALE = 0.9f;

    /**
     * 画面をリロードさせる時のワード
     */
    public static String GLOBALMENU_RELOAD_WEBVIEW = "Reload_Webview";

    /**
     * アプリ起動時にグローバルメニューバーを非表示にする
     */
    private static boolean HIDE_GLOBALMENU_AT_APP_LAUNCH = false;

    /**
     * グローバルメニューのリソースＩＤを保持する配列
     */
    public static int[] RESOURCE_ID_ARRAY = new int[] { R.id.lib_social_00, R.id.lib_social_01, R.id.lib_social_02, R.id.lib_social_03,
            R.id.lib_social_04, R.id.lib_social_05 };

    /**
     * Parallel to RESOURCE_ID_ARRAY: entry i is the image for button i, and both arrays hold six
     * entries indexed by the same loop in onCreate.
     */
    public static int[] RESOURCE_IMAGE_ARRAY = new int[] { R.drawable.lib_social_btn_00_on, R.drawable.lib_social_btn_01_on,
            R.drawable.lib_social_btn_02_on, R.drawable.lib_social_btn_03_on, R.drawable.lib_social_btn_04_on, R.drawable.lib_social_btn_05_on
    };
    /**
     * Null until setExtraHeaders is called. The map is stored by reference, so later changes the
     * caller makes to it show through getExtraHeaders.
     */
    private static Map<String, String> EXTRA_HEADERS = null;
    /**
     * Free-form version text, empty by default, kept only for retrieval.
     */
    private static String APP_VERSION_INFO = "";

    /**
     * ユーザーエージェントに付与するアプリバージョン
     */
    private static String APP_VERSION_NAME= "";
    /**
     * The version code is kept as a String, not an int, so callers must parse it if they need a
     * number.
     */
    private static String APP_VERSION_CODE = "";
    /**
     * Plain flags with setter and getter pairs below; nothing in this class reacts when they
     * change.
     */
    private static boolean USE_RELOAD_HTML = false;
    private static boolean IS_PLAYING_VIDEO = false;


    /**
     * パラメータの暗号化キー
     */
    private static String PARAM_ENCRYPT_KEY= "";

    /**
     * Null until setTitleCallVoiceArray is called. The array is stored by reference.
     */
    private static String[] TITLE_CALL_VOICE_ARRAY = null;
    /**
     * Public flag written and read directly by other code; it has no accessor here.
     */
    public static boolean isAppNotActive = false;
    /**
     * Default false; changed only through setMovieSkip.
     */
    private static boolean IS_MOVIE_SKIP = false;

    /**
     * リソースのダウンロードを行うか？
     */
    private static boolean IS_RESOURCE_DOWNLOAD = false;

    /**
     * ダウンロードの処理分け用カテゴリー
     */
    public static String[] DOWNLOAD_CATEGORY_ARRAY = new String[] { "sound", "voice" };

    /**
     * ダウンロードの最新データチェック用キー
     */
    public static String[] DOWNLOAD_KEY_ARRAY = new String[] { "download_key_sound", "download_key_voice" };

    /**
     * SharedPreferencesの保存名に使用
     */
    public static String GLOBALMENU_CHARACTER_INFO = "globalMenuCharacterInfo";

    /**
	 * 同意ダイアログのバージョン
	 */
	private static int AGREEMENT_DIALOG_VERSION_FOR_GOOGLEPLAY = 0;
	/**
	 * The value 0 means "not set": the matching getters throw IllegalArgumentException while these
	 * are still 0.
	 */
	private static int AGREEMENT_DIALOG_VERSION_FOR_PUSH = 0;
	private static int MINORS_DIALOG_VERSION = 0;


    /**
     * Updates three things together. UA_SUFFIX was computed once at class load, when DEBUG was
     * still false, so without this line it would stay " -cyapp-" even after debug mode is turned
     * on.
     */
    public static void setDebugMode(boolean isDebugMode) {
        DLog.setDebuggable(isDebugMode);
        Consts.DEBUG = isDebugMode;
        UA_SUFFIX = isDebugMode ? " -cydebug-" : " -cyapp-";
    }

	/**
	 * Returns false until setDebugMode(true) has run.
	 */
	public static boolean isDebugable() {
		return DEBUG;
	}
    
    public static void setUseBillingV2(boolean isUseBillingV2) {
        Consts.USE_BILLING_V2 = isUseBillingV2;
    }

    public static boolean isUseBillingV2() {
        return USE_BILLING_V2;
    }

	/**
	 * One-way switch: no method here sets the cache flag back to false.
	 */
	public static void setWebViewCacheOn() {
		DOSE_USE_WEBVIEW_CACHE = true;
	}

	public static boolean isWebViewOverlapGlobalMenu() {
		return WEBVIEW_OVERLAP_GLOBALMENU;
	}

	public static void setWebViewOverlapGlobalMenu(
			boolean webViewOverlapGlobalMenu) {
		Consts.WEBVIEW_OVERLAP_GLOBALMENU = webViewOverlapGlobalMenu;
	}

    /**
     * Returns only the path suffix. The full INIT_LINK is rebuilt in onCreate from this value.
     */
    public static String getInitLink() {
		return SUFFIX_INIT_LINK;
	}

	/**
	 * Changes only the suffix. INIT_LINK keeps its old value until onCreate rebuilds it, so this
	 * must run before onCreate to take effect.
	 */
	public static void setInitLink(String initLink) {
		Consts.SUFFIX_INIT_LINK = initLink;
	}

	/**
	 * The getter and setter pairs for menus 00 to 05 follow the same rule as setInitLink: the full
	 * GLOBALMENU_nn_LINK fields see a new suffix only at the next onCreate.
	 */
	public static String getGlobalMenu00Link() {
		return SUFFIX_GLOBALMENU_00_LINK;
	}

	public static void setGlobalMenu00Link(String globalMenu00Link) {
		Consts.SUFFIX_GLOBALMENU_00_LINK = globalMenu00Link;
	}

	public static String getGlobalMenu01Link() {
		return SUFFIX_GLOBALMENU_01_LINK;
	}

	public static void setGlobalMenu01Link(String globalMenu01Link) {
		Consts.SUFFIX_GLOBALMENU_01_LINK = globalMenu01Link;
	}

	public static String getGlobalMenu02Link() {
		return SUFFIX_GLOBALMENU_02_LINK;
	}

	public static void setGlobalMenu02Link(String globalMenu02Link) {
		Consts.SUFFIX_GLOBALMENU_02_LINK = globalMenu02Link;
	}

	public static String getGlobalMenu03Link() {
		return SUFFIX_GLOBALMENU_03_LINK;
	}

	public static void setGlobalMenu03Link(String globalMenu03Link) {
		Consts.SUFFIX_GLOBALMENU_03_LINK = globalMenu03Link;
	}

	public static String getGlobalMenu04Link() {
		return SUFFIX_GLOBALMENU_04_LINK;
	}

	public static void setGlobalMenu04Link(String globalMenu04Link) {
		Consts.SUFFIX_GLOBALMENU_04_LINK = globalMenu04Link;
	}

    /**
     * The suffix for menu 05 defaults to empty, so its built link is just prefix plus host unless
     * a suffix is set.
     */
    public static String getGlobalMenu05Link() {
        return SUFFIX_GLOBALMENU_05_LINK;
    }

    public static void setGlobalMenu05Link(String globalMenu05Link) {
        Consts.SUFFIX_GLOBALMENU_05_LINK = globalMenu05Link;
    }

	/**
	 * （ヘルプボタン兼用）
	 * 
	 * @param number
	 */
	public static void setGlobalmenuButtonNum(int number) {
		// Stores the count without a range check. onCreate uses it as the array size, so 0 gives
		// an empty menu and a value above 6 makes the loop there throw
		// ArrayIndexOutOfBoundsException.
		GLOBALMENU_BUTTON_NUM = number;
	}

	public static int getGlobalmenuButtonNum() {
		return GLOBALMENU_BUTTON_NUM;
	}

	public static String getBillingApi() {
		return SUFFIX_BILLING_API;
	}

	public static String getCancelApi() {
		return SUFFIX_CANCEL_API;
	}

	/**
	 * Suffix setters for billing, cancel and log change only the suffix field; BILLING_API,
	 * CANCEL_API and LOG_API are rebuilt in onCreate.
	 */
	public static void setBillingApi(String billingApi) {
		Consts.SUFFIX_BILLING_API = billingApi;
	}

	public static void setCancelApi(String cancelApi) {
		Consts.SUFFIX_CANCEL_API = cancelApi;
	}

	public static String getLogApi() {
		return SUFFIX_LOG_API;
	}

	public static void setLogApi(String suffixLogApi) {
		Consts.SUFFIX_LOG_API = suffixLogApi;
	}

	/**
	 * Recovery and Facebook suffixes are stored as given, and an empty value leaves the built link
	 * as host only.
	 */
	public static void setRecoveryLink(String recoveryLink) {
		SUFFIX_RECOVERY_LINK = recoveryLink;
	}

	public static String getRecoveryLink() {
		return SUFFIX_RECOVERY_LINK;
	}

	public static void setFacebookLink(String facebookLink) {
		SUFFIX_FACEBOOK_LINK = facebookLink;
	}

	public static String getFacebookLink() {
		return SUFFIX_FACEBOOK_LINK;
	}

	/**
	 * setPlaySoundCryptMode(true) also clears this flag, so the order of setter calls decides the
	 * final state.
	 */
	public static void setPlayedMenuSoundMode(boolean isPlaySound) {
		PLAYED_MENU_SOUND = isPlaySound;
	}

	public static boolean isPlayedMenuSound() {
		return PLAYED_MENU_SOUND;
	}

	/**
	 * File names are stored and returned unchanged, with an empty string as the default.
	 */
	public static void setGameStartSoundFileName(String fileName) {
		Consts.GAME_START_SOUND_FILENAME = fileName;
	}

	public static String getGameStartSoundFileName() {
		return GAME_START_SOUND_FILENAME;
	}

	public static void setMenuSoundFileName(String fileName) {
		Consts.MENU_SOUND_FILENAME = fileName;
	}

	public static String getMenuSoundFileName() {
		return MENU_SOUND_FILENAME;
	}

	public static void setTitleSoundFileName(String fileName) {
		Consts.TITLE_SOUND_FILENAME = fileName;
	}

	public static String getTitleSoundFileName() {
		return TITLE_SOUND_FILENAME;
	}

	public static void setDownloadingSoundFileName(String fileName) {
		Consts.DOWNLOADING_SOUND_FILENAME = fileName;
	}

	public static String getDownloadingSoundFileName() {
		return DOWNLOADING_SOUND_FILENAME;
	}

	/**
	 * Stored as given; the getter uses the "get" prefix even though it returns a boolean.
	 */
	public static void setWebViewPermeation(boolean isPermeation) {
		WEBVIEW_PERMEATION = isPermeation;
	}

	public static boolean getWebViewPermeation() {
		return WEBVIEW_PERMEATION;
	}
	
	/**
	 * Turning plain sound on forces encrypted sound off. The nested call passes false, so
	 * setPlaySoundCryptMode skips its own branch and the two setters do not recurse. Passing false
	 * leaves the encrypted flag as it was.
	 */
	public static void setPlaySoundMode(boolean isPlaysound) {
		PLAY_SOUND = isPlaysound;
		
		// おさわり音暗号化のオンオフは共存できない
		if(isPlaysound) {
			setPlaySoundCryptMode(false);
		}
	}
	
    public static boolean isPlaySound() {
    	return PLAY_SOUND;
	}
    
    /**
     * The encrypted flag is written first. Enabling it then turns off both plain sound and menu
     * sound. Trace: setPlaySoundCryptMode(true) sets PLAY_SOUND_CRYPT to true, then
     * setPlaySoundMode(false) sets PLAY_SOUND to false without calling back, then
     * PLAYED_MENU_SOUND is set to false.
     */
    public static void setPlaySoundCryptMode(boolean isPlaysound) {
    	PLAY_SOUND_CRYPT = isPlaysound;
    	
    	if(isPlaysound) {
    		setPlaySoundMode(false);
    		setPlayedMenuSoundMode(false);
    	}
    }

    public static boolean isPlaySoundCrypt() {
    	return PLAY_SOUND_CRYPT;
	}

	/**
	 * Enables or disables the menu animation flag, which this class only stores.
	 */
	public static void useGlobalMenuAnimation(boolean isUse) {
		GLOBALMENU_ANIMATION = isUse;
	}

	public static boolean isUsedGlobalMenuAnimation() {
		return GLOBALMENU_ANIMATION;
	}

	/**
	 * グローバルメニュータップ時のボタンアニメーション
	 * 
	 * @param animation
	 */
	public static void setGlobalmenuButtonAnimation(boolean animation) {
		GLOBALMENU_BUTTON_ANIMATION = animation;
	}

	public static boolean isGlobalmenuButtonAnimation() {
		return GLOBALMENU_BUTTON_ANIMATION;
	}

	/**
	 * グローバルメニュータップ時のボタンアニメーションの倍率
	 * 
	 * @param value
	 */
	public static void setGlobalmenuButtonAnimScale(float value) {
		GLOBALMENU_BUTTON_ANIM_SCALE = value;
	}

	public static float getGlobalmenuButtonAnimScale() {
		return GLOBALMENU_BUTTON_ANIM_SCALE;
	}

	/**
	 * Icon size setters are public, so values written here are replaced the next time
	 * setGlobalMenuLImageSize runs.
	 */
	public static void setGlobalMenuIconHeight(float value) {
		GLOBALMENU_ICON_HEIGHT = value;
	}

	public static float getGlobalMenuIconHeight() {
		return GLOBALMENU_ICON_HEIGHT;
	}

	public static void setGlobalMenuIconWidth(float value) {
		GLOBALMENU_ICON_WIDTH = value;
	}

	public static float getGlobalMenuIconWidth() {
		return GLOBALMENU_ICON_WIDTH;
	}

	public void setGlobalMenuLinkAndPlaySound(GLOBALMENU_NUMBER managementId,
			String url, boolean isPlaySound) {

		// An empty array, which a button count of 0 produces, returns without doing anything.
		if (mGLOBALMenuModelArray.length < 1) {
			return;
		}

		for (GlobalMenuModel menu : mGLOBALMenuModelArray) {
			// Enum constants are compared by identity. If no model carries this id, for example
			// GLOBALMENU_05 when there are five buttons, no model is changed.
			if (menu.getManagementId() == managementId) {

				String link = "";
				if (url.startsWith("javascript:")) {
					link = url;
				} else if (url.equals(GLOBALMENU_RELOAD_WEBVIEW)) {
					link = url;
				} else {
					link = URL_PREFIX + URL_FQDN + url;
				}

				menu.setGlobalMenuLink(link);
				menu.setPlaySoundMode(isPlaySound);
			}
		}
	}

	/**
	 * Reads only the image bounds: with inJustDecodeBounds set, decodeResource fills outWidth and
	 * outHeight without allocating pixels. Height ends up as the last icon's height and width as
	 * the sum, so three 40x50 icons give height 50 and width 120. It uses getResources and
	 * mGLOBALMenuModelArray, so it needs the created Application instance and must run after
	 * onCreate.
	 */
	public void setGlobalMenuLImageSize() {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		float height = 0;
		float width = 0;

		for (int i = 0; i < mGLOBALMenuModelArray.length; i++) {
			BitmapFactory.decodeResource(getResources(),
					mGLOBALMenuModelArray[i].getImageId(), options);

			// Height is overwritten on each pass, so only the last icon's height remains, while
			// width adds up across all icons.
			height = options.outHeight;
			width += options.outWidth;
		}

		setGlobalMenuIconHeight(height);
		setGlobalMenuIconWidth(width);
	}

	/**
	 * Stored by reference; passing null clears the headers.
	 */
	public static void setExtraHeaders(Map<String, String> headers) {
		EXTRA_HEADERS = headers;
	}

	public static Map<String, String> getExtraHeaders() {
		return EXTRA_HEADERS;
	}

	public static void setAppVersionInfo(String appVersionInfo) {
		APP_VERSION_INFO = appVersionInfo;
	}

	public static String getAppVersionInfo() {
		return APP_VERSION_INFO;
	}

	/**
	 * 
	 * 同意ダイアログのバージョンを設定する。同意ダイアログを表示する際はこのバージョンが同意済みバージョンと異なる場合に表示される。
	 * 
	 * @param version
	 *            同意ダイアログのバージョン。
	 */
	public static void setAgreementDialogVersionForPush(int version) {
		AGREEMENT_DIALOG_VERSION_FOR_PUSH = version;
	}

	/**
	 * 
	 * 設定した同意ダイアログのバージョンを取得する。
	 * 
	 * @return 同意ダイアログのバージョン。
	 */
	public static int getAgreementDialogVersionForPush() {
		// Zero is treated as "never set", while negative and other non-zero values pass through.
		// Callers must call the setter with a non-zero value first or handle the
		// IllegalArgumentException.
		if (AGREEMENT_DIALOG_VERSION_FOR_PUSH == 0) {
			DLog.e(TAG,
					"Consts#getAgreementDialogVersionForPush() AgreementDialog version for Push has not been set.");
			throw new IllegalArgumentException();
		}
		return AGREEMENT_DIALOG_VERSION_FOR_PUSH;
	}

	public static void setAgreementDialogVersionForGooglePlay(int version) {
		AGREEMENT_DIALOG_VERSION_FOR_GOOGLEPLAY = version;
	}

	public static int getAgreementDialogVersionForGooglePlay() {
		// Same rule as the push version: 0 logs an error and throws IllegalArgumentException.
		if (AGREEMENT_DIALOG_VERSION_FOR_GOOGLEPLAY == 0) {
			DLog.e(TAG,
					"Consts#getAgreementDialogVersionForGooglePlay() AgreementDialog version for GooglePlay has not been set.");
			throw new IllegalArgumentException();
		}
		return AGREEMENT_DIALOG_VERSION_FOR_GOOGLEPLAY;
	}

	/**
	 * 
	 * 未成年ユーザー確認ダイアログのバージョンを設定する。未成年ユーザ確認ダイアログを表示する際はこのバージョンが同意済みバージョンと異なる場合に表示される。
	 * 
	 * @param version
	 *            未成年ユーザ確認ダイアログのバージョン。
	 */
	public static void setMinorsDialogVersion(int version) {
		MINORS_DIALOG_VERSION = version;
	}

	/**
	 * 
	 * 設定した未成年ユーザ確認ダイアログのバージョンを取得する。
	 * 
	 * @return 未成年ユーザ確認ダイアログのバージョン。
	 */
	public static int getMinorsDialogVersion() {
		// Same unset check as the agreement versions: 0 throws IllegalArgumentException after
		// logging.
		if (MINORS_DIALOG_VERSION == 0) {
			DLog.e(TAG,
					"Consts#getMinorsDialogVersion() MinorsDialog version has not been set.");
			throw new IllegalArgumentException();
		}
		return MINORS_DIALOG_VERSION;
	}

	/**
	 * Version name and code are stored as given, with an empty string as the default.
	 */
	public static void setAppVersionName(String appVersion) {
		APP_VERSION_NAME = appVersion;
	}

	public static String getAppVersionName() {
		return APP_VERSION_NAME;
	}

	public static void setAppVersionCode(String appVersion) {
		APP_VERSION_CODE = appVersion;
	}

	public static String getAppVersionCode() {
		return APP_VERSION_CODE;
	}

	public static void setHidingGlobalMenuAtAppLaunch(boolean isHide) {
		HIDE_GLOBALMENU_AT_APP_LAUNCH = isHide;
	}

	public static boolean hideGlobalMenuAtAppLaunch() {
		return HIDE_GLOBALMENU_AT_APP_LAUNCH;
	}

	/**
	 * Only logs the exception's string form through DLog, without passing the exception itself;
	 * nothing is persisted.
	 */
	public static void saveException(Exception e) {
		DLog.e(TAG, "Consts#saveException() exception : " + e);
	}

	/**
	 * Passes the exception object to DLog under the caller's tag and message.
	 */
	public static void saveException(String tag, String message, Exception e) {
		DLog.e(tag, message, e);
	}

	public static void setUseReloadHtml(boolean isUse) {
		USE_RELOAD_HTML = isUse;
	}

	public static boolean isUseReloadHtml() {
		return USE_RELOAD_HTML;
	}

	public static void setPlayingVideo(boolean isPlaying) {
		IS_PLAYING_VIDEO = isPlaying;
	}

	public static boolean isPlayingVideo() {
		return IS_PLAYING_VIDEO;
	}

    /**
     * Changes only the suffix. API_GET_URL and API_SET_URL are rebuilt from it in onCreate.
     */
    public static void setGetApiUrl(String apiUrl) {
        Consts.SUFFIX_GET_API = apiUrl;
    }

    public static String getGetApiUrl() {
        return SUFFIX_GET_API;
    }

    public static void setSetApiUrl(String apiUrl) {
        Consts.SUFFIX_SET_API = apiUrl;
    }

    public static String getSetApiUrl() {
        return SUFFIX_SET_API;
    }

	/**
	 * The key is stored and returned as given, with an empty string as the default.
	 */
	public static void setParamEncryptKey(String value) {
		PARAM_ENCRYPT_KEY = value;
	}

	public static String getParamEncryptKey() {
		return PARAM_ENCRYPT_KEY;
	}

	/**
	 * The array is kept by reference, so later changes to it by the caller are visible through the
	 * getter.
	 */
	public static void setTitleCallVoiceArray(String[] titleCallVoiceArray) {
		TITLE_CALL_VOICE_ARRAY = titleCallVoiceArray;
	}

	public static String[] getTitleCallVoiceArray() {
		return TITLE_CALL_VOICE_ARRAY;
	}

	public static void setMovieSkip(boolean isSkip) {
		IS_MOVIE_SKIP = isSkip;
	}

	public static boolean isMovieSkip() {
		return IS_MOVIE_SKIP;
	}

    /**
     * Default false; only this setter changes it.
     */
    public static void setResourceDownload(boolean isDownload) {
        IS_RESOURCE_DOWNLOAD = isDownload;
    }

    public static boolean isResourceDownload() {
        return IS_RESOURCE_DOWNLOAD;
    }

    /**
     * Runs once when the Application is created, in this order: start the tracker, rebuild every
     * full URL from the current suffixes and hosts, create the MessageSender, build the menu
     * models, move notification settings, and call super.onCreate last. Suffix and host setters
     * must run before this to appear in the built URLs.
     */
    @Override
    public void onCreate() {

        // XATログ送信のイニシャライズ
        CyTracker.initialize(getApplicationContext(), UserId.getAppId(this, AIdConst.getInstance()));

        // デバッグログ
        if (URL_FQDN == null) {
            // Only logs; the URLs below are still built and will contain the text "null" in place
            // of a host.
            DLog.e(TAG, "Consts#onCreate() URL_FQDN is null");
        }

        URL_PREFIX = "https://".concat("");

        // URL類の初期化
        INIT_LINK = URL_PREFIX + URL_FQDN + getInitLink();
        GLOBALMENU_00_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu00Link();
        if (getGlobalMenu01Link().startsWith("javascript:")) {
            GLOBALMENU_01_LINK = getGlobalMenu01Link();
        } else {
            GLOBALMENU_01_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu01Link();
        }
        if (getGlobalMenu02Link().startsWith("javascript:")) {
            GLOBALMENU_02_LINK = getGlobalMenu02Link();
        } else {
            GLOBALMENU_02_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu02Link();
        }
        // No javascript check is made for menu 03, so any suffix here is joined to prefix and
        // host.
        GLOBALMENU_03_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu03Link();
        if (getGlobalMenu04Link().startsWith("javascript:")) {
            GLOBALMENU_04_LINK = getGlobalMenu04Link();
        } else {
            GLOBALMENU_04_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu04Link();
        }
        if (getGlobalMenu05Link().startsWith("javascript:")) {
            GLOBALMENU_05_LINK = getGlobalMenu05Link();
        } else {
            GLOBALMENU_05_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu05Link();
        }
        BILLING_API = URL_PREFIX + URL_FQDN + getBillingApi();
        LOG_API = URL_PREFIX + URL_FQDN + getLogApi();
        CANCEL_API = URL_PREFIX + URL_FQDN + getCancelApi();
        // The push link is the host root with a trailing slash.
        PUSH_LINK = URL_PREFIX + URL_FQDN + "/";
        RECOVERY_LINK = URL_PREFIX + URL_FQDN + getRecoveryLink();
        FACEBOOK_LINK = URL_PREFIX + URL_FQDN + getFacebookLink();

        // The API URLs use API_URL_FQDN instead of URL_FQDN, so the two hosts are configured
        // separately.
        API_URL_PREFIX = "https://".concat("");
        API_GET_URL = API_URL_PREFIX + API_URL_FQDN + getGetApiUrl();
        API_SET_URL = API_URL_PREFIX + API_URL_FQDN + getSetApiUrl();

        // メッセージセンターをセット
        mMessageSender = new MessageSender();

        // グローバルメニューのモデルクラス
        GLOBALMENU_NUMBER[] globalmenuNumbers = GLOBALMENU_NUMBER.values();

        // A new array is created on each onCreate, sized from the current button count.
        mGLOBALMenuModelArray = new GlobalMenuModel[getGlobalmenuButtonNum()];

        // Declared outside the loop. All six enum constants have a case, so the default branch is
        // never reached for the current enum.
        String linkName = null;
        // Index i is used into the enum values and both resource arrays, each six long, so counts
        // above 6 throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < getGlobalmenuButtonNum(); i++) {

            mGLOBALMenuModelArray[i] = new GlobalMenuModel();

            switch (globalmenuNumbers[i]) {
                case GLOBALMENU_00:
                    linkName = GA_GLOBALMENU_00_LINK_LABEL;
                    break;
                case GLOBALMENU_01:
                    linkName = GA_GLOBALMENU_01_LINK_LABEL;
                    break;
                case GLOBALMENU_02:
                    linkName = GA_GLOBALMENU_02_LINK_LABEL;
                    break;
                case GLOBALMENU_03:
                    linkName = GA_GLOBALMENU_03_LINK_LABEL;
                    break;
                case GLOBALMENU_04:
                    linkName = GA_GLOBALMENU_04_LINK_LABEL;
                    break;
                case GLOBALMENU_05:
                    linkName = GA_GLOBALMENU_05_LINK_LABEL;
                    break;
                default:
                    break;
            }

            // Each model gets its enum id, view id, image and label from the same index i.
            mGLOBALMenuModelArray[i].setManagementId(globalmenuNumbers[i]);
            mGLOBALMenuModelArray[i].setResourceId(RESOURCE_ID_ARRAY[i]);
            mGLOBALMenuModelArray[i].setImageId(RESOURCE_IMAGE_ARRAY[i]);
            mGLOBALMenuModelArray[i].setGlobalMenuLinkLabel(linkName);
        }

		// Notification settings are moved over before super.onCreate, using this Application as
		// the context.
		NotificationUtilities.takeOverSettingsFromGcmToFcm(this);
        // The superclass onCreate is called last, after all static setup is done.
        super.onCreate();
    }

    /**
     * Empty by default; stored and returned as given.
     */
    private static String SECRET_KEY = "";
    public static String getSecretKeyForLsRound() {
        return SECRET_KEY;
    }

    public static void setSecretKeyForLsRound(String secretKey) {
        SECRET_KEY = secretKey;
    }

    /**
     * Returns the sender created in onCreate, or null if onCreate has not run yet.
     */
    public static MessageSender getMessageSender(){return mMessageSender;}

}
