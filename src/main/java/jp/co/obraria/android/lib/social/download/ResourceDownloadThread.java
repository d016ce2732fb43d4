/*
 * Downloads one URL to one file on its own thread, through a download helper that run() builds.
 * interrupt() cancels that helper if run() has already created it, then sets the normal thread
 * interrupt. Failure is reported only through the isError flag, which run() sets when a setter or
 * download() throws. The flag means something only after the thread has finished, for example
 * after join().
 */
package jp.co.obraria.android.lib.social.download;

import android.content.Context;

import com.weltenia.commons.file.WelteniaDownloadHelper;

import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;

/**
 * 指定したURLのファイルを指定したパスにダウンロードするスレッド。
 * 失敗したかどうかはスレッド終了後にisError()で取得する。interrupt()でダウンロードを中断する。
 */
public class ResourceDownloadThread extends Thread {

    private Context mContext;
    private String mUrl;
    private String mFilePath;
    /**
     * Volatile because run() writes it on the download thread while interrupt() reads it on the
     * caller's thread. An interrupt that comes before run() has created the helper cancels
     * nothing.
     */
    private volatile WelteniaDownloadHelper mHelper;
    private volatile boolean isError = false;

    /**
     * @param context      Context
     * @param url          ダウンロードするURL
     * @param destFilePath 保存先の絶対パス
     */
    public ResourceDownloadThread(Context context, String url, String destFilePath) {
        mContext = context;
        mUrl = url;
        mFilePath = destFilePath;
    }

    /**
     * ダウンロードに失敗したかを取得。
     *
     * @return true:失敗、false:成功（または未完了）
     */
    public boolean isError() {
        return isError;
    }

    /**
     * ダウンロードを中断する。
     */
    @Override
    public void interrupt() {
        if (mHelper != null) {
            mHelper.cancel();
        }
        super.interrupt();
    }

    @Override
    public void run() {
        mHelper = new WelteniaDownloadHelper(mContext);
        mHelper.setSaveDir(WelteniaDownloadHelper.SaveDir.SAVE_DIR_EXTERNAL);
        try {
            mHelper.setUrl(mUrl);
            mHelper.setFilePath(mFilePath);
            mHelper.setUserAgent(CyLauncherManager.getInstance().getUserAgent());
            mHelper.download();
        } catch (Exception e) {
            isError = true;
            DLog.e(Consts.TAG, "ResourceDownloadThread#run() Exception: ", e);
        }
    }
}
