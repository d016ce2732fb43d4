/*
 * Manages encrypted sound files in the app's external package data directory for page script in a
 * WebView. Script checks a file against a server hash with existsSoundFile and asks for a download
 * through DialogManager. It then calls initSoundFiles, which decrypts each named file into a
 * MediaPlayer held in soundMap under its file name. playSoundFile, stopSoundFile and
 * releaseSoundFiles all work on that shared map, so initSoundFiles must run first. Results go back
 * to the page as javascript: URLs run on the UI thread through wrapLoadUrl, and each file path is
 * checked with isWithinDir before it is read.
 */
package jp.co.obraria.android.lib.social.sound;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.file.DialogManager;
import jp.co.obraria.android.lib.social.file.Utils;
import jp.co.obraria.app.android.lib.crypt.CYDecrypt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サウンドファイルのダウンロード、読み込み、再生、停止、解放を行う。
 */
public class JSBridgeCrypt {
    static final String TAG = "JSBridge";
    private Context context;
    private WebView webview;
    /**
     * This field is static, so each new instance rebuilds it; initSoundFiles appends it to the
     * tracker event sent when decoding fails.
     */
    public static String mDebugInfo;

    public JSBridgeCrypt(Context context, WebView webview) {
        this.context = context;
        this.webview = webview;

        mDebugInfo = "Debug-infos:";
        mDebugInfo += " OS Version: "+System.getProperty("os.version") + "("+Build.VERSION.INCREMENTAL+")";
        mDebugInfo += " OS API Level: "+Build.VERSION.SDK_INT;
        mDebugInfo += " Device: "+Build.DEVICE;
        mDebugInfo += " Model (and Product): "+Build.MODEL +" ("+ Build.PRODUCT+")";
    }

    /**
     * サーバ側の保持しているsha1値とインストール済みのsha1値の照合を行う。
     * サーバと一致する->return 1
     * サーバと相違る->return -1
     * ファイルが存在しない->return 0
     */
    @JavascriptInterface
    public int existsSoundFile(String fileName, String hash) {
        File path;
        String installHash;
        String baseDir = FileUtil.getExternalStoragePackageDataDir(context, true);
        String filePath = baseDir + File.separator + fileName;
        path = new File(filePath);
        // A name that resolves outside the base directory, such as "../x", is reported as 0, the
        // same as a missing file.
        if (isWithinDir(baseDir, path) && path.exists()) {
            installHash = Utils.getSha1Hash(filePath);
            // The comparison ignores case, so "AB12" matches "ab12"; a null hash from either side
            // gives -1, not 0.
            if (installHash != null && hash != null &&  installHash.equalsIgnoreCase(hash)) {
                return 1;
            }
            else {
                return -1;
            }
        } else {
            return 0;
        }
    }

    /**
     * サウンドZipをダウンロードを行う
     * ダウンロード処理は、DialogManager#startDownloadDialog()で行う
     * メインスレッドで、ダウンロードダイアログを開始する。
     */
    @JavascriptInterface
    public void downloadSoundFile(String jsonString) {
        try {
            // If any of the keys url, hash, redirect, error or message is missing, a JSONException
            // is thrown and logged below, and no dialog starts.
            JSONObject jsonObject = new JSONObject(jsonString);
            // 取得する情報をdecodeしているのは、「%」などの特殊文字が渡ってきた場合に不具合が生じる為
            final String url = URLDecoder.decode(jsonObject.getString("url"), "utf-8");
            final String hash = jsonObject.getString("hash");
            final String redirect = URLDecoder.decode(jsonObject.getString("redirect"), "utf-8");
            final String error = URLDecoder.decode(jsonObject.getString("error"), "utf-8");
            final String message = jsonObject.getString("message");
            // When url and redirect are both the string "0", the call does nothing.
            if (url.equals("0") && redirect.equals("0")) {
                return;
            }
			// URL文字列の確認 デコードした文字列も含む
            if (!url.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
                Toast.makeText(context, "ZIPURLが不正のようです。", Toast.LENGTH_LONG).show();
            }
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	DialogManager dialogManager = new DialogManager(context, webview, message, url, redirect, error, hash);
                	dialogManager.startDownloadDialog();
                }
            });
        } catch (JSONException e) {
            Consts.saveException(Consts.TAG, "JSBridgeCrypt#downloadSoundFile() JSONException", e);
        } catch (UnsupportedEncodingException e) {
            Consts.saveException(Consts.TAG, "JSBridgeCrypt#downloadSoundFile() UnsupportedEncodingException", e);
        }
    }

    /**
     * サウンドファイルを読み込み、mediaplayerに格納
     * CYDecryptで復号したMediaPlayerを返す。
     * リクエスト元に判定結果に応じてjavascript:initSuccess()またはjavascript:initError()を呼ぶ。
     * initSuccess():初期化処理及び格納に成功
     * code 1:ファイルが存在しない（音声ファイルが外部ストレージから読み込めなかった）
     * code 2:デコードに失敗（CYLoadMediaPlayFromEncryptedが例外を投げる）
     * code 99:その他の不具合（未知のError）
     */
    @JavascriptInterface
    public void initSoundFiles(String[] fileNames) {
        // A second call releases every player from the previous set before a new map is built.
        if (soundMap != null) {
            releaseSoundFiles();
        }

        // Mapの作成
        soundMap = new HashMap<String, MediaPlayer>(); 
        // Files load in array order and the loop stops at the first failure, reporting only that
        // file; players already put in the map stay loaded. An empty array gives an empty map and
        // initSuccess.
        for (int i = 0; i < fileNames.length; i++) {
            try {
	            // sdcardからのストリームを読み込み
	            StringBuilder sdStrage = new StringBuilder();
	            String baseDir = FileUtil.getExternalStoragePackageDataDir(context, true);
	            sdStrage.append(baseDir);
	            sdStrage.append(File.separator);
	            sdStrage.append(fileNames[i]);
	            CYDecrypt decrypt = new CYDecrypt();
	            // ディレクトリの存在判定（存在しないエラーが頻発する為対応）
	            File file = new File(sdStrage.toString());
	            // A missing file, or a path outside the base directory, is reported to script as
	            // code 1.
	            if (isWithinDir(baseDir, file) && file.exists()) {
	            	try {
	            		MediaPlayer mediaPlayer = decrypt.CYLoadMediaPlayFromEncrypted(sdStrage.toString());
                        // map格納
                        soundMap.put(fileNames[i], mediaPlayer);
	            	}
	            	catch (Exception mpe) {
	            		// A decryption failure is logged, sent to the tracker with the exception
	            		// message plus device info, and reported as code 2.
	            		Consts.saveException(Consts.TAG, "JSBridgeCrypt#initSoundFiles() Exception", mpe);
	            		TrackerWrapper.sendEvent("音声処理", "prepare_sound", mpe.getMessage() + mDebugInfo, 1L);
	            		wrapLoadUrl("javascript:initError({'code':'2','message':'DecodeIsFailed','fileName':'"+fileNames[i]+"'})");
                        return;
	            	}
	            }
	            else {
	                // ファイルが存在しないエラー
	                wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound','fileName':'"+fileNames[i]+"'})");
	                return; 
	            }
	        }
	        catch (Exception e) {
	            // Any other exception while building the path or decrypter is reported as code 99.
	            Consts.saveException(Consts.TAG, "JSBridgeCrypt#initSoundFiles() Exception2", e);
	            wrapLoadUrl("javascript:initError({'code':'99','message':'AnotherException','fileName':'"+fileNames[i]+"'})");
	            return;
	        }
        }
        // Reached only when every name has been put in the map.
        wrapLoadUrl("javascript:initSuccess()");
    }

    /**
     * サウンドファイルを読み込み、mediaplayerに格納
     */
    private void loadSoundFile(String fileName) {
        // sdcardからのストリームを読み込み
        StringBuilder sdStrage = new StringBuilder();
        // Uses the same path rule as initSoundFiles, but failures are only logged and no script
        // callback runs; a missing file simply leaves its key out of the map.
        String baseDir = FileUtil.getExternalStoragePackageDataDir(context, true);
        sdStrage.append(baseDir);
        sdStrage.append(File.separator);
        sdStrage.append(fileName);
        CYDecrypt decrypt = new CYDecrypt();
        // ディレクトリの存在判定（存在しないエラーが頻発する為対応）
        File file = new File(sdStrage.toString());
        if (isWithinDir(baseDir, file) && file.exists()) {
        	try {
                MediaPlayer mediaPlayer = decrypt.CYLoadMediaPlayFromEncrypted(sdStrage.toString());
                // map格納
                soundMap.put(fileName, mediaPlayer);
        	}
        	catch (Exception e) {
                Consts.saveException(Consts.TAG, "JSBridgeCrypt#loadSoundFile() Exception", e);
        	}
        }
    }

    /**
     * サウンドファイルを再生
     */
    @JavascriptInterface
    public void playSoundFile(final String fileName) {
        // The map must already exist from initSoundFiles; a cached player is started and gets a
        // completion listener attached.
        if (soundMap.containsKey(fileName)) {
            soundMap.get(fileName).start();
            soundMap.get(fileName).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The finished player cannot be reused after release, so it is dropped and
                    // reloaded from disk, leaving the name playable again.
                    mp.release();
                    soundMap.remove(fileName);
                    loadSoundFile(fileName);
                }
            });
        }
        else {
            // 先頭のサウンドを1つ解放して、指定ファイルを読み込み再生する
            for (Map.Entry<String, MediaPlayer> mpEntry : soundMap.entrySet()) {
            	// Evicts exactly one entry, whichever the HashMap iterator yields first (its order
            	// is unspecified); the break right after remove keeps the iterator from advancing
            	// over the changed map.
            	soundMap.get(mpEntry.getKey()).release();
            	soundMap.remove(mpEntry.getKey());
            	break;
                }
            // If loading fails, the key stays absent and nothing plays; a player started in this
            // branch gets no completion listener.
            loadSoundFile(fileName);
            if (soundMap.containsKey(fileName)) {
                soundMap.get(fileName).start();
            }
            }
    }


    /**
     * サウンドファイルを停止
     */
     @JavascriptInterface
     public void stopSoundFile(final String fileName) {
         // Names not in the map are ignored.
         if (soundMap.containsKey(fileName)) {
             soundMap.get(fileName).stop();
             soundMap.get(fileName).release();
             soundMap.remove(fileName);
             // After release, the player is reloaded so a later playSoundFile finds the key again.
             loadSoundFile(fileName);
         }
     }

    /**
     * サウンドを解放
     */
    @JavascriptInterface
    public void releaseSoundFiles() {
        for (MediaPlayer mediaPlayer : soundMap.values()) {
            mediaPlayer.release();
        }
        // The map ends up empty but not null, so a later playSoundFile takes its else branch and
        // loads on demand.
        soundMap.clear();
        // GC実行
        System.gc();
    }

    /**
     * loadUrl is posted to the UI thread because WebView methods must run there; with a null
     * context the script is dropped, and the null checks on script and webview happen inside the
     * runnable.
     */
    private void wrapLoadUrl(final String script) {
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (script != null && webview != null) {
                        webview.loadUrl(script);
                    }
                }
            });
        }
    }

    private static boolean isWithinDir(String baseDir, File file) {
        try {
            // Both paths are made canonical, which resolves ".." and symbolic links, before they
            // are compared.
            String base = new File(baseDir + File.separator).getCanonicalPath();
            String target = file.getCanonicalPath();
            // A trailing separator is required, so base "/data/app" does not match "/data/app2/x",
            // and the base directory itself also gives false.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as lying outside the directory.
            return false;
        }
    }

    /**
     * Null until the first initSoundFiles; the other sound methods use it without a null check.
     */
    private Map<String, MediaPlayer> soundMap;

}
