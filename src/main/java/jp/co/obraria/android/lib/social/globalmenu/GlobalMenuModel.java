/*
 * Holds the settings of one global menu button as plain mutable fields with paired getters and
 * setters. No method validates or derives anything, so each getter returns exactly what was last
 * set. Unset fields keep Java defaults: null for the id, label and link, 0 for the view and image
 * ids, false for the sound flag.
 */
package jp.co.obraria.android.lib.social.globalmenu;

import jp.co.obraria.android.lib.social.Consts;

/**
 * グローバルメニューボタン1つ分の設定を保持するモデル
 */
public class GlobalMenuModel {

    /**
     * ボタンの識別番号
     */
    private Consts.GLOBALMENU_NUMBER mManagementId;

    /**
     * ボタンのビューID
     */
    private int mResourceId;

    /**
     * ボタンの画像ID
     */
    private int mImageId;

    /**
     * トラッキング用のラベル
     */
    private String mGlobalMenuLinkLabel;

    /**
     * タップ時に開くリンク。null の間は Consts の既定リンクを使う。
     */
    private String mGlobalMenuLink;

    /**
     * タップ時にメニュー音を鳴らすか
     */
    private boolean mPlaySoundMode;

    public Consts.GLOBALMENU_NUMBER getManagementId() {
        return mManagementId;
    }

    /**
     * Accepts null; nothing checks that the id, view id and image id belong to the same button.
     */
    public void setManagementId(Consts.GLOBALMENU_NUMBER managementId) {
        mManagementId = managementId;
    }

    public int getResourceId() {
        return mResourceId;
    }

    public void setResourceId(int resourceId) {
        mResourceId = resourceId;
    }

    public int getImageId() {
        return mImageId;
    }

    public void setImageId(int imageId) {
        mImageId = imageId;
    }

    public String getGlobalMenuLinkLabel() {
        return mGlobalMenuLinkLabel;
    }

    public void setGlobalMenuLinkLabel(String globalMenuLinkLabel) {
        mGlobalMenuLinkLabel = globalMenuLinkLabel;
    }

    public String getGlobalMenuLink() {
        return mGlobalMenuLink;
    }

    public void setGlobalMenuLink(String globalMenuLink) {
        mGlobalMenuLink = globalMenuLink;
    }

    public boolean isPlaySoundMode() {
        return mPlaySoundMode;
    }

    public void setPlaySoundMode(boolean playSoundMode) {
        mPlaySoundMode = playSoundMode;
    }
}
