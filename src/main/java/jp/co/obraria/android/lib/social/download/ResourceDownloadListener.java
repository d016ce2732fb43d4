package jp.co.obraria.android.lib.social.download;

/**
 * ResourceDownloadManagerの問い合わせ結果を受け取る。どちらもメインスレッドで呼ばれる。
 */
public interface ResourceDownloadListener {

    /**
     * ダウンロードするデータが無い場合、またはエラーの場合。
     *
     * @param mode        ResourceDownloadManager.RESULT_* の値（1000以上はエラー）
     * @param errorNumber エラー時のステータスコード
     */
    void onResult(int mode, int errorNumber);

    /**
     * ダウンロードするデータがある場合。
     *
     * @param jsonData バージョン管理JSONのURLと新しいハッシュ値
     */
    void onJsonData(ResourceDownloadJsonData jsonData);
}
