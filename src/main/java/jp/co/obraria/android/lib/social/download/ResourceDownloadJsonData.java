package jp.co.obraria.android.lib.social.download;

/**
 * ダウンロードするリソースの情報。
 */
public class ResourceDownloadJsonData {
    /** バージョン管理JSON（version.json）のURL */
    public String mRequestUrl;

    /** リソースの新しいハッシュ値（ダウンロード完了後に保存する） */
    public String mHashCode;
}
