/*
 * Copies the files of one assets folder into the app's external storage directory and unzips them,
 * in a background task, once per install. A preferences key built from the folder name records the
 * content version. Each asset is compared by SHA-1 with any existing copy and is recopied only
 * when they differ. The hashes are checked again before unzipping. doInBackground loads the
 * preferences that onPostExecute writes to, so the version is saved only when every file
 * succeeded.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import java.io.File;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;

public class AsyncAssetsExtractorTask extends AsyncTask<String, Integer, Boolean> {


    private Context mContext;
    private String mDefaultFileDirectory;

    //　拡張ストレージへコピーするコンテンツのバージョン情報
    private int mVersion = 0;
    private String mVersionKey;
    SharedPreferences sharedPreferences;

    public AsyncAssetsExtractorTask(Context context, String defaultFileDirectory, int version){
        mContext = context;
        mDefaultFileDirectory = defaultFileDirectory;
        // For example, folder "data" gives the key "lib_social_data".
        mVersionKey = "lib_social_"+defaultFileDirectory;
        mVersion =  version;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... mode) {
        // デフォルトデータから初回起動時に展開するディレクトリが設定されていない場合
        if(mDefaultFileDirectory == null || mDefaultFileDirectory.length() == 0){
            return false;
        }
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // -1 is the default when no version has been stored.
        int currentVersionCode = sharedPreferences.getInt(mVersionKey, -1);
        // 一度でも初期化済みであれば展開は行わない
        if(currentVersionCode == mVersion || currentVersionCode != -1){
            return true;
        }

        // assetsの指定フォルダ内の全ファイルを取得する
        Boolean result = true;
        final String[] fileList = Utils.getAssetsFiles(mContext, mDefaultFileDirectory);

        // An empty or unreadable folder returns false, so no version is saved and the next run
        // tries again.
        if(fileList == null || fileList.length < 1){
            return false;
        }
        // 外部ストレージのアプリ領域にこれからzipファイルを展開してくる
        final String externalAppPath = FileUtil.getExternalStoragePackageDataDir(mContext, true)+File.separator;
        final AssetManager manager = mContext.getResources().getAssets();

        for (int idx = 0; idx < fileList.length; idx++) {
            // 外部ストレージのアプリ領域 + "ファイル名"
            final String externalStrgPos = externalAppPath +fileList[idx];
            final String assetsPos = mDefaultFileDirectory+File.separator+fileList[idx];

            File file = new File(externalStrgPos);

            /**
             * 拡張ストレージ上にあるファイルのハッシュと、APK内のassetsのファイルとのハッシュ比較を行う。
             * ハッシュ値が一致しなければ、拡張ストレージへ上書きをしてから本来の処理を行う。
             */
            // 外部ストレージにファイルが存在するが、アップデートされてる可能性があるか比較する
            if (file.exists()) {
                String strgHash = Utils.getSha1Hash(externalStrgPos);
                String assetsHash = Utils.getSha1HashFromAssets(manager, assetsPos);

                // If either hash could not be computed, the file falls through and is recopied.
                if (strgHash != null && assetsHash != null) {
                    if (strgHash.equalsIgnoreCase(assetsHash)) {
                        continue;
                    }
                }
            }

            boolean isSuccess = Utils.copyAssetsFile(mContext, manager, mDefaultFileDirectory,fileList[idx], externalAppPath);


            // 先程コピーしてきたzipを外部ストレージ上から解凍する
            if (isSuccess) {
                String strgHash = Utils.getSha1Hash(externalStrgPos);
                String assetsHash = Utils.getSha1HashFromAssets(manager, assetsPos);
                // Unzips only when the copy matches the asset byte for byte by hash. Otherwise the
                // file counts as failed.
                if (strgHash != null && assetsHash != null) {
                    if (strgHash.equalsIgnoreCase(assetsHash)) {
                        isSuccess = Utils.unZip(fileList[idx], externalAppPath);
                    }else{
                        isSuccess = false;
                    }
                }else{
                    isSuccess = false;
                }
            }

            // 展開過程で何らかの不具合が発生したため、初期化項目のバージョン情報は未初期化のままにする
            if(!isSuccess){
                // The loop continues with the remaining files. One failure only keeps the version
                // from being saved.
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(result) {
            // commit() writes synchronously on the UI thread. It is reached only on success, when
            // sharedPreferences was loaded in doInBackground.
            sharedPreferences.edit().putInt(mVersionKey, mVersion).commit();
        }
    }


}
