package jp.co.obraria.android.lib.cylibrary.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 外部ストレージ上のパスを提供するユーティリティクラス.
 */
public class FileUtil {

    /**
     * アプリ専用の外部ストレージディレクトリのパスを返す (末尾の区切り文字なし).
     * <p>
     * This is Context#getExternalFilesDir(null), the same directory SplashActivity moves the old
     * resources into. getExternalFilesDir creates the directory itself, so create needs no further
     * work.
     * </p>
     * @param context Context
     * @param create ディレクトリが無ければ作成する
     * @return e.g. "/storage/emulated/0/Android/data/&lt;package&gt;/files"
     */
    public static String getExternalStoragePackageDataDir(Context context, boolean create) {
        return context.getExternalFilesDir(null).getPath();
    }

    /**
     * 外部ストレージの Android/data ディレクトリのパスを返す (末尾の区切り文字なし).
     * @return e.g. "/storage/emulated/0/Android/data"
     */
    public static String getExternalStorageDataDirPath() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data";
    }
}
