/*
 * Downloads a zip from a URL in the background, checks its SHA-1 against an expected value, and
 * unzips it into the app's external storage directory. The parameters are the URL and then the
 * hash, and the zip file name is the last path segment of the URL. The download runs on a
 * DownloadThread that this task polls every 100 ms for cancellation. The outcome goes back to
 * DialogManager. Success loads its success URL. Failure deletes the file and shows the error
 * layout. Cancellation deletes the file and reports failure.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

import jp.co.obraria.android.lib.cylibrary.file.DownloadThread;
import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.social.Consts;

public class AsyncDownloadTask extends AsyncTask<String, Integer, Boolean> {

    private Context mContext;
    private final String mExternalAppPath;
    private File mTargetFile;

    private DownloadThread mDownloader ;
    private DialogManager mDialogManager;

    public AsyncDownloadTask(Context context, DialogManager dialogManager){
        mContext = context;
        mDialogManager = dialogManager;
        mExternalAppPath = FileUtil.getExternalStoragePackageDataDir(mContext, true)+File.separator;
    }

    /**
     *
     * @params zipURL
     * @params Hash Hash SHA-1 Hash
     *
     * @return SUCCESS:true ERROR:false
     */
    @Override
    protected Boolean doInBackground(String... params) {
        // Downloading requires mounted external storage.
        boolean isDownloadStart = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if(isDownloadStart == false){
            return false;
        }

        // Both URL and hash must be non-empty. Fewer than two parameters would throw
        // ArrayIndexOutOfBoundsException here.
        if(params[0] == null || params[1] == null || params[0].length() == 0 || params[1].length() == 0){
            return false;
        }

        // URL
        final String zipURL = params[0];
        // SHA-1Hash
        final String hash = params[1];

        // ダウンロードするzipファイル名を取得する
        final String[] urlElements = zipURL.split("/");
        // For example, "x/y/data.zip" splits into ["x","y","data.zip"], giving "data.zip".
        final String zipName = urlElements[urlElements.length -1];

        // ダウンロード時にzip展開先のファイルへフルパスを取得する
        final String zipAppPathName = mExternalAppPath + zipName;
        mTargetFile = new File(zipAppPathName);

        // do-while(false) runs once, so each break jumps to the final return false.
        do{
            // 既存のファイルが存在している場合にセキュリティに利便性から一旦削除
            if(mTargetFile.exists()){
                mTargetFile.delete();
            }

            // After the delete above, this branch runs only when that delete failed.
            if(mTargetFile.exists()){
                // ファイルが存在しているので、中身のハッシュを取得し、正しいものかチェックする
                final String sha1Hash = Utils.getSha1Hash(zipAppPathName);
                // ハッシュの内容が一致しているか比較する
                if(sha1Hash != null && sha1Hash.equalsIgnoreCase(hash)){
                    //　既に存在しているzipが同一の場合には、解凍のみ行い処理を終了する
                    return Utils.unZip(zipName, mExternalAppPath);
                }else{
                    // ハッシュ値が一致しなかったので、このファイルは不完全なものと判断されるためファイルを削除
                    mTargetFile.delete();
                }
            }

            if (isCancelled()) {
                // キャンセルが押されたとき
                return false;
            }

            // 新しくzipファイルをダウンロードする
            mDownloader = new DownloadThread(mContext, zipURL, zipAppPathName);
            mDownloader.start();

            try {
                // すべてのダウンロードを待機する。
                while (mDownloader.isAlive()) {
                    // interrupt() is repeated on each poll while cancelled, until the thread ends.
                    if (isCancelled()) {
                        mDownloader.interrupt();
                    }
                    // cancel(true) interrupts this task's thread, so this sleep throws
                    // InterruptedException and the task returns false.
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // 不完全なzipを念のため
                Consts.saveException(Consts.TAG, "AsyncDownloadTask#doInBackground() InterruptedException", e);
                return false;
            }

            if(isCancelled()){
                // キャンセルが押されたとき
                return false;
            }

            // ダウンロードしてきたzipファイルの存在を確認する
            if (mTargetFile.exists() == false) {
                // A missing file after the download returns false. onPostExecute then shows the
                // error.
                break;
            }

            if(isCancelled()){
                // キャンセルが押されたとき
                return false;
            }

            // ファイルが存在しているので、中身のハッシュを取得し、正しいものかチェックする
            final String sha1Hash = Utils.getSha1Hash(zipAppPathName);
            // ハッシュの内容が一致しているか比較する
            if(sha1Hash == null || sha1Hash.equalsIgnoreCase(hash) == false) {
                // A hash mismatch returns false, and onPostExecute deletes the bad zip.
                break;
            }

            if(isCancelled()){
                // キャンセルが押されたとき
                return false;
            }

            // 先程ダウンロードしてきたzipを外部ストレージ上から解凍する
            return Utils.unZip(zipName, mExternalAppPath);
        }while(false);
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(result){
            mDialogManager.setResult(result);
        }else {
            // zipが存在したり、中身の処理ファイルハッシュ値が一致し無かった時の
            if(mTargetFile != null && mTargetFile.exists()) {
                mTargetFile.delete();
            }
            mDialogManager.showErrorDialog();
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mDownloader != null && mDownloader.isAlive()) {
            mDownloader.cancel();
        }

        if(mTargetFile != null && mTargetFile.exists()) {
            mTargetFile.delete();
        }
        // Reports failure, so the dialog is dismissed and the error URL is loaded.
        mDialogManager.setResult(false);

    }
}
