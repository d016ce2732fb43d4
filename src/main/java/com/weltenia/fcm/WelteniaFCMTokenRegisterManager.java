package com.weltenia.fcm;

/**
 * The identity sent with the FCM registration, given to WelteniaFCMUtilities.runFCM.
 * onlyOnce sends the registration only when the token is new to this device.
 */
public class WelteniaFCMTokenRegisterManager {
    private final String mAppId;
    private final String mAid;
    private final String mUserId;
    private final boolean mOnlyOnce;

    public WelteniaFCMTokenRegisterManager(String appId, String aid, String userId, boolean onlyOnce) {
        mAppId = appId;
        mAid = aid;
        mUserId = userId;
        mOnlyOnce = onlyOnce;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAid() {
        return mAid;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isOnlyOnce() {
        return mOnlyOnce;
    }
}
