/*
 * Holds one scheduled notification and converts it to and from a JSONObject, using the same seven
 * field names both ways so that an alarm saved by toJSON reads back unchanged through the JSON
 * constructor. The constructor from values derives the stored key and request code, while the JSON
 * constructor takes both as stored, so they stay stable across saves.
 */
package com.weltenia.schedulednotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scheduled notification. The key is kept as the md5 of the key given to the constructor,
 * which is how WelteniaAlarmStore looks alarms up. The request code, derived from that key, is the
 * PendingIntent request code and the notification id; it is saved with the alarm.
 */
public class WelteniaAlarm {
    private static final String JSON_KEY = "key";
    private static final String JSON_DESCRIPTION = "description";
    private static final String JSON_TRIGGER_AT_MILLIS = "triggerAtMillis";
    private static final String JSON_INTERVAL_MILLIS = "intervalMillis";
    private static final String JSON_TYPE = "type";
    private static final String JSON_IS_ENABLED = "isEnabled";
    private static final String JSON_REQUEST_CODE = "requestCode";

    private String mKey;
    private String mNotificationDescription;
    private long mTriggerAtiMillis;
    private long mIntervalMillis;
    private String mType;
    /**
     * New alarms start enabled; only setIsEnabled or a stored value turns them off.
     */
    private boolean mIsEnabled = true;
    private int mRequestCode;

    /**
     * type is "repeating", "one time" or "changeable".
     */
    public WelteniaAlarm(String key, String description, long triggerAtMillis, long intervalMillis, String type) {
        // The given key is replaced by its hash here, so getKey never returns the caller's
        // original key.
        mKey = Utils.md5(key);
        mNotificationDescription = description;
        mTriggerAtiMillis = triggerAtMillis;
        mIntervalMillis = intervalMillis;
        mType = type;
        // This is String.hashCode of the hashed key. It may be negative, and two different keys
        // whose hashed strings collide get the same code.
        mRequestCode = mKey.hashCode();
    }

    public WelteniaAlarm(JSONObject json) throws JSONException {
        // The stored key is already hashed, so it is read as it is; hashing it again would change
        // it.
        mKey = json.getString(JSON_KEY);
        mNotificationDescription = json.getString(JSON_DESCRIPTION);
        mTriggerAtiMillis = json.getLong(JSON_TRIGGER_AT_MILLIS);
        mIntervalMillis = json.getLong(JSON_INTERVAL_MILLIS);
        mType = json.getString(JSON_TYPE);
        // Every field is required: getString, getLong, getBoolean and getInt throw JSONException
        // when one is missing or of the wrong type.
        mIsEnabled = json.getBoolean(JSON_IS_ENABLED);
        mRequestCode = json.getInt(JSON_REQUEST_CODE);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_KEY, mKey);
        json.put(JSON_DESCRIPTION, mNotificationDescription);
        json.put(JSON_TRIGGER_AT_MILLIS, mTriggerAtiMillis);
        json.put(JSON_INTERVAL_MILLIS, mIntervalMillis);
        json.put(JSON_TYPE, mType);
        json.put(JSON_IS_ENABLED, mIsEnabled);
        json.put(JSON_REQUEST_CODE, mRequestCode);
        return json;
    }

    public String getKey() {
        return mKey;
    }

    public String getNotificationDescription() {
        return mNotificationDescription;
    }

    public long getTriggerAtiMillis() {
        return mTriggerAtiMillis;
    }

    /**
     * Only the trigger time changes; the key and request code stay the same.
     */
    public void setTriggerAtiMillis(long triggerAtMillis) {
        mTriggerAtiMillis = triggerAtMillis;
    }

    public long getIntervalMillis() {
        return mIntervalMillis;
    }

    public String getType() {
        return mType;
    }

    public boolean isIsEnabled() {
        return mIsEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    @Override
    public String toString() {
        return "WelteniaAlarm{key=" + mKey + ", description=" + mNotificationDescription + ", type=" + mType
                + ", triggerAtMillis=" + mTriggerAtiMillis + ", intervalMillis=" + mIntervalMillis
                + ", isEnabled=" + mIsEnabled + ", requestCode=" + mRequestCode + "}";
    }
}
