package com.weltenia.commons.file;

import android.content.Context;

import org.apache.http.HttpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * URLの内容をファイルにダウンロードする.
 * <p>
 * Set the URL and the file path, then call download() off the main thread. cancel() may be called
 * from any thread; download() then stops and deletes the partial file.
 * </p>
 */
public class WelteniaDownloadHelper {
    private static final int TIMEOUT = 30000;

    /** A relative file path lies under this directory. */
    public enum SaveDir {
        /** Context#getExternalFilesDir(null) */
        SAVE_DIR_EXTERNAL,
        /** Context#getFilesDir() */
        SAVE_DIR_INTERNAL
    }

    private final Context mContext;
    private SaveDir mSaveDir = SaveDir.SAVE_DIR_EXTERNAL;
    private URL mUrl;
    private String mFilePath;
    private String mUserAgent;
    private volatile boolean mCancelled = false;

    public WelteniaDownloadHelper(Context context) {
        mContext = context;
    }

    public void setSaveDir(SaveDir saveDir) {
        mSaveDir = saveDir;
    }

    public void setUrl(String url) throws MalformedURLException {
        mUrl = new URL(url);
    }

    /**
     * @param filePath 保存先. An absolute path is used as it is.
     */
    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * ダウンロードを中止する.
     */
    public void cancel() {
        mCancelled = true;
    }

    /**
     * ダウンロードする. Returns when the file is complete or the download was cancelled.
     * @throws HttpException the server answered with a status other than 200
     * @throws IOException the connection or the file failed
     */
    public void download() throws HttpException, IOException {
        File file = new File(mFilePath);
        if (!file.isAbsolute()) {
            file = new File(mSaveDir == SaveDir.SAVE_DIR_EXTERNAL ? mContext.getExternalFilesDir(null) : mContext.getFilesDir(), mFilePath);
        }
        HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (mUserAgent != null) {
                connection.setRequestProperty("User-Agent", mUserAgent);
            }
            int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw new HttpException("status code " + statusCode + ": " + mUrl);
            }
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while (!mCancelled && (length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
                in.close();
            }
            if (mCancelled) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
