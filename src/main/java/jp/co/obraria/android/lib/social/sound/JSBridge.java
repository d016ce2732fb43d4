/*
 * Connects page JavaScript in a WebView to native audio, resource downloads, settings and
 * store-rating prompts; each @JavascriptInterface method runs on the WebView's JavaScript thread
 * and answers the page by posting javascript: URLs to the UI thread through wrapLoadUrl. Music
 * goes through one MediaPlayerInner wrapper, with fades run on mFadeOutHandler and
 * mMediaPlayerHandler. Voice uses a second wrapper, and short effects use a SoundPool keyed by
 * file name. Encrypted tracks must first be decrypted into soundMap by
 * decryptEncryptedBGMSoundFiles before the start methods can find them. The sound-id methods
 * resolve ids through sound.json or voice.json in the external data directory. On/off flags and
 * other settings persist in the app_setting preferences, and the resource download manager answers
 * through onResult and onJsonData.
 */
package jp.co.obraria.android.lib.social.sound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.weltenia.commons.misc.WelteniaPackageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.CrashlyticsDLog;
import jp.co.obraria.android.lib.social.DownloadActivity;
import jp.co.obraria.android.lib.social.InAppReview;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.R;
import jp.co.obraria.android.lib.social.Utilities;
import jp.co.obraria.android.lib.social.download.ResourceDownloadJsonData;
import jp.co.obraria.android.lib.social.download.ResourceDownloadListener;
import jp.co.obraria.android.lib.social.download.ResourceDownloadManager;
import jp.co.obraria.android.lib.social.file.DialogManager;
import jp.co.obraria.android.lib.social.file.Utils;
import jp.co.obraria.app.android.lib.crypt.CYDecrypt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavascriptとAndroid間の音声周りの非暗号化JavaScriptインターフェイス
 */
public class JSBridge implements ResourceDownloadListener {
    //=============================================================
    // 定数・変数
    //=============================================================
    static final int FADE_TIME_MAX = 20000000;
    /**
     * Fade bounds are loop iteration counts, not times. Divided by FADE_SOUND_VOLUME_SET_TIMES
     * (10), they give a volume step every 1,000,000 iterations on fade-out and every 2,000,000 on
     * fade-in (FADE_TIME_MAX above), and each loop breaks after nine steps.
     */
    static final int FADE_OUT_TIME_MAX = 10000000;
    static final int FADE_SOUND_VOLUME_SET_TIMES = 10;
    /**
     * Volumes use MediaPlayer's 0.0 to 1.0 scale. VOLUME_DEF is both the size of one fade step and
     * the cap on faded-in music while an encrypted voice plays.
     */
    static final float VOLUME_MAX = 1.0f;
    static final float VOLUME_MIN = 0.0f;
    static final float VOLUME_DEF = 0.1f;

    /**
     * Values of msg.what for mFadeOutHandler, choosing what follows the fade-out; any value other
     * than 0, 1 or 3 takes the BGM_STOP_AND_INIT branch.
     */
    static final int BGM_STOP_ONLY = 0;
    static final int BGM_STOP_AND_NEXT_PLAY = 1;
    static final int BGM_STOP_AND_INIT = 2;
    static final int BGM_STOP_AND_NEXT_PLAY_ENCRYPT = 3;

    /**
     * soundSetting and voiceSetting treat only the exact string ON as on; any other non-empty
     * value switches the sound off.
     */
    public final static String SOUND_ON = "ON";
    public final static String SOUND_OFF = "OFF";

    /**
     * Stored under play_voice_setting_key by playVoiceSetting and copied into page localStorage by
     * setUserId, with server used for unknown input and for a missing setting.
     */
    public final static String PLAY_VOICE_TYPE_APPLI = "appli";
    public final static String PLAY_VOICE_TYPE_TUTORIAL = "tutorial";
    public final static String PLAY_VOICE_TYPE_SERVER = "server";

    /**
     * Name of an asset whose full text getAssetsFile reads and passes as the key argument each
     * time a sound file is decrypted.
     */
    public final static String ENCRYPT_KEY_FILE_NAME = "sgk.cyh";

    /**
     * Tracker event name and bundle keys for jsiRequestAppReview; a reviewType of StoreReview
     * opens the store page, and anything else shows the InAppReview prompt.
     */
    private final static String FIREBASE_EVENT_REVIEW = "request_appreview";
    private final static String FIREBASE_PARAM_REVIEW_TYPE = "reviewType";
    private final static String REVIEW_TYPE_IN_APP = "InAppReview";
    private final static String REVIEW_TYPE_STORE = "StoreReview";
    private final static String FIREBASE_PARAM_ERROR = "Error";
    private final static String FIREBASE_PARAM_REVIEW_SCENE = "reviewScene";

    private Context mContext = null;
    private WebView mWebview = null;
    /**
     * Set by pauseSoundFile and cleared by resumeSoundFile or stopSoundFile. While it is true,
     * playSoundFile and playEncryptSoundFile reject requests with error code 2.
     */
    public boolean isPaused = false;
    public boolean isVoicePaused = false;
    /**
     * The most recent music request. The fade-out handler, resumeSoundFile and the encrypted
     * completion listener rebuild or restart the player from these three fields, not from the
     * wrapper.
     */
    private Uri mPlaySoundFileUri = null;
    private String mPlaySoundFilename = null;
    private boolean mPlaySoundIsLoop = false;

    /**
     * Voice copies of the request fields above, kept apart so music and voice can play at the same
     * time.
     */
    private Uri mPlaySoundFileUriForVoice;
    private String mPlaySoundFilenameForVoice;
    private boolean mPlaySoundIsLoopForVoice;

    private SharedPreferences sPrefs;
    /**
     * Both handlers are bound to the main looper. Messages sent from the JavaScript thread, and
     * the fade loops they trigger, therefore run on the UI thread.
     */
    public Handler mFadeOutHandler;
    public Handler mMediaPlayerHandler;
    /**
     * Wrapper for the current music player. It is null until the first play request and goes back
     * to null when sound is off at play time or a player error reaches the handler.
     */
    private MediaPlayerInner mMediaPlayerInner;
    /**
     * Wrapper for the current voice player, changed only by the voice methods and resetVoice.
     */
    private MediaPlayerInner mMediaPlayerInnerForVoice;
    /**
     * Cached values of sound_setting_key and voice_setting_key in app_setting; both default to
     * true.
     */
    private boolean isSoundPlay = true;
    private boolean isVoicePlay = true;
    /**
     * Effect sounds: each file name maps to a SoundData holding its SoundPool sound id and every
     * stream id started from it. initSESoundFiles rebuilds the whole map.
     */
    private Map<String, SoundData> mSoundSEList;
    private SoundPool mSoundPool;
    private MainActivity mActivity;

    /**
     * Decrypted players by file name; null until decryptEncryptedBGMSoundFiles first runs. The
     * start methods read it without a null check, so decryption must come first.
     */
    private Map<String, MediaPlayer> soundMap = null;

    private String mUpdateLocalStoregeJavascript = null;
    /**
     * True while an encrypted voice is playing. It blocks a second encrypted voice and caps music
     * fade-in at VOLUME_DEF.
     */
    private boolean isPlayingVoice = false;

    /**
     * External package data directory with a trailing separator; sound.json and voice.json are
     * read from here.
     */
    private final String mExternalAppPath;

    /**
     * Device and OS summary appended to the tracker event sent when a decryption fails.
     */
    public static String mDebugInfo;

    /**
     * Accepted downloadResourceFiles arguments: all asks for the full latest data, diff checks the
     * existing data.
     */
    private final String DL_TYPE_FULL = "all";
    private final String DL_TYPE_DIFF = "diff";

    /**
     * Cache of the decrypted page uuid, or of the current app id after a mismatch; see
     * comparisonStoreUuid.
     */
    private String localStorageUuid = "";
    //=============================================================
    // コールバック・継承・実装
    //=============================================================

    public JSBridge(Context context, WebView webview) {
        super();
        // Fades the music out, then acts on msg.what. The null check and the fade read the field
        // when the message is handled, because the wrapper may have been replaced or cleared since
        // the message was sent.
        mFadeOutHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mMediaPlayerInner == null) {
                    return;
                }
                // A player that is not playing skips the fade, but the stop or switch below still
                // runs.
                if (mMediaPlayerInner.isPlaying()) {
                    // 音量を段階的に下げる
                    float volume = VOLUME_MAX;
                    // Trace: steps at i = 1,000,000, 2,000,000 and so on set the volume to 0.9,
                    // 0.8 and down to about 0.1 at i = 9,000,000, where cnt reaches 10 and the
                    // loop breaks. The counting occupies the main thread for the whole loop.
                    int cnt = 1;
                    for (int i = 0; i < FADE_OUT_TIME_MAX; i++) {
                        if (i == FADE_OUT_TIME_MAX / FADE_SOUND_VOLUME_SET_TIMES * cnt) {
                            cnt++;
                            volume -= VOLUME_DEF;
                            if (volume < VOLUME_MIN) {
                                volume = VOLUME_MIN;
                            }
                            mMediaPlayerInner.setVolume(volume, volume);
                            if (cnt == FADE_SOUND_VOLUME_SET_TIMES) {
                                break;
                            }
                        }
                    }
                }
                // Stop only. The wrapper and the saved request stay, so resumeSoundFile or a later
                // play of the same file can start it again.
                if (msg.what == BGM_STOP_ONLY) {
                    DLog.d(Consts.TAG, "JSBridge#handleMessage() mFadeOutHandler status = BGM_STOP_ONLY");
                    mMediaPlayerInner.stop();
                } else if (msg.what == BGM_STOP_AND_NEXT_PLAY) {
                    DLog.d(Consts.TAG, "JSBridge#handleMessage() mFadeOutHandler status = BGM_STOP_AND_NEXT_PLAY");
                    // Switches to the saved request. The same wrapper gets a new plain player on
                    // mPlaySoundFileUri, and onPrepared starts it at zero volume and triggers a
                    // fade-in.
                    mMediaPlayerInner.stop();
                    mMediaPlayerInner.createMediaPlayer(mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop);
                    mMediaPlayerInner.initialize();
                    mMediaPlayerInner.prepareAsync();
                } else if (msg.what == BGM_STOP_AND_NEXT_PLAY_ENCRYPT) {
                    DLog.d(Consts.TAG, "JSBridge#handleMessage() mFadeOutHandler status = BGM_STOP_AND_NEXT_PLAY_ENCRYPT");
                    // Encrypted switch. stop() hands the old track to stopEncryptedBGMSound, and
                    // the wrapper is then pointed at the player decrypted for the new name.
                    // initializeForEncrypt sets status PREPARED, which start() requires. No
                    // fade-in follows.
                    mMediaPlayerInner.stop();
                    mMediaPlayerInner.initializeForEncrypt(mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, soundMap.get(mPlaySoundFilename));
                    mMediaPlayerInner.start();
                } else {
                    // Reached for BGM_STOP_AND_INIT and any unknown code. The player is released
                    // and the saved request cleared, so nothing can resume it.
                    DLog.d(Consts.TAG, "JSBridge#handleMessage() mFadeOutHandler status = BGM_STOP_AND_INIT");
                    mMediaPlayerInner.stop();
                    mMediaPlayerInner.release();
                    mMediaPlayerInner = null;
                    mPlaySoundFilename = null;
                    mPlaySoundFileUri = null;
                    mPlaySoundIsLoop = false;
                }
            }
        };
        // Reacts to the wrapper's state after a prepare or a resume. It reads
        // mMediaPlayerInner.status when the message is handled, not msg.what.
        mMediaPlayerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mMediaPlayerInner != null) {
                    // PLAYING follows either onPrepared, which started the player at zero volume,
                    // or a resume; the fade-in raises the volume from there.
                    if (mMediaPlayerInner.status == MediaPlayerInner.PLAYING) {
                        // フェードイン処理
                        playSoundFadeIn(mMediaPlayerInner.isLoop());
                    } else if (mMediaPlayerInner.status == MediaPlayerInner.ERROR) {
                        // An ERROR status from the player's error listener drops the wrapper, so
                        // the next playSoundFile builds a new one.
                        mMediaPlayerInner.release();
                        mMediaPlayerInner = null;
                    }
                }
            }
        };
        mContext = context;
        // The cast means the context must be a MainActivity; any other Context fails here with
        // ClassCastException.
        mActivity = (MainActivity)mContext;
        mWebview = webview;
        isPaused = false;
        isVoicePaused = false;
        mPlaySoundFileUri = null;
        mPlaySoundFilename = null;
        mPlaySoundIsLoop = false;

        mExternalAppPath = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator;
        // Settings persist in the private app_setting file, which disableBackKey also writes.
        sPrefs = mContext.getSharedPreferences("app_setting", Activity.MODE_PRIVATE);

        // サウンドOn/Offの設定情報を読み込み
        getSoundSetting();
        // The voice flag is read directly here; getSoundSetting just above loads the sound flag.
        isVoicePlay = sPrefs.getBoolean("voice_setting_key", true);

        // The field is static, so every new instance overwrites the same summary.
        mDebugInfo = "Debug-infos:" +
                " OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")" +
                " OS API Level: " + Build.VERSION.SDK_INT +
                " Device: " + Build.DEVICE +
                " Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
    }

    //=============================================================
    // メソッド
    //=============================================================
    // ======ダウンロード関連のメソッド=======
    @JavascriptInterface
    public int existsSoundFile(String filename, String hashValue) {
        // Returns 0 when filename is null or no file exists. It returns 1 when the stored file's
        // hash from Utils.getSha1Hash equals hashValue, and -1 when the file exists but the hashes
        // differ or either hash is null.
        int status = 0;
        if (filename != null) {
            // ファイルストレージのファイルを取得する。
            final String soundFilePath = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator + filename;
            File targetFile = new File(soundFilePath);

            if (targetFile.exists()) {
                String targetFlieHashValue = Utils.getSha1Hash(soundFilePath);
                // The comparison ignores case, so the page may send the hash in either letter
                // case.
                if (targetFlieHashValue != null && hashValue != null && targetFlieHashValue.equalsIgnoreCase(hashValue)) {
                    status = 1;
                } else {
                    status = -1;
                }
            }
        }
        return status;
    }

    @JavascriptInterface
    public void downloadSoundFile(String jsonParam) {
        // Expects a JSON object with url, hash, redirect, error and message. A missing key throws
        // JSONException, which is only logged, so no dialog appears.
        final Context c = mContext;

        if (jsonParam != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonParam);

                // url, redirect and error arrive URL-encoded and are decoded as UTF-8; hash and
                // message are used as given.
                final String url = URLDecoder.decode(jsonObject.getString("url"), "utf-8");
                final String hash = jsonObject.getString("hash");
                final String redirectUrl = URLDecoder.decode(jsonObject.getString("redirect"), "utf-8");
                final String errorUrl = URLDecoder.decode(jsonObject.getString("error"), "utf-8");
                final String message = jsonObject.getString("message");

                // When both url and redirect are 0 there is nothing to download, and the call
                // returns without any callback.
                if (url.equals("0") && redirectUrl.equals("0")) {
                    return;
                }

                String strPattern = "^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$";
                // A URL that does not match the pattern only shows a toast; the download dialog
                // below still opens with it.
                if (!url.matches(strPattern)) {
                    Toast.makeText(c, "ZIPURLが不正のようです。", Toast.LENGTH_LONG).show();
                }

                ((Activity) c).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                            // DialogManager is created and started on the UI thread because it
                            // shows a dialog tied to the activity and the WebView.
                            DialogManager manager = new DialogManager(c, mWebview, message, url, redirectUrl, errorUrl, hash);
                            manager.startDownloadDialog();
                    }
                });

            } catch (JSONException e) {
                Consts.saveException(Consts.TAG, "JSBridge#downloadSoundFile() JSONException", e);
            } catch (UnsupportedEncodingException e) {
                Consts.saveException(Consts.TAG, "JSBridge#downloadSoundFile() UnsupportedEncodingException", e);
            }
        }
    }
    //=============================================================
    // ======サウンド関連のメソッド=======
    @JavascriptInterface
    public void soundSetting(String soundFlag) {
        DLog.d(Consts.TAG, "JSBridge#soundSetting()");

        // Null or empty input leaves the setting unchanged, and commit writes synchronously before
        // the method returns. The flag is read on the next play request; a player already running
        // keeps playing.
        if (null != soundFlag && !soundFlag.equals("")) {
            isSoundPlay = soundFlag.equals(SOUND_ON) ? true : false;
            sPrefs.edit().putBoolean("sound_setting_key", isSoundPlay).commit();
        }
    }

    @JavascriptInterface
    public void voiceSetting(String voiceFlag) {
        DLog.d(Consts.TAG, "JSBridge#voiceSetting() voiceFlag = " + voiceFlag);

        // Same rule as soundSetting, for the voice flag. playVoiceSoundFile and the encrypted play
        // methods read it on their next call.
        if (null != voiceFlag && !voiceFlag.equals("")) {
            isVoicePlay = voiceFlag.equals(SOUND_ON) ? true : false;
            sPrefs.edit().putBoolean("voice_setting_key", isVoicePlay).commit();
        }
    }

    @JavascriptInterface
    public void playVoiceSetting(String playType) {
        DLog.d(Consts.TAG, "JSBridge#playVoiceSetting() playType = " + playType);

        // Empty input is ignored. appli and tutorial are stored as given, and any other value,
        // such as abc, is stored as server.
        if (TextUtils.isEmpty(playType)) {
            return;
        }

        String localType = PLAY_VOICE_TYPE_APPLI;
        if (playType.equals(PLAY_VOICE_TYPE_APPLI)) {
            localType = PLAY_VOICE_TYPE_APPLI;
        } else if (playType.equals(PLAY_VOICE_TYPE_TUTORIAL)) {
            localType = PLAY_VOICE_TYPE_TUTORIAL;
        } else {
            localType = PLAY_VOICE_TYPE_SERVER;
        }
        sPrefs.edit().putString("play_voice_setting_key", localType).commit();
    }

    @JavascriptInterface
    public void setGlobalBGMVolume(String volumString) {
        // Parses a volume string such as 0.1 or 1.0. Values outside 0.0 to 1.0, such as 1.5, are
        // dropped, and so is every value while no music wrapper exists. The wrapper itself ignores
        // the value unless it is PLAYING or PREPARED.
        if (volumString == null) {
            DLog.d(Consts.TAG, "JSBridge#setGlobalBGMVolume() volume is null");
            return;
        }

        float volume = 0.0f;
        try {
            volume = Float.parseFloat(volumString);
        } catch (NumberFormatException ne) {
            Consts.saveException(Consts.TAG, "JSBridge#setGlobalBGMVolume() NumberFormatException", ne);
            return;
        }

        if (mMediaPlayerInner != null && VOLUME_MIN <= volume && volume <= VOLUME_MAX) {
            mMediaPlayerInner.setVolume(volume, volume);
        }
    }

    /**
     * Not exposed to JavaScript. The flag is set even when no player exists, so later play
     * requests get code 2 until resumeSoundFile runs.
     */
    public void pauseSoundFile() {
        DLog.d(Consts.TAG, "JSBridge#pauseSoundFile()");
        // 再生中に一時停止する。
        if (mMediaPlayerInner != null) {
            // MediaPlayerが有効ならロジックを実施
            mMediaPlayerInner.pause();
        }
        isPaused = true;
    }

    @JavascriptInterface
    public void stopSoundFile(String filename) {
        DLog.d(Consts.TAG, "JSBridge#stopSoundFile()");
        // filename is only checked for null, not compared with the current track, so any non-null
        // name stops whatever music is loaded.
        if (mMediaPlayerInner != null && filename != null) {
            // With sound on, the track fades out and can still be resumed. With sound off, the
            // player is released and the saved request cleared.
            if (isSoundPlay) {
                // フェードアウト処理
                stopSoundFadeOut(BGM_STOP_ONLY);
            } else {
                stopSoundFadeOut(BGM_STOP_AND_INIT);
            }
            if (isPaused) {
                // 一時停止中の場合は停止解除
                isPaused = false;
            }
        }
    }

    /**
     * Not exposed to JavaScript; does nothing unless pauseSoundFile has set isPaused.
     */
    public void resumeSoundFile() {
        DLog.d(Consts.TAG, "JSBridge#resumeSoundFile()");

        if (!isPaused) {
        } else {
            DLog.d(Consts.TAG, "JSBridge#resumeSoundFile() isPaused = " + isPaused);
            // 再開させる。
            isPaused = false;
            // If sound was switched off during the pause, the player is dropped instead of
            // resumed.
            if (!isSoundPlay) {
                if (mMediaPlayerInner != null) {
                    mMediaPlayerInner.release();
                    mMediaPlayerInner = null;
                    mPlaySoundFilename = null;
                    mPlaySoundFileUri = null;
                    mPlaySoundIsLoop = false;
                }
                return;
            }

            // pause() sets PAUSED whatever the player was doing, so any wrapper paused through
            // pauseSoundFile reaches this branch.
            if (mMediaPlayerInner != null && mMediaPlayerInner.status == MediaPlayerInner.PAUSED) {
                // メディアプレイヤーがポーズならリジュームする
                if (mPlaySoundFileUri != null && mPlaySoundFilename != null) {
                    // playSoundFile stores the requested name before rejecting with code 2. A
                    // different track asked for during the pause is therefore the one built here,
                    // while the same track resumes in place.
                    if (mMediaPlayerInner.getFilename() != null && mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                        mMediaPlayerInner.start();
                        // start() sets no volume, so sending the new status lets
                        // mMediaPlayerHandler run the fade-in.
                        mMediaPlayerHandler.sendEmptyMessage(mMediaPlayerInner.status);
                    } else {
                        mMediaPlayerInner.release();
                        mMediaPlayerInner = new MediaPlayerInner(mContext, mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop);
                        mMediaPlayerInner.prepareAsync();
                    }
                }
            } else if (mPlaySoundFilename != null) {
                // ポーズ状態のプレイヤーがなければプレイヤーを作り直して再生する
                DLog.d(Consts.TAG, "JSBridge#resumeSoundFile() mMediaPlayerInner = null");
                // With no paused wrapper, a fresh one is prepared; onPrepared starts it at zero
                // volume and the handler fades it in.
                mMediaPlayerInner = new MediaPlayerInner(mContext, mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop);
                mMediaPlayerInner.prepareAsync();
                isPaused = false;
            }
        }
    }

    @JavascriptInterface
    public void playSoundFile(String filename, String str_playSoundIsLoop) {
        DLog.d(Consts.TAG, "JSBridge#playSoundFile() filename = " + filename + ", status = " + str_playSoundIsLoop);
        // Only an empty name returns here. A null name falls through to the FileIsNotFound report
        // below, where escapeJsString writes the filename as the text null.
        if (filename != null && filename.length() < 1) {
            // 空文字ならば、処理を抜ける
            return;
        }

        // With sound off, error code 3 is reported only when a player existed to release;
        // otherwise the call returns without a callback.
        if (!isSoundPlay) {
            if (mMediaPlayerInner != null) {
                mMediaPlayerInner.release();
                mMediaPlayerInner = null;
                mPlaySoundFilename = null;
                mPlaySoundFileUri = null;
                mPlaySoundIsLoop = false;
                DLog.d(Consts.TAG, "JSBridge#playSoundFile() javascript:initError({'code':'3'})");
                wrapLoadUrl("javascript:initError({'code':'3','message':'Sound is set to OFF'})");
            }
            return;
        }
        // ローカル変数にセット
        mPlaySoundIsLoop = false;
        // Only the exact string loop turns looping on; anything else, including null, plays once.
        if (str_playSoundIsLoop != null && str_playSoundIsLoop.equals("loop")) {
            mPlaySoundIsLoop = true;
        }

        // The request is stored before the pause check, so a request rejected with code 2 is still
        // the one resumeSoundFile later plays.
        mPlaySoundFilename = filename;
        if (mPlaySoundFilename != null) {
            mPlaySoundFileUri = Uri.parse(getFilePath(filename));
        }

        if (!isPaused) {

        } else {
            DLog.d(Consts.TAG, "JSBridge#playSoundFile() javascript:initError({'code':'2'})");
            wrapLoadUrl("javascript:initError({'code':'2','message':'Now Pauseing'})");
            return;
        }

        if (mPlaySoundFilename != null) {
            final String soundFilePath = getFilePath(mPlaySoundFilename);
            File targetFile = new File(soundFilePath);

            // Example first call for bgm01.mp3: a new wrapper is built with status INITIALIZED,
            // and the middle branch below calls prepareAsync. onPrepared then starts playback at
            // zero volume before the handler fades it in.
            if (targetFile.exists()) {
                DLog.d(Consts.TAG, "JSBridge#playSoundFile() targetFile.exists() = ture");
                // サウンドファイルが存在する場合。

                if (mMediaPlayerInner == null || mMediaPlayerInner.getFilename() == null) {
                    // A wrapper with a null file name has been released (release() clears the
                    // name), so it is replaced rather than reused. While the app is inactive, the
                    // wrapper is built but not prepared.
                    mMediaPlayerInner = new MediaPlayerInner(mContext, mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop);
                }

                // アプリが非アクティブなら再生しない
                if(Consts.isAppNotActive) {
                    DLog.d(Consts.TAG, "JSBridge#playSoundFile() App is not active");
                    return;
                }

                // A different name fades out, and the handler then refills the wrapper from the
                // stored request. The same name, not playing, calls prepareAsync. The same name
                // already playing does nothing.
                if (mPlaySoundFilename != null && mMediaPlayerInner.getFilename() != null && !mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                    // 前回指定ファイル名と今回指定ファイル名が違うならばフェードアウト。
                    // フェードアウト処理
                    stopSoundFadeOut(BGM_STOP_AND_NEXT_PLAY);
                } else if (!mMediaPlayerInner.isPlaying() && mMediaPlayerInner.getFilename() != null && mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                    // 再生中ではない＆オブジェクトがある→Seek(Pause)からの再開
                    try {
                        // prepareAsync acts only from INITIALIZED or STOPED. A second call while
                        // the first is still preparing finds status PREPARE and returns false
                        // without effect.
                        mMediaPlayerInner.prepareAsync();
                    } catch (IllegalStateException ie) {
                        Consts.saveException(Consts.TAG, "JSBridge#playSoundFile() IllegalStateException", ie);
                        mMediaPlayerInner.stop();
                        mMediaPlayerInner.prepareAsync();
                    }
                } else if (mMediaPlayerInner.isPlaying() && mMediaPlayerInner.getFilename() != null && mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                    // 再生中＆ファイル名が同じ→リターン
                }
            } else {
                // A missing file fades out and stops the current music, then reports code 1 with
                // the escaped name.
                if (mMediaPlayerInner != null) {
                    // フェードアウト処理
                    stopSoundFadeOut(BGM_STOP_ONLY);
                }
                DLog.d(Consts.TAG, "JSBridge#playSoundFile() javascript:initError({'code':'1'})");
                wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound','filename':'" + escapeJsString(filename) + "'})");
            }
        } else {
            if (mMediaPlayerInner != null) {
                // フェードアウト処理
                stopSoundFadeOut(BGM_STOP_ONLY);
            }
            DLog.d(Consts.TAG, "JSBridge#playSoundFile() javascript:initError({'code':'1'})");
            wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound','filename':'" + escapeJsString(filename) + "'})");
        }
    }

    /**
     * Runs on the main looper from mMediaPlayerHandler and is skipped while paused. Trace: the
     * volume rises by 0.1 at i = 2,000,000, 4,000,000 and so on, reaching about 0.9 at i =
     * 18,000,000, when cnt hits 10 and the loop ends.
     */
    private void playSoundFadeIn(boolean isLoop) {
        float volume = VOLUME_MIN;
        if (!isPaused) {
            int cnt = 1;
            for (int i = 0; i < FADE_TIME_MAX; i++) {
                if (i == FADE_TIME_MAX / FADE_SOUND_VOLUME_SET_TIMES * cnt) {
                    cnt++;
                    volume += VOLUME_DEF;
                    // While an encrypted voice plays, every step is held at VOLUME_DEF, matching
                    // the 0.1 set by startEncryptedVoiceFromSoundId.
                    if(isPlayingVoice){
                        volume = volume > VOLUME_DEF ? VOLUME_DEF : volume;
                    }else {
                        volume = volume > VOLUME_MAX ? VOLUME_MAX : volume;
                    }

                    mMediaPlayerInner.setVolume(volume, volume);
                    if (cnt == FADE_SOUND_VOLUME_SET_TIMES) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Queues the fade-out instead of running it, so the stop or switch happens later on the main
     * thread, after the caller has returned.
     */
    private void stopSoundFadeOut(int status){
        // メッセージにフェードアウト停止かBGM停止を指定
        Message msg = new Message();
        msg.what = status;
        // フェードアウトが完了したらhandleMessageで
        // 別のサウンド再生か停止とする。
        mFadeOutHandler.sendMessage(msg);
    }

    // =======サウンド再生関連のメソッド=======
    @JavascriptInterface
    public String getFilePath(String fileName) {

        // The name is joined to the external package data directory as given. A null name or
        // context gives null. The method is exposed to JavaScript as well as used internally.
        if (fileName != null && mContext != null) {
            return FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator + fileName;
        } else {
            return null;
        }
    }

    /**
     * メインサウンドのリソースを開放します。
     *
     */
    @JavascriptInterface
    public void releaseSoundFiles() {

        DLog.d(Consts.TAG, "JSBridge#releaseSoundFiles()");

        // リソース開放
        if (mMediaPlayerInner != null) {
            // The wrapper is released but the field keeps it. Its cleared file name makes
            // playSoundFile build a new wrapper next time.
            mMediaPlayerInner.release();
        }
    }

    @JavascriptInterface
    public void releaseSESoundFiles() {
        // Releasing the pool frees every loaded effect. playSESoundFile then reports code 3 until
        // initSESoundFiles runs again. System.gc is only a request to the runtime.
        if (mSoundSEList != null) {
            mSoundSEList.clear();
        }
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        System.gc();
    }

    @JavascriptInterface
    public void initSESoundFiles(String[] fileArray) {
        // Logs the names, then always discards the previous pool and map before building new ones,
        // so each call replaces the whole effect set.
        if (fileArray != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for(String fileName : fileArray){
                builder.append("'").append(fileName).append("', ");
            }
            builder.append("]");
            DLog.d(Consts.TAG, "JSBridge#initSESoundFiles() fileArray=" + builder.toString());
        } else {
            DLog.d(Consts.TAG, "JSBridge#initSESoundFiles() fileArray = null");
        }

        // 既存プールのリソース解放処理。
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        if (mSoundSEList != null) {
            mSoundSEList.clear();
            mSoundSEList = null;
        }

        if (fileArray != null) {
            // SE用にSoundPoolを作成（の準備）
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
            // SoundPool loads asynchronously, so an effect played right after this call may not
            // sound yet.
            mSoundPool = new SoundPool.Builder().setAudioAttributes(attributes).build();

            mSoundSEList = new HashMap<String, SoundData>();
            // SoundPoolにロードするサウンドの分だけループ
            boolean isSuccess = false;
            for (String fileName : fileArray) {
                String path = getFilePath(fileName);
                int soundId = mSoundPool.load(path, 1);
                SoundData sound = new SoundData(soundId);
                // A duplicate name overwrites its map entry; the earlier sound id stays loaded in
                // the pool but can no longer be reached by name.
                mSoundSEList.put(fileName, sound);
                // Set for every entry whatever id load returned. Failure is therefore reported
                // only for an empty array, such as one from initSEFromSoundId when no id matched.
                isSuccess = true;
            }

            // JavascriptをWebViewで実行する
            if (isSuccess) {
                wrapLoadUrl("javascript:initSESuccess()");
            } else {
                // 処理を抜ける
                wrapLoadUrl("javascript:initSEError({'code':'1','message':'SESound','status':'filesNoFound'})");
            }
        } else {
            // 処理を抜ける
            wrapLoadUrl("javascript:initSEError({'code':'2','message':'SESound','status':'initfilepathNoFound'})");
        }
    }

    @JavascriptInterface
    public void playSESoundFile(String filename, String str_playSoundIsLoop) {
        DLog.d(Consts.TAG, "JSBridge#playSESoundFile() filename = " + filename + ", status = " + str_playSoundIsLoop);

        // アプリが非アクティブなら再生しない
        if(Consts.isAppNotActive) {
            DLog.d(Consts.TAG, "JSBridge#playSESoundFile() App is not active");
            return;
        }

        // SoundPool's loop argument: -1 repeats until stopped and 0 plays once. Only the exact
        // string loop selects -1.
        int loopCount = 0;
        if (str_playSoundIsLoop != null && str_playSoundIsLoop.equals("loop")) {
            // ループ再生するように設定変更。
            loopCount = -1;
        }
        if (mSoundSEList != null && filename != null && mSoundPool != null) {
            if (mSoundSEList.containsKey(filename)) {
                // Plays at full volume, priority 1 and normal rate. An unknown name is ignored
                // without a callback.
                int streamId = mSoundPool.play(mSoundSEList.get(filename).getSoundID(), VOLUME_MAX, VOLUME_MAX, 1, loopCount, 1);
                // Each stream id is kept so that pause, resume, stop and loop changes reach every
                // copy started. The list only grows here; stopSESoundFile removes one id per call.
                mSoundSEList.get(filename).addStreamID(streamId);
            }
        } else {
            // 音声が初期化されていないなら初期化しろ。
            // 処理を抜ける
            wrapLoadUrl("javascript:initSEError({'code':'3','message':'SESound','status':'SESoundNeedInit'})");
        }
    }

    @JavascriptInterface
    public void pauseSESoundFile(String filename) {
        // Pauses every stream recorded for the file, in start order; unknown names and a missing
        // pool are ignored.
        if (filename != null && mSoundPool != null && mSoundSEList != null) {
            if (mSoundSEList.containsKey(filename)) {
                // 複数再生されていることを考慮する
                ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
                if (streamIDs != null) {
                    for (Integer streamid : streamIDs) {
                        mSoundPool.pause(streamid);
                    }
                }
            }
        }
    }

    /**
     * Not exposed to JavaScript. autoPause pauses every active stream in the pool, and
     * resumeAllSESoundFile undoes it with autoResume.
     */
    public void pauseAllSEFile() {
        if (mSoundPool != null) {
            mSoundPool.autoPause();
        }
    }

    @JavascriptInterface
    public void resumeSESoundFile(String filename) {
        if (filename != null && mSoundPool != null && mSoundSEList != null) {
            if (mSoundSEList.containsKey(filename)) {
                // 複数再生されていることを考慮する
                ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
                // No null check is needed on the list, because SoundData creates it in its
                // constructor.
                for (Integer streamid : streamIDs) {
                    mSoundPool.resume(streamid);
                }
            }
        }
    }

    @JavascriptInterface
    public void resumeAllSESoundFile() {
        DLog.d(Consts.TAG, "JSBridge#resumeAllSESoundFile()");
        if (mSoundPool != null) {
            mSoundPool.autoResume();
        }
    }

    @JavascriptInterface
    public void stopSESoundFile(String filename) {

        DLog.d(Consts.TAG, "JSBridge#stopSESoundFile() filename = " + filename);

        // A known name stops only its oldest recorded stream. An unknown non-null name, or null,
        // stops every recorded stream of every file. Only the first case removes an id, so
        // repeated calls for one name stop its copies in start order.
        if (filename != null) {
            if (mSoundSEList != null && mSoundPool != null) {
                // 指定ファイル停止を行う。
                if (mSoundSEList.containsKey(filename)) {
                    // 複数再生されていることを考慮する

                    ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
                    if (streamIDs != null && streamIDs.size() > 0) {
                        // With an int literal, remove(0) uses the index overload and deletes the
                        // first element, not a matching Integer value.
                        mSoundPool.stop(streamIDs.get(0));
                        mSoundSEList.get(filename).getStreamIDs().remove(0);
                    }
                } else {
                    // 指定ファイルがなければ全て停止を行う。
                    for(Map.Entry<String, SoundData> entry : mSoundSEList.entrySet()) {
                        ArrayList<Integer> streamIDs = entry.getValue().getStreamIDs();
                        if (streamIDs != null) {
                            for (Integer streamid : streamIDs) {
                                mSoundPool.stop(streamid);
                            }
                        }
                    }
                }
            }
        } else {
            // 全て停止を行う。
            if (mSoundSEList != null && mSoundPool != null) {
                for(Map.Entry<String, SoundData> entry : mSoundSEList.entrySet()) {
                    if(entry != null) {
                        // 複数再生されていることを考慮する
                        ArrayList<Integer> streamIDs = entry.getValue().getStreamIDs();
                        if (streamIDs != null) {
                            for (Integer streamid : streamIDs) {
                                mSoundPool.stop(streamid);
                            }
                        }
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public void setSESoundLoop(String filename, String str_playSoundIsLoop) {
        // The string loop sets every recorded stream of the file to repeat (-1); any other value
        // sets 0, so the streams stop repeating.
        int loopCount = 0;
        if (str_playSoundIsLoop != null && str_playSoundIsLoop.equals("loop")) {
            // ループ再生するように設定変更。
            loopCount = -1;
        }

        if (mSoundSEList != null && mSoundPool != null && filename != null && mSoundSEList.containsKey(filename)) {
            // 指定ファイルのループ設定を切り替える
            // 複数再生されていることを考慮する

            ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
            if (streamIDs != null) {
                for (Integer streamid : streamIDs) {
                    mSoundPool.setLoop(streamid, loopCount);
                }
            }
        }
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '.' || ch == '_' || ch == '-' || ch == '/') {
                sb.append(ch);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    /**
     * Every page callback goes through here. When Consts.isUseBillingV2() is true it returns at
     * once, so initError, initSuccess and the other callbacks are not delivered. Otherwise loadUrl
     * is posted to the UI thread, as WebView requires, because callers usually run on the
     * JavaScript thread.
     */
    private void wrapLoadUrl(final String url) {
        if (Consts.isUseBillingV2()) {
            return;
        }
        Context context = mContext;

        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (url != null && mWebview != null) {
                        mWebview.loadUrl(url);
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void openInitLink() {
        // Loads Consts.INIT_LINK into the WebView on the UI thread; nothing happens when no
        // activity is set.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWebview != null) {
                        mWebview.loadUrl(Consts.INIT_LINK);
                    }
                }
            });
        }
    }

    /**
     * Not exposed to JavaScript. Like releaseSoundFiles, it keeps the wrapper object, whose
     * cleared file name marks it for replacement.
     */
    public void mediaPlayerRelease() {
        if(mMediaPlayerInner != null) {
            mMediaPlayerInner.release();
        }
    }

    /**
     * Reloads the flag from preferences into isSoundPlay and returns it; the default is true.
     */
    public boolean getSoundSetting() {
        return isSoundPlay = sPrefs.getBoolean("sound_setting_key", true);
    }

    /**
     * Decrypts each named file into a new soundMap and answers initSuccess only when all succeed.
     * The first failure ends the loop: code 1 for a missing file, 2 when decryption throws (also
     * sent as a tracker event with mDebugInfo), and 99 for any other exception. Entries decrypted
     * before the failure stay in the map. Null input gives code 10 and keeps the old map.
     */
    @JavascriptInterface
    public void decryptEncryptedBGMSoundFiles(String[] fileArray) {
        if (fileArray == null) {
            wrapLoadUrl("javascript:initError({'code':'10','message':'PrameterIsEmpty'})");
            return;
        }
        // Earlier decrypted players are released first, except those still held by the music or
        // voice wrapper, so each call replaces the whole set. A player a wrapper still holds stays
        // alive but is dropped from the map.
        if (soundMap != null) {
            // 既存のリソースを解放する。
            releaseEncryptedBGMSoundFiles();
        }
        soundMap = new HashMap<String, MediaPlayer>();

        for (int i = 0; i < fileArray.length; i++) {
            try {
                StringBuilder filenameBuilder = new StringBuilder();
                filenameBuilder.append(FileUtil.getExternalStoragePackageDataDir(mContext, true)).append(File.separator).append(fileArray[i]);
                File file = new File(filenameBuilder.toString());
                CYDecrypt cyd = new CYDecrypt();
                if (file.exists()) {
                    MediaPlayer mediaPlayer = null;

                    try {
                        // The key text is read again from assets for every file.
                        mediaPlayer = cyd.CYLoadMediaPlayFromEncryptedWithKey(filenameBuilder.toString(), getAssetsFile(mActivity, ENCRYPT_KEY_FILE_NAME));
                        // 変数に突っ込む。
                        soundMap.put(fileArray[i], mediaPlayer);
                    } catch (Exception e){
                        Consts.saveException(Consts.TAG, "JSBridge#decryptEncryptedBGMSoundFiles() Exception", e);
                        TrackerWrapper.sendEvent("音声処理", "prepare_sound", e.getMessage() + mDebugInfo, 1L);
                        wrapLoadUrl("javascript:initError({'code':'2','message':'DecodeIsFailed','fileName':'" + escapeJsString(fileArray[i]) + "'})");
                        return;
                    }

                } else {
                    wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound','fileName':'" + escapeJsString(fileArray[i]) + "'})");
                    return;
                }
            } catch (Exception e) {
                Consts.saveException(Consts.TAG, "JSBridge#decryptEncryptedBGMSoundFiles() Exception2", e);
                wrapLoadUrl("javascript:initError({'code':'99','message':'AnotherException','fileName':'" + escapeJsString(fileArray[i]) + "'})");
                return;
            }
        }
        // 正常終了する。
        wrapLoadUrl("javascript:initSuccess()");
    }

    /**
     * This one-argument form goes through the music path, startEncryptedBGMSound, without looping.
     * The private two-argument overload further down is the one that uses the voice player.
     */
    @JavascriptInterface
    public void startEncryptedVoiceSound(String filename) {
        startEncryptedBGMSound(filename, "");
        return;
    }

    /**
     * Needs a prior decryptEncryptedBGMSoundFiles, because soundMap is read without a null check.
     * A name missing from the map reports code 12, and a null entry reports code 11.
     */
    @JavascriptInterface
    public void startEncryptedBGMSound(String filename, String str_loop) {

        if (filename == null) {
            wrapLoadUrl("javascript:initError({'code':'10','message':'PrameterIsEmpty'})");
            return;
        }

        if (soundMap.containsKey(filename)) {
            MediaPlayer mp = soundMap.get(filename);
            if (mp != null) {
                playEncryptSoundFile(mp, filename, str_loop);
            } else {
                wrapLoadUrl("javascript:initError({'code':'11','message':'MediaPlayerIsNull'})");
            }
        } else {
            wrapLoadUrl("javascript:initError({'code':'12','message':'InvalidPrameter'})");
        }
    }

    /**
     * Makes the same decisions as playSoundFile, but the wrapper takes a ready decrypted player
     * instead of preparing one. No fade-in message is sent. Either sound or voice switched off
     * blocks playback.
     */
    private void playEncryptSoundFile(MediaPlayer mp, String filename, String str_playSoundIsLoop) {
        DLog.d(Consts.TAG, "JSBridge#playEncryptSoundFile() filename = " + filename + ", status = " + str_playSoundIsLoop);

        if (mp == null) {
            return;
        }

        if (filename != null && filename.length() < 1) {
            // 空文字ならば、処理を抜ける
            return;
        }
        // startEncryptedVoiceSound()もここを通るため、ボイス設定も見る
        if (!isSoundPlay || !isVoicePlay) {
            if (mMediaPlayerInner != null) {
                mMediaPlayerInner.release();
                mMediaPlayerInner = null;
                mPlaySoundFilename = null;
                mPlaySoundFileUri = null;
                mPlaySoundIsLoop = false;
                DLog.d(Consts.TAG, "JSBridge#playEncryptSoundFile() javascript:initError({'code':'3'})");
                wrapLoadUrl("javascript:initError({'code':'3','message':'Sound is set to OFF'})");
            }
            return;
        }

        // ローカル変数にセット
        mPlaySoundIsLoop = false;
        if (str_playSoundIsLoop != null && str_playSoundIsLoop.equals("loop")) {
            mPlaySoundIsLoop = true;
        }

        // Stored before the pause check, as in playSoundFile.
        mPlaySoundFilename = filename;
        if (mPlaySoundFilename != null) {
            mPlaySoundFileUri = Uri.parse(getFilePath(filename));
        }

        if (!isPaused) {

        } else {
            DLog.d(Consts.TAG, "JSBridge#playEncryptSoundFile() javascript:initError({'code':'2'})");
            wrapLoadUrl("javascript:initError({'code':'2','message':'Now Pauseing'})");
            return;
        }

        if (mPlaySoundFilename != null) {
            final String soundFilePath = getFilePath(mPlaySoundFilename);
            File targetFile = new File(soundFilePath);

            // The encrypted file must still exist on disk even though its decrypted player is
            // already in memory.
            if (targetFile.exists()) {
                DLog.d(Consts.TAG, "JSBridge#playEncryptSoundFile() targetFile.exists() = ture");
                // サウンドファイルが存在する場合。

                if (mMediaPlayerInner == null || mMediaPlayerInner.getFilename() == null) {
                    // Built around mp; initializeForEncrypt sets status PREPARED, so the same-name
                    // branch below can start it directly.
                    mMediaPlayerInner = new MediaPlayerInner(mContext, mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, mp);
                }

                // A different name fades out first; mFadeOutHandler then switches the wrapper to
                // the player soundMap holds for the new name.
                if (mPlaySoundFilename != null && mMediaPlayerInner.getFilename() != null && !mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                    // 前回指定ファイル名と今回指定ファイル名が違うならばフェードアウト。
                    // フェードアウト処理
                    stopSoundFadeOut(BGM_STOP_AND_NEXT_PLAY_ENCRYPT);
                } else if (!mMediaPlayerInner.isPlaying() && mMediaPlayerInner.getFilename() != null && mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                    // 再生中ではない＆オブジェクトがある→Seek(Pause)からの再開
                    mMediaPlayerInner.initializeForEncrypt(mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, soundMap.get(mPlaySoundFilename));
                    // initializeForEncrypt just above runs before start() because an earlier stop
                    // leaves status STOPED, which start() refuses; re-wrapping sets PREPARED
                    // again.
                    mMediaPlayerInner.start();
                } else if (mMediaPlayerInner.isPlaying() && mMediaPlayerInner.getFilename() != null && mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                    // 再生中＆ファイル名が同じ→リターン
                }
            } else {
                if (mMediaPlayerInner != null) {
                    // フェードアウト処理
                    stopSoundFadeOut(BGM_STOP_ONLY);
                }
                DLog.d(Consts.TAG, "JSBridge#playEncryptSoundFile() javascript:initError({'code':'1'})");
                wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound','filename':'" + escapeJsString(filename) + "'})");
            }
        } else {
            if (mMediaPlayerInner != null) {
                // フェードアウト処理
                stopSoundFadeOut(BGM_STOP_ONLY);
            }
            DLog.d(Consts.TAG, "JSBridge#playEncryptSoundFile() javascript:initError({'code':'1'})");
            wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound','filename':'" + escapeJsString(filename) + "'})");
        }

    }

    /**
     * Called from MediaPlayerInner.stop for encrypted players. A stopped MediaPlayer cannot start
     * again without being prepared, so the stopped player is released and the file is decrypted
     * again into soundMap. The music wrapper is then pointed at the fresh player, and stop() marks
     * the wrapper STOPED. soundMap and mMediaPlayerInner must both be set.
     */
    private void stopEncryptedBGMSound(String filename) {
        if (filename == null) {
            wrapLoadUrl("javascript:initError({'code':'10','message':'PrameterIsEmpty'})");
            return;
        }

        if (soundMap.containsKey(filename)) {
            MediaPlayer mp = soundMap.get(filename);
            mp.stop();
            mp.release();
            soundMap.remove(filename);
            loadEncryptedBGMSoundFile(filename);
            mMediaPlayerInner.initializeForEncrypt(mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, soundMap.get(filename));
        }
    }

    /**
     * soundMap must be non-null. Players held by either wrapper are skipped so current playback
     * goes on, but the map is still cleared, so those players can no longer be found by name.
     */
    private void releaseEncryptedBGMSoundFiles() {
        for (MediaPlayer mp : soundMap.values()) {
            // BGM・ボイスのプレイヤーが使っているものは解放しない
            if (mp != null && (mMediaPlayerInner == null || mMediaPlayerInner.mediaPlayer != mp)
                    && (mMediaPlayerInnerForVoice == null || mMediaPlayerInnerForVoice.mediaPlayer != mp)) {
                mp.release();
            }
        }
        soundMap.clear();
        System.gc();
    }

    /**
     * Decrypts one file into soundMap. A missing file or a failed decryption leaves no entry and
     * sends no page callback; only a null name reports code 10.
     */
    private void loadEncryptedBGMSoundFile(String fileName) {
        if (fileName == null) {
            wrapLoadUrl("javascript:initError({'code':'10','message':'PrameterIsEmpty'})");
            return;
        }

        StringBuilder filenameBuilder = new StringBuilder();
        filenameBuilder.append(FileUtil.getExternalStoragePackageDataDir(mContext, true)).append(File.separator).append(fileName);
        File file = new File(filenameBuilder.toString());
        CYDecrypt cyd = new CYDecrypt();
        if (file.exists()) {
            MediaPlayer mediaPlayer = null;

            try {
                mediaPlayer = cyd.CYLoadMediaPlayFromEncryptedWithKey(filenameBuilder.toString(), getAssetsFile(mActivity, ENCRYPT_KEY_FILE_NAME));
                // 変数に突っ込む。
                soundMap.put(fileName, mediaPlayer);
            } catch (Exception e){
                Consts.saveException(Consts.TAG, "JSBridge#releaseEncryptedBGMSoundFiles() Exception", e);
            }
        }
    }

    /**
     * Reads an asset as text in the default charset, appending a newline after every line.
     * Exceptions are logged, and the text read so far is returned.
     */
    private static String getAssetsFile(Context context, String fileName) {
        String result = "";
        BufferedReader bufferReader = null;
        InputStream is = null;
        try {
            is = context.getAssets().open(fileName);
            bufferReader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = bufferReader.readLine()) != null) {
                result = result + line + "\n";
            }
        } catch (Exception e) {
            Consts.saveException(Consts.TAG, "JSBridge#getAssetsFile() Exception", e);
        } finally {
            try {
                if (is != null)  { is.close(); }
                if (bufferReader != null) { bufferReader.close(); }
            } catch (Exception e) {
                Consts.saveException(Consts.TAG, "JSBridge#getAssetsFile() Exception", e);
            }
        }
        return result;
    }

    //=============================================================
    // ===== サウンドID指定のJSインターフェース
    //=============================================================
    @JavascriptInterface
    public void startBGMFromSoundId(String soundId) {

        //const
        final String KEY_FILE_NAME = "file_name";
        final String KEY_LOOP_COUNT = "loop_count";

        // Resolves the id through sound.json. A loop_count of -1 becomes loop, and any other count
        // plays once; for example, loop_count 3 still plays a single time. An unknown id only logs
        // an error.
        HashMap<String, String> pararms = getPlaySoundInfoFromSoundId(soundId, false);

        if (pararms == null) {
            DLog.e(Consts.TAG, "JSBridge#startBGMFromSoundId() is failed");
            return;
        }

        String loopCount = pararms.get(KEY_LOOP_COUNT);
        String loop = "";
        if (loopCount.equals("-1")) {
            loop = "loop";
        }

        playSoundFile(pararms.get(KEY_FILE_NAME), loop);
    }

    @JavascriptInterface
    public void initSEFromSoundId(String soundIds) {
        // Ids are split on commas without trimming, so the text 1, 2 looks up 1 and a space
        // followed by 2. Ids that match nothing are skipped. If none match, initSESoundFiles gets
        // an empty array and reports initSEError code 1.
        ArrayList<String> fildNames = new ArrayList<>();
        String[] list = soundIds.split(",");

        for (int i = 0; i < list.length; i++) {
            HashMap<String, String> pararms = getPlaySoundInfoFromSoundId(list[i], false);
            if (pararms == null) {
                DLog.e(Consts.TAG, "JSBridge#initSEFromSoundId() is failed");
                continue;
            }
            fildNames.add(pararms.get("file_name"));
        }

        initSESoundFiles(fildNames.toArray(new String[0]));
    }

    @JavascriptInterface
    public void startSEFromSoundId(String soundId) {

        //const
        final String KEY_FILE_NAME = "file_name";
        final String KEY_LOOP_COUNT = "loop_count";

        // Same id lookup and loop rule as startBGMFromSoundId, but played through the effect pool.
        // The pool must already hold the file from initSESoundFiles or initSEFromSoundId.
        HashMap<String, String> pararms = getPlaySoundInfoFromSoundId(soundId, false);
        if (pararms == null) {
            DLog.e(Consts.TAG, "JSBridge#startSEFromSoundId() is failed");
            return;
        }

        String loopCount = pararms.get(KEY_LOOP_COUNT);
        String loop = "";
        if (loopCount.equals("-1")) {
            loop = "loop";
        }

        playSESoundFile(pararms.get(KEY_FILE_NAME), loop);
    }

    @JavascriptInterface
    public void startVoiceFromSoundId(String voiceId) {
        //const
        final String KEY_FILE_NAME = "file_name";

        // Looks the id up in voice.json, whose result has no loop_count, so the voice always plays
        // once through the plain voice player.
        HashMap<String, String> pararms = getPlaySoundInfoFromSoundId(voiceId, true);

        if (pararms == null) {
            DLog.e(Consts.TAG, "JSBridge#startVoiceFromSoundId() is failed");
            return;
        }

        playVoiceSoundFile(pararms.get(KEY_FILE_NAME), "");
    }

    @JavascriptInterface
    public void playVoiceSoundFile(String filename, String str_playSoundIsLoop) {
        DLog.d(Consts.TAG, "JSBridge#playVoiceSoundFile() filename = " + filename + ", status = " + str_playSoundIsLoop);

        // On the plain voice path nothing fades and no prepared player is reused. Each request
        // stops the current voice, builds a new MediaPlayer and prepares it, and onPrepared starts
        // it at full volume.
        if (filename != null && filename.length() < 1) {
            // 空文字ならば、処理を抜ける
            return;
        }

        // With voice off, the voice player is released, and code 3 is reported only if a player
        // existed.
        if (!isVoicePlay) {
            if (mMediaPlayerInnerForVoice != null) {
                mMediaPlayerInnerForVoice.release();
                mMediaPlayerInnerForVoice = null;
                mPlaySoundFilenameForVoice = null;
                mPlaySoundFileUriForVoice = null;
                mPlaySoundIsLoopForVoice = false;
                DLog.d(Consts.TAG, "JSBridge#playVoiceSoundFile() javascript:initError({'code':'3'})");
                wrapLoadUrl("javascript:initError({'code':'3','message':'Sound is set to OFF'})");
            }
            return;
        }

        // ローカル変数にセット
        mPlaySoundIsLoopForVoice = false;
        if (str_playSoundIsLoop != null && str_playSoundIsLoop.equals("loop")) {
            mPlaySoundIsLoopForVoice = true;
        }

        mPlaySoundFilenameForVoice = filename;
        if (mPlaySoundFilenameForVoice != null) {
            mPlaySoundFileUriForVoice = Uri.parse(getFilePath(filename));
        }

        // While isVoicePaused is set, voice requests are stored and then rejected with code 2, as
        // for music.
        if (!isVoicePaused) {

        } else {
            DLog.d(Consts.TAG, "JSBridge#playVoiceSoundFile() javascript:initError({'code':'2'})");
            wrapLoadUrl("javascript:initError({'code':'2','message':'Now Pauseing'})");
            return;
        }

        if (mPlaySoundFilenameForVoice != null) {
            final String soundFilePath = getFilePath(mPlaySoundFilenameForVoice);
            File targetFile = new File(soundFilePath);

            if (targetFile.exists()) {
                DLog.d(Consts.TAG, "JSBridge#playVoiceSoundFile() targetFile.exists() = ture");
                // サウンドファイルが存在する場合。
                if (mMediaPlayerInnerForVoice == null || mMediaPlayerInnerForVoice.getFilename() == null) {
                    // The wrapper's constructor already sets a data source on a player, which
                    // createMediaPlayerForVoice below releases and replaces.
                    mMediaPlayerInnerForVoice = new MediaPlayerInner(mContext, mPlaySoundFileUriForVoice, mPlaySoundFilenameForVoice, mPlaySoundIsLoopForVoice);
                }

                if (Consts.isAppNotActive) {
                    DLog.d(Consts.TAG, "JSBridge#playVoiceSoundFile() App is not active");
                    return;
                }
                // stop() acts only on a PLAYING or PAUSED voice. Afterwards, initialize gives the
                // new player status INITIALIZED when the file opens, which prepareAsync requires.
                mMediaPlayerInnerForVoice.stop();
                mMediaPlayerInnerForVoice.createMediaPlayerForVoice(mPlaySoundFileUriForVoice, mPlaySoundFilenameForVoice, mPlaySoundIsLoopForVoice);
                mMediaPlayerInnerForVoice.initialize();
                mMediaPlayerInnerForVoice.prepareAsync();

            } else {
                if (mMediaPlayerInnerForVoice != null) {
                    mMediaPlayerInnerForVoice.stop();
                }
                DLog.d(Consts.TAG, "JSBridge#playVoiceSoundFile() javascript:initError({'code':'1'})");
                wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound','filename':'" + escapeJsString(filename) + "'})");
            }
        } else {
            if (mMediaPlayerInnerForVoice != null) {
                mMediaPlayerInnerForVoice.stop();
            }
            DLog.d(Consts.TAG, "JSBridge#playVoiceSoundFile() javascript:initError({'code':'1'})");
            wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound','filename':'" + escapeJsString(filename) + "'})");
        }

    }

    @JavascriptInterface
    public void stopBGMFromSoundId(String soundId) {

        // Any id found in sound.json stops whatever music is loaded, because stopSoundFile does
        // not compare names.
        HashMap<String, String> pararms = getPlaySoundInfoFromSoundId(soundId, false);

        if (pararms == null) {
            DLog.e(Consts.TAG, "JSBridge#stopBGMFromSoundId() is failed");
            return;
        }

        stopSoundFile(pararms.get("file_name"));
    }

    @JavascriptInterface
    public void stopSEFromSoundId(String soundId) {

        // Passes the resolved name to stopSESoundFile, which stops that file's oldest stream; a
        // resolved name that is not in the pool stops all effects.
        HashMap<String, String> pararms = getPlaySoundInfoFromSoundId(soundId, false);

        if (pararms == null) {
            DLog.e(Consts.TAG, "JSBridge#stopSEFromSoundId() is failed");
            return;
        }

        stopSESoundFile(pararms.get("file_name"));
    }

    @JavascriptInterface
    public void stopVoiceFromSoundId(String soundId) {

        // The lookup only gates the call. Any id present in voice.json stops the current voice,
        // whichever file it is playing.
        HashMap<String, String> pararms = getPlaySoundInfoFromSoundId(soundId, true);

        if (pararms == null) {
            DLog.e(Consts.TAG, "JSBridge#stopVoiceFromSoundId() is failed");
            return;
        }

        if (mMediaPlayerInnerForVoice != null) {
            mMediaPlayerInnerForVoice.stop();
        }
    }

    @JavascriptInterface
    public void startEncryptedBGMFromSoundId(String soundId) {

        //const
        final String KEY_FILE_NAME = "file_name";
        final String KEY_LOOP_COUNT = "loop_count";

        // Decrypts only this file, which also releases other decrypted players not held by a
        // wrapper, then starts it. The start runs even if decryption failed; the name is then
        // missing from soundMap, and code 12 follows the decryption error.
        HashMap<String, String> pararms = getPlaySoundInfoFromSoundId(soundId, false);

        if (pararms == null) {
            DLog.e(Consts.TAG, "JSBridge#startEncryptedBGMFromSoundId() is failed");
            return;
        }

        String loopCount = pararms.get(KEY_LOOP_COUNT);
        String loop = "";
        if (loopCount.equals("-1")) {
            loop = "loop";
        }

        decryptEncryptedBGMSoundFiles(new String[] {pararms.get(KEY_FILE_NAME)});
        startEncryptedBGMSound(pararms.get(KEY_FILE_NAME), loop);
    }

    @JavascriptInterface
    public void initEncryptedSESoundFilesFromSoundId(String[] soundIds) {
        ArrayList<String> fildNames = new ArrayList<>();

        for (int i = 0; i < soundIds.length; i++) {
            HashMap<String, String> pararms = getPlaySoundInfoFromSoundId(soundIds[i], false);
            if (pararms == null) {
                DLog.e(Consts.TAG, "JSBridge#initEncryptedSESoundFilesFromSoundId() is failed");
                continue;
            }
            fildNames.add(pararms.get("file_name"));
        }
    }

    @JavascriptInterface
    public void startEncryptedSEFromSoundId(String soundId) {
        HashMap<String, String> pararms = getPlaySoundInfoFromSoundId(soundId, false);

        if (pararms == null) {
            DLog.e(Consts.TAG, "JSBridge#startEncryptedSEFromSoundId() is failed");
            return;
        }
    }

    @JavascriptInterface
    public void startEncryptedVoiceFromSoundId(String voiceId) {
        //const
        final String KEY_FILE_NAME = "file_name";

        // Decrypts the voice file, lowers music to 0.1 and plays the voice on the voice player.
        // Every failure path in startEncryptedVoiceSound sets music back to 1.0. After a
        // successful start, the completion listener or resetVoice restores it.
        HashMap<String, String> pararms = getPlaySoundInfoFromSoundId(voiceId, true);

        if (pararms == null) {
            DLog.e(Consts.TAG, "JSBridge#startEncryptedVoiceFromSoundId() is failed");
            return;
        }
        decryptEncryptedBGMSoundFiles(new String[] {pararms.get(KEY_FILE_NAME)});
        setGlobalBGMVolume("0.1");
        startEncryptedVoiceSound(pararms.get(KEY_FILE_NAME), "");
    }

    @JavascriptInterface
    public void stopEncryptedBGMFromSoundId(String soundId) {

        DLog.d(Consts.TAG, "JSBridge#stopEncryptedBGMFromSoundId()");

        // Resolves the id and stops the music with a fade, like stopBGMFromSoundId; for an
        // encrypted wrapper, stop() decrypts the track again through stopEncryptedBGMSound.
        HashMap<String, String> pararms = getPlaySoundInfoFromSoundId(soundId, false);

        if (pararms == null) {
            DLog.e(Consts.TAG, "JSBridge#stopEncryptedBGMFromSoundId() is failed");
            return;
        }

        stopSoundFile(pararms.get("file_name"));
    }

    @JavascriptInterface
    public void stopEncryptedSEFromSoundId(String soundId) {

        DLog.d(Consts.TAG, "JSBridge#stopEncryptedSEFromSoundId()");
    }

    @JavascriptInterface
    public void stopEncryptedVoiceFromSoundId(String soundId) {

        DLog.d(Consts.TAG, "JSBridge#stopEncryptedVoiceFromSoundId()");

        // soundId is only checked for null. Releasing an encrypted voice wrapper also clears
        // soundMap through releaseEncryptedBGMSoundFiles, sparing only a player the music wrapper
        // still holds. Unlike resetVoice, this leaves the music volume unchanged.
        if (mMediaPlayerInnerForVoice != null && soundId != null) {
            if (isVoicePaused) {
                isVoicePaused = false;
            }
            mMediaPlayerInnerForVoice.release();
            mMediaPlayerInnerForVoice = null;
            isPlayingVoice = false;
        }
    }

    /**
     * Not exposed to JavaScript. Unlike pauseSoundFile, the flag is set only when a voice wrapper
     * exists. While the flag stays set, voice plays get code 2; within this class, only
     * stopEncryptedVoiceFromSoundId clears it.
     */
    public void pauseVoice() {
        DLog.d(Consts.TAG, "JSBridge#pauseVoice()");
        // 再生中に一時停止する
        if (mMediaPlayerInnerForVoice != null) {
            // MediaPlayerが有効ならロジックを実施
            mMediaPlayerInnerForVoice.pause();
            isVoicePaused = true;
        }
    }

    /**
     * Drops the voice player, clears isPlayingVoice so another encrypted voice may start, and
     * returns music to full volume. The completion listener calls it for a non-looping voice.
     */
    public void resetVoice() {
        DLog.d(Consts.TAG, "JSBridge#resetVoice()");
        if (mMediaPlayerInnerForVoice != null) {
            mMediaPlayerInnerForVoice.release();
            mMediaPlayerInnerForVoice = null;
        }
        isPlayingVoice = false;
        setGlobalBGMVolume("1.0");
    }

    // sound.json / voice.jsonからIDに対応するファイル情報を取得する
    private HashMap<String, String> getPlaySoundInfoFromSoundId(String soundId, boolean isVoice) {
        // Reads voice.json or sound.json from mExternalAppPath on every call and scans the entries
        // in order; the first entry whose voice_id or sound_id equals soundId wins. Returns a map
        // with file_name, plus loop_count for sounds, or null when the file cannot be read or no
        // entry matches.
        StringBuilder filePathBuilder = new StringBuilder();
        filePathBuilder.append(mExternalAppPath);

        if (isVoice) {
            filePathBuilder.append("voice.json");
        } else {
            filePathBuilder.append("sound.json");
        }

        //const
        final String KEY_FILE_NAME = "file_name";
        final String KEY_LOOP_COUNT = "loop_count";
        final String KEY_VOICE_ID = "voice_id";
        final String KEY_SOUND_ID = "sound_id";

        String id_key;

        if (isVoice) {
            id_key = KEY_VOICE_ID;
        } else {
            id_key = KEY_SOUND_ID;
        }

        String jsonStr = Utils.getFileContents(filePathBuilder.toString());

        if (jsonStr == null) {
            return null;
        }

        ArrayList<HashMap<String, String>> jsonArray = parseResourceJson(jsonStr, isVoice);
        for (int i = 0; i < jsonArray.size(); i++) {
            HashMap<String, String> params = jsonArray.get(i);
            // Ids are compared as strings, so 01 does not match 1; a numeric id in the JSON is
            // read in its string form by getString.
            if (params.get(id_key).equals(soundId)) {
                HashMap<String, String> returnParams = new HashMap<>();
                returnParams.put(KEY_FILE_NAME, params.get(KEY_FILE_NAME));
                if (!isVoice) {
                    returnParams.put(KEY_LOOP_COUNT, params.get(KEY_LOOP_COUNT));
                }
                return returnParams;
            }
        }
        return null;
    }

    /**
     * Every listed key is required in each entry. getString throws on a missing key, and the catch
     * then ends parsing, keeping only the entries before it. Example: if the third entry lacks
     * hash, two entries are returned and later ids are never found.
     */
    private ArrayList<HashMap<String, String>> parseResourceJson(String jsonStr, boolean isVoice) {
        ArrayList<HashMap<String, String>> parseList = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            HashMap<String, String> params = new HashMap<>();
            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                if (isVoice) {
                    //voice.json
                    params.put("voice_id", jsonObject.getString("voice_id"));
                    params.put("voice_type", jsonObject.getString("voice_type"));
                    params.put("voice_name", jsonObject.getString("voice_name"));
                    params.put("voice_cd", jsonObject.getString("voice_cd"));
                    params.put("file_name", jsonObject.getString("file_name"));
                    params.put("volume", jsonObject.getString("volume"));
                    params.put("play_type", jsonObject.getString("play_type"));
                    params.put("page", jsonObject.getString("page"));
                    params.put("condition", jsonObject.getString("condition"));
                    params.put("story_ticket_cd", jsonObject.getString("story_ticket_cd"));
                    params.put("chara_cd", jsonObject.getString("chara_cd"));
                    params.put("hash", jsonObject.getString("hash"));
                    params.put("start", jsonObject.getString("start"));
                    params.put("end", jsonObject.getString("end"));
                } else {
                    //sound.json
                    params.put("sound_id", jsonObject.getString("sound_id"));
                    params.put("sound_type", jsonObject.getString("sound_type"));
                    params.put("file_name", jsonObject.getString("file_name"));
                    params.put("loop_count", jsonObject.getString("loop_count"));
                    params.put("volume", jsonObject.getString("volume"));
                    params.put("hash", jsonObject.getString("hash"));
                    params.put("start", jsonObject.getString("start"));
                    params.put("end", jsonObject.getString("end"));
                }
                parseList.add(params);
                // Each entry needs a fresh map, because the list keeps every added map by
                // reference.
                params = new HashMap<>();
            }
        } catch (JSONException e) {
            Consts.saveException(Consts.TAG, "JSBridge#parseResourceJson() JSONException", e);
        }

        return parseList;
    }

    /**
     * Voice counterpart of startEncryptedBGMSound; it also needs soundMap from a prior decryption.
     * Each failure here resets music to 1.0, undoing the 0.1 set by
     * startEncryptedVoiceFromSoundId. After handing off to playEncryptVoiceSoundFile, the volume
     * is left as it is.
     */
    private void startEncryptedVoiceSound(String filename, String str_loop) {
        if (filename == null) {
            wrapLoadUrl("javascript:initError({'code':'10','message':'PrameterIsEmpty'})");
            setGlobalBGMVolume("1.0");
            return;
        }

        if (soundMap.containsKey(filename)) {
            MediaPlayer mp = soundMap.get(filename);
            if (mp != null) {
                playEncryptVoiceSoundFile(mp, filename, str_loop);
                return;
            } else {
                wrapLoadUrl("javascript:initError({'code':'11','message':'MediaPlayerIsNull'})");
            }
        } else {
            wrapLoadUrl("javascript:initError({'code':'12','message':'InvalidPrameter'})");
        }
        setGlobalBGMVolume("1.0");
    }

    /**
     * Plays a decrypted voice on the voice wrapper. Unlike the plain voice path, a request is
     * dropped while isPlayingVoice is set, so only one encrypted voice plays at a time.
     */
    private void playEncryptVoiceSoundFile(MediaPlayer mp, String filename, String str_playSoundIsLoop) {
        DLog.d(Consts.TAG, "JSBridge#playEncryptVoiceSoundFile() filename = " + filename + ", status = " + str_playSoundIsLoop);

        if (mp == null) {
            return;
        }

        if (filename != null && filename.length() < 1) {
            // 空文字ならば、処理を抜ける
            return;
        }

        if (isPlayingVoice) {
            return;
        }
        // Set before the remaining checks, so the early returns below leave it true. The
        // completion listener, resetVoice or stopEncryptedVoiceFromSoundId clears it.
        isPlayingVoice = true;

        if (!isVoicePlay) {
            if (mMediaPlayerInnerForVoice != null) {
                mMediaPlayerInnerForVoice.release();
                mMediaPlayerInnerForVoice = null;
                mPlaySoundFilenameForVoice = null;
                mPlaySoundFileUriForVoice = null;
                mPlaySoundIsLoopForVoice = false;
                DLog.d(Consts.TAG, "JSBridge#playEncryptVoiceSoundFile() javascript:initError({'code':'3'})");
                wrapLoadUrl("javascript:initError({'code':'3','message':'Sound is set to OFF'})");
            }
            return;
        }

        // ローカル変数にセット
        mPlaySoundIsLoopForVoice = false;
        if (str_playSoundIsLoop != null && str_playSoundIsLoop.equals("loop")) {
            mPlaySoundIsLoopForVoice = true;
        }

        mPlaySoundFilenameForVoice = filename;
        if (mPlaySoundFilenameForVoice != null) {
            mPlaySoundFileUriForVoice = Uri.parse(getFilePath(filename));
        }

        if (!isVoicePaused) {

        } else {
            DLog.d(Consts.TAG, "JSBridge#playEncryptVoiceSoundFile() javascript:initError({'code':'2'})");
            wrapLoadUrl("javascript:initError({'code':'2','message':'Now Pauseing'})");
            return;
        }

        if (mPlaySoundFilenameForVoice != null) {
            final String soundFilePath = getFilePath(mPlaySoundFilenameForVoice);
            File targetFile = new File(soundFilePath);

            if (targetFile.exists()) {
                DLog.d(Consts.TAG, "JSBridge#playEncryptVoiceSoundFile() targetFile.exists() = ture");
                // サウンドファイルが存在する場合。

                if (mMediaPlayerInnerForVoice == null || mMediaPlayerInnerForVoice.getFilename() == null) {
                    mMediaPlayerInnerForVoice = new MediaPlayerInner(mContext, mPlaySoundFileUriForVoice, mPlaySoundFilenameForVoice, mPlaySoundIsLoopForVoice, mp);
                }

                if(Consts.isAppNotActive) {
                    DLog.d(Consts.TAG, "JSBridge#playEncryptVoiceSoundFile() App is not active");
                    return;
                }

                // Re-wrapping with initializeForEncrypt after stop() sets status PREPARED again,
                // so start() accepts the player even after an earlier stop.
                mMediaPlayerInnerForVoice.stop();
                mMediaPlayerInnerForVoice.initializeForEncrypt(mPlaySoundFileUriForVoice, mPlaySoundFilenameForVoice, mPlaySoundIsLoopForVoice, soundMap.get(mPlaySoundFilenameForVoice));
                mMediaPlayerInnerForVoice.start();

            } else {
                if (mMediaPlayerInnerForVoice != null) {
                    mMediaPlayerInnerForVoice.stop();
                }
                DLog.d(Consts.TAG, "JSBridge#playEncryptVoiceSoundFile() javascript:initError({'code':'1'})");
                wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound','filename':'" + escapeJsString(filename) + "'})");
            }
        } else {
            if (mMediaPlayerInnerForVoice != null) {
                mMediaPlayerInnerForVoice.stop();
            }
            DLog.d(Consts.TAG, "JSBridge#playEncryptVoiceSoundFile() javascript:initError({'code':'1'})");
            wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound','filename':'" + escapeJsString(filename) + "'})");
        }
    }

    /**
     * MediaPlayerと再生状態を管理するラッパー
     */
    private class MediaPlayerInner {
        /**
         * Wrapper states. status starts at 0, which is INITIALIZED. prepareAsync accepts
         * INITIALIZED or STOPED, start accepts PREPARED or PAUSED, setVolume acts in PLAYING or
         * PREPARED, and stop acts in PLAYING or PAUSED. Neither initialize nor
         * initializeForEncrypt moves a wrapper out of RELEASED.
         */
        public static final int ERROR = -100;
        public static final int INITIALIZED = 0;
        public static final int PREPARE = 1;
        public static final int PREPARED = 2;
        public static final int PLAYING = 3;
        public static final int PAUSED = 4;
        public static final int STOPED = 5;
        public static final int RELEASED = 6;

        private String fileName;
        private boolean isLoop = false;
        private Uri uri;
        private MediaPlayer mediaPlayer;
        /**
         * True when mediaPlayer is a decrypted player held in soundMap. Such a player is not
         * released when a plain one replaces it; stop decrypts the track again through
         * stopEncryptedBGMSound, and release also empties soundMap.
         */
        private boolean isEncrypt;
        public int status;

        /**
         * Plain wrapper: creates a player on the file and sets its data source but does not
         * prepare it; the caller then calls prepareAsync.
         */
        public MediaPlayerInner(Context context, Uri uri, String fileName, boolean isLoop) {
            createMediaPlayer(uri, fileName, isLoop);
            initialize();
        }

        /**
         * Encrypted wrapper around an already decrypted player; its status becomes PREPARED, ready
         * for start().
         */
        public MediaPlayerInner(Context context, Uri uri, String fileName, boolean isLoop, MediaPlayer mp) {
            initializeForEncrypt(uri, fileName, isLoop, mp);
        }

        /**
         * Replaces the player with a new one for music, releasing the old one only if it was not
         * decrypted. onPrepared starts at volume 0 and sends PLAYING to mMediaPlayerHandler for
         * the fade-in. onError sends ERROR so the handler drops the wrapper. Status is not changed
         * here; initialize must follow.
         */
        synchronized public void createMediaPlayer(Uri uri, String fileName, boolean isLoop) {
            if (mediaPlayer != null && !isEncrypt) {
                mediaPlayer.release();
            }
            this.uri = uri;
            this.fileName = fileName;
            this.isLoop = isLoop;
            this.isEncrypt = false;

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    DLog.d(Consts.TAG, "MediaPlayerInner#createMediaPlayer()");
                    status = PREPARED;
                    // 音量をゼロ化。
                    float volume = VOLUME_MIN;
                    mp.setVolume(volume, volume);
                    mp.start();
                    status = PLAYING;
                    // フェードイン処理
                    mMediaPlayerHandler.sendEmptyMessage(status);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    status = ERROR;
                    mMediaPlayerHandler.sendEmptyMessage(status);
                    return false;
                }
            });
        }

        /**
         * Voice variant of the same replacement. onPrepared starts at full volume, and neither
         * listener messages the handler, so voices never fade and an error only marks the status.
         */
        synchronized public void createMediaPlayerForVoice(Uri uri, String fileName, boolean isLoop) {
            if (mediaPlayer != null && !isEncrypt) {
                mediaPlayer.release();
            }
            this.uri = uri;
            this.fileName = fileName;
            this.isLoop = isLoop;
            this.isEncrypt = false;

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    DLog.d(Consts.TAG, "MediaPlayerInner#createMediaPlayerForVoice()");
                    status = PREPARED;
                    float volume = VOLUME_MAX;
                    mp.setVolume(volume, volume);
                    mp.start();
                    status = PLAYING;
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    status = ERROR;
                    return false;
                }
            });
        }

        /**
         * Sets looping and opens the file by descriptor. Status becomes INITIALIZED only if
         * setDataSource succeeds; every listed failure is only logged and leaves the previous
         * status. A RELEASED wrapper is left untouched.
         */
        synchronized public void initialize() {
            if (status == RELEASED) {
                return;
            }
            mediaPlayer.setLooping(isLoop);
            try {
                final String soundFilePath = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator + fileName;
                FileInputStream fis = new FileInputStream(new File(soundFilePath));
                mediaPlayer.setDataSource(fis.getFD());
                // Closing the stream right after setDataSource is allowed, because MediaPlayer
                // keeps its own reference to the descriptor once the call returns.
                fis.close();
                status = INITIALIZED;
            } catch (IllegalArgumentException ea) {
                Consts.saveException(Consts.TAG, "MediaPlayerInner#initialize() IllegalArgumentException", ea);
            } catch (SecurityException eb) {
                Consts.saveException(Consts.TAG, "MediaPlayerInner#initialize() SecurityException", eb);
            } catch (IllegalStateException ec) {
                Consts.saveException(Consts.TAG, "MediaPlayerInner#initialize() IllegalStateException", ec);
            } catch (IOException ed) {
                Consts.saveException(Consts.TAG, "MediaPlayerInner#initialize() IOException", ed);
            }
        }

        /**
         * Points the wrapper at a decrypted player and installs a completion listener on it.
         * Status becomes PREPARED unless the wrapper was RELEASED, and no prepare step is taken.
         */
        synchronized public void initializeForEncrypt(Uri uri, String fileName, boolean isLoop, MediaPlayer mp) {
            this.uri = uri;
            this.fileName = fileName;
            this.isLoop = isLoop;
            this.mediaPlayer = mp;
            this.isEncrypt = true;

            // The listener checks both outer wrappers, not only this one. A non-looping music
            // wrapper gets its finished player released and the track decrypted again so it can
            // restart, and a non-looping voice wrapper is reset. The listener then always clears
            // isPlayingVoice and sets music volume back to 1.0.
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // 非ループの場合は再読み込みする。
                    if (mMediaPlayerInner != null && !mMediaPlayerInner.isLoop) {
                        mp.release();
                        soundMap.remove(MediaPlayerInner.this.fileName);
                        loadEncryptedBGMSoundFile(MediaPlayerInner.this.fileName);
                        mMediaPlayerInner.initializeForEncrypt(mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, soundMap.get(MediaPlayerInner.this.fileName));
                    }
                    if (mMediaPlayerInnerForVoice != null && !mMediaPlayerInnerForVoice.isLoop) {
                        resetVoice();
                    }
                    isPlayingVoice = false;
                    setGlobalBGMVolume("1.0");
                }
            });

            if (status != RELEASED) {
                this.mediaPlayer.setLooping(this.isLoop);
                status = PREPARED;
            }
        }

        /**
         * Acts only from INITIALIZED or STOPED and otherwise returns false without effect. Status
         * becomes PREPARE even when the player throws IllegalStateException, which is logged;
         * onPrepared or onError then move the status on.
         */
        synchronized public boolean prepareAsync() {
            if (status == PAUSED || (status != INITIALIZED && status != STOPED)) {
                return false;
            }

            try {
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                Consts.saveException(Consts.TAG, "MediaPlayerInner#prepareAsync() IllegalStateException", e);
            }
            status = PREPARE;

            return true;
        }

        /**
         * Acts only from PREPARED or PAUSED; sets PLAYING without touching the volume.
         */
        synchronized public boolean start() {
            DLog.d(Consts.TAG, "MediaPlayerInner#start() MediaPlayerInner status = " + status);
            if (status != PREPARED && status != PAUSED) {
                return false;
            }
            mediaPlayer.start();
            status = PLAYING;
            return true;
        }

        /**
         * Status becomes PAUSED in every case, but the player is paused, and true returned, only
         * when it was actually playing.
         */
        synchronized public boolean pause() {
            DLog.d(Consts.TAG, "MediaPlayerInner#pause() MediaPlayerInner status = " + status);
            boolean ret = false;
            if (status == PLAYING && mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                ret = true;
            }
            status = PAUSED;
            return ret;
        }

        /**
         * Acts only from PLAYING or PAUSED with a player. An encrypted player is replaced through
         * stopEncryptedBGMSound rather than stopped in place. Status ends as STOPED.
         */
        synchronized public boolean stop() {
            DLog.d(Consts.TAG, "MediaPlayerInner#stop() MediaPlayerInner status = " + status);
            if (status != PLAYING && status != PAUSED || mediaPlayer == null) {
                return false;
            }
            if (isEncrypt) {
                stopEncryptedBGMSound(fileName);
            } else {
                mediaPlayer.stop();
            }
            status = STOPED;
            return true;
        }

        /**
         * reset then release frees the player, and an encrypted wrapper also empties soundMap. The
         * file name is cleared in every case, which is how callers recognise a released wrapper.
         */
        synchronized public void release() {
            DLog.d(Consts.TAG, "MediaPlayerInner#release() MediaPlayerInner status = " + status);
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                status = RELEASED;
            }
            if (isEncrypt) {
                releaseEncryptedBGMSoundFiles();
            }
            fileName = null;
            uri = null;
        }

        /**
         * Ignored unless PLAYING or PREPARED, so fade steps and setGlobalBGMVolume have no effect
         * on a paused or stopped player.
         */
        synchronized public void setVolume(float left, float right) {
            if (status != PLAYING && status != PREPARED || mediaPlayer == null) {
                return;
            }
            mediaPlayer.setVolume(left, right);
        }

        /**
         * Asks the player directly and moves status to PLAYING when it is playing; a false answer
         * leaves status as it was.
         */
        synchronized public boolean isPlaying() {
            boolean ret = false;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                status = PLAYING;
                ret = true;
            }
            return ret;
        }

        synchronized public String getFilename() {
            return this.fileName;
        }

        synchronized public boolean isLoop() {
            return this.isLoop;
        }
    }

    /**
     * Per-file record for the effect pool: the sound id returned by SoundPool.load, and the ids of
     * all streams started from it, in start order.
     */
    private class SoundData {
        private int soundId;
        private ArrayList<Integer> streamIds;

        public SoundData(int soundId) {
            this.soundId = soundId;
            streamIds = new ArrayList<>();
        }

        public int getSoundID() {
            return soundId;
        }

        public ArrayList<Integer> getStreamIDs() {
            return streamIds;
        }

        public void addStreamID(int streamid) {
            streamIds.add(streamid);
        }
    }

    @JavascriptInterface
    public void disableBackKey(String isDisableBackKey) {
        DLog.d(Consts.TAG, "JSBridge#disableBackKey() isDisableBackKey = " + isDisableBackKey);
        // Only the exact text true disables the back key; null, empty or any other value stores
        // false under back_key_state_key.
        boolean isDisable = false;

        if (!TextUtils.isEmpty(isDisableBackKey)) {
            isDisable = isDisableBackKey.equals("true");
        }

        mContext.getSharedPreferences("app_setting", Activity.MODE_PRIVATE).edit().putBoolean("back_key_state_key", isDisable).commit();
    }

    @JavascriptInterface
    public void downloadResourceFiles(String downloadType) {
        // all asks the download manager for the latest full data, and diff checks the existing
        // data; both answer through onResult and onJsonData on this object. Empty input returns at
        // once, and an unknown type is only logged.
        DLog.d(Consts.TAG, "JSBridge#downloadResourceFiles() downloadType = " + downloadType);

        if (TextUtils.isEmpty(downloadType)) {
            return;
        }

        if (downloadType.equals(DL_TYPE_FULL)) {
            ResourceDownloadManager.getInstance().getLatestDownloadData(mContext, this);
        } else if (downloadType.equals(DL_TYPE_DIFF)) {
            ResourceDownloadManager.getInstance().checkExistDownloadData(mContext, this);
        } else {
            DLog.d(Consts.TAG, "JSBridge#downloadResourceFiles() Unsupported Download Type = " + downloadType);
        }
    }


    @Override
    public void onResult(int resultCode, int statusCode) {
        // RESULT_LATEST shows the latest_download_data_dialog_message dialog. RESULT_RESET clears
        // the resource_hash and download_setting preferences. Any code above 1000 shows a
        // connection error dialog and logs both codes, and other codes do nothing.
        if (resultCode == ResourceDownloadManager.RESULT_LATEST) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(mActivity.getResources().getString(R.string.latest_download_data_dialog_message));
                    builder.setPositiveButton(mActivity.getResources().getString(R.string.failed_payment_dialog_button), null);
                    builder.show();
                }
            });

        } else if (resultCode == ResourceDownloadManager.RESULT_RESET) {
            SharedPreferences preferences = mContext.getSharedPreferences("resource_hash", Activity.MODE_PRIVATE);
            preferences.edit().clear().commit();
            preferences = mContext.getSharedPreferences("download_setting", Activity.MODE_PRIVATE);
            preferences.edit().clear().commit();
        } else if (resultCode > 1000) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(mActivity.getResources().getString(R.string.resource_download_connect_error_message));
                    builder.setPositiveButton(mActivity.getResources().getString(R.string.failed_payment_dialog_button), null);
                    builder.show();
                }
            });
            DLog.e(Consts.TAG, "JSBridge#onResult() Fail checkExistDownloadData : " + resultCode + " StatusCode : " + statusCode);
        }
    }

    @Override
    public void onJsonData(final ResourceDownloadJsonData tempJsonData) {
        // Opens DownloadActivity with the request URL and hash from the data, and isRecoveryButton
        // set to false.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(mContext, DownloadActivity.class);
                intent.putExtra("isRecoveryButton", false);
                intent.putExtra("resourceUrl", tempJsonData.mRequestUrl);
                intent.putExtra("resource_hash", tempJsonData.mHashCode);
                mContext.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    @Deprecated
    public void redownloadResourceFiles() {
        downloadResourceFiles(DL_TYPE_FULL);
    }

    @JavascriptInterface
    public void setUserId(final String storedUuid, final String iv) {
        // Rewrites the page's stored identity only when comparisonStoreUuid finds it does not
        // match this app's id. The new value is the app id encrypted with a fresh 16-character IV.
        // It is written to localStorage with the old values, platform, request_encrypt_type 2 and
        // the voice setting, and then the page reloads.
        boolean isStoreUuid = comparisonStoreUuid(storedUuid, iv);

        if (!isStoreUuid) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A new IV is made for each rewrite. The encrypted uuid and this IV are
                        // written unescaped, while the old values from the page go through
                        // escapeJsString.
                        String randamIv = Utilities.createRandomString(16);
                        String userId = UserId.getAppId(mContext);
                        if (TextUtils.isEmpty(userId)) {
                            throw new NullPointerException("** acquisition of UUID from CYUtility **");
                        }

                        String encryptUuid = Utilities.encryptToBase64StringByAES(userId.getBytes(), Consts.getParamEncryptKey(), randamIv);

                        String voiceLevel = sPrefs.getString("play_voice_setting_key", PLAY_VOICE_TYPE_SERVER);

                        // Only the first javascript: is the URL scheme. In the script body each
                        // later javascript: parses as a statement label, so the whole string runs
                        // as one script of setItem calls.
                        String updateJavascript = "javascript:window.localStorage.setItem('uuid', '" + encryptUuid
                                + "');javascript:window.localStorage.setItem('iv', '" + randamIv + "');"
                                + "javascript:window.localStorage.setItem('uuid_old', '" + escapeJsString(storedUuid) + "');"
                                + "javascript:window.localStorage.setItem('iv_old', '" + escapeJsString(iv) + "');"
                                + "javascript:window.localStorage.setItem('platform', 'gl');"
                                + "javascript:window.localStorage.setItem('request_encrypt_type', 2);"
                                + "javascript:window.localStorage.setItem('play_voice_setting', '" + voiceLevel + "');";

                        mWebview.loadUrl(updateJavascript);

                    } catch (Exception e) {
                        Consts.saveException(Consts.TAG, "JSBridge#setUserId() Exception", e);
                    }
                    // The reload runs even after an exception, so the page restarts with whatever
                    // was stored.
                    mWebview.reload();
                }
            });
        }
    }

    /**
     * Decrypts the page's uuid only while the cache is empty, then compares it with the app id. On
     * a mismatch the cache takes the app id, so the next call matches without decrypting, and the
     * reload after setUserId does not trigger another rewrite. A failed decryption empties the
     * cache and counts as a mismatch.
     */
    private boolean comparisonStoreUuid(String storedUuid, String iv) {

        boolean isSame = false;

        if (TextUtils.isEmpty(localStorageUuid) && storedUuid != null && iv != null) {
            try {
                localStorageUuid = Utilities.decryptFromBase64StringByAES(storedUuid.getBytes(), Consts.getParamEncryptKey(), iv);
            } catch (Exception e) {
                Consts.saveException(Consts.TAG, "JSBridge#comparisonStoreUuid() Exception", e);
                localStorageUuid = "";
            }
        }

        String compareUuid = UserId.getAppId(mContext);

        if (!TextUtils.isEmpty(compareUuid) && localStorageUuid.equals(compareUuid)) {
            isSame = true;
        } else {
            localStorageUuid = compareUuid;
            isSame = false;
        }
        return isSame;
    }

    /**
     * True when the text parses as a JSON object or, failing that, as a JSON array.
     */
    private boolean IsJsonFormat(String str) {
        boolean result = false;
        try {
            new JSONObject(str);
            result = true;
        }

        catch (JSONException ex) {
            try {
                new JSONArray(str);
                result = true;
            }

            catch (JSONException ex1) {
            }
        }
        return result;
    }

    @JavascriptInterface
    public void jsiRequestAppReview(String jsonStr) {

        CrashlyticsDLog.d(Consts.TAG, "JSBridge#jsiRequestInAppReview() start.");

        try {
            Bundle params = new Bundle();

            // Null or empty input shows the InAppReview prompt and sends the event with no
            // parameters. Text that is not JSON shows the same prompt and sends an Error
            // parameter. A JSON array passes IsJsonFormat but fails new JSONObject below, so it
            // ends in the catch with only a log line and no prompt.
            boolean isSimpleCall = false;

            if(jsonStr == null){
                isSimpleCall = true;
            }else if(jsonStr.isEmpty()) {
                isSimpleCall = true;
            };

            if(isSimpleCall) {
                // IN_APPを起動
                InAppReview.Companion.showInAppReview(mActivity);
                TrackerWrapper.sendEvent(FIREBASE_EVENT_REVIEW, null, null, 0L);
                CrashlyticsDLog.d(Consts.TAG, "jsiRequestInAppReview jsonStr is null or Empty. Run with InAppReview.");

                return;
            }

            boolean isValidParams = IsJsonFormat(jsonStr);

            if (!isValidParams) {
                // 受け取ったパラメータがJSONでなかった場合はIN_APPでお茶を濁す
                InAppReview.Companion.showInAppReview(mActivity);
                params.putString(FIREBASE_PARAM_ERROR, "Unable to parse parameters");
                TrackerWrapper.sendEventBundle(FIREBASE_EVENT_REVIEW, params);
                CrashlyticsDLog.d(Consts.TAG, "JSBridge#jsiRequestInAppReview() Unable to parse parameters.");

                return;
            }

            JSONObject jsonObject = new JSONObject(jsonStr);
            boolean isStoreReviewRequest = false;

            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every key is copied into the event bundle as a string; a reviewType of
                // StoreReview switches to the store page.
                String val = jsonObject.getString(key);
                if (key.equals(FIREBASE_PARAM_REVIEW_TYPE)) {
                    if (val.equals(REVIEW_TYPE_STORE)) {
                        isStoreReviewRequest = true;
                    }
                }
                params.putString(key, val);
            }

            //レビュー依頼種別ごとに処理を分岐
            String pkgName = mContext.getPackageName();
            if (Consts.isDebugable()) {
                // Debug builds remove every .test from the package name before it goes to the
                // store helper; for example, com.example.app.test becomes com.example.app.
                pkgName = pkgName.replace(".test", "");
            }

            if (isStoreReviewRequest) {
                //ストアレビュー（ストアにとぶよ）
                WelteniaPackageUtil.goMarket(mContext, pkgName, "");
            } else {
                //IN_APPレビュー
                InAppReview.Companion.showInAppReview(mActivity);
            }
            // bundleでイベント送信
            TrackerWrapper.sendEventBundle(FIREBASE_EVENT_REVIEW, params);
            CrashlyticsDLog.d(Consts.TAG, "JSBridge#jsiRequestInAppReview() sendEvent finish.");
        } catch (Exception e) {
            CrashlyticsDLog.e(Consts.TAG, "JSBridge#jsiRequestInAppReview() exception. e =" + e.getMessage());
        }
        CrashlyticsDLog.d(Consts.TAG, "JSBridge#jsiRequestInAppReview() finish.");
    }
}
