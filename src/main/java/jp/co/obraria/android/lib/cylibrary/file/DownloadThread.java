/*
 * Runs one file download on a background thread. It configures a WelteniaDownloadHelper with the
 * external save directory, the URL, the target path and the launcher's user agent, then starts the
 * download. Failures are logged under the thread's name and not rethrown, so the thread simply
 * ends and the caller gets no error back from it. cancel() forwards to the same helper instance
 * that run() configures.
 */
package jp.co.obraria.android.lib.cylibrary.file;

import android.content.Context;

import com.weltenia.commons.file.WelteniaDownloadHelper;

import java.io.IOException;
import java.net.MalformedURLException;

import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

import org.apache.http.HttpException;

public class DownloadThread extends Thread {

    private Context context;
    private String zipUrl;
    private String filePath;
    private final WelteniaDownloadHelper mHelper;

    public DownloadThread(Context context, String zipUrl, String filePath) {
        this.context = context;
        this.zipUrl = zipUrl;
        this.filePath = filePath;
        // The helper is built here, so a cancel() that comes before run() is not lost.
        mHelper = new WelteniaDownloadHelper(context);
    }

    public void cancel() {
        mHelper.cancel();
    }

    @Override
    public void run() {
        mHelper.setSaveDir(WelteniaDownloadHelper.SaveDir.SAVE_DIR_EXTERNAL);
        try {
            mHelper.setUrl(zipUrl);
            mHelper.setFilePath(filePath);
            // The user agent is read from the CyLauncherManager singleton when the thread runs,
            // not when it is constructed.
            mHelper.setUserAgent(CyLauncherManager.getInstance().getUserAgent());
            mHelper.download();
        } catch (MalformedURLException e) {
            DLog.e(this.getName(), "MalformedURLException: ", e);
        } catch (HttpException e) {
            DLog.e(this.getName(), "HttpException: ", e);
        } catch (IOException e) {
            DLog.e(this.getName(), "IOException: ", e);
        } catch (Exception e) {
            DLog.e(this.getName(), "Exception: ", e);
        }
    }
}
