/*
 * Receives Firebase Cloud Messaging pushes and registration tokens for the app. onMessageReceived
 * copies the data payload into a map and a Bundle, then either hands the Bundle to
 * WelteniaFCMUtilities.addNotification or launches WelteniaCustomDialogActivity after setting
 * static fields on WelteniaFCMUtilities. When the system has notifications turned off for the app,
 * it unregisters from FCM instead. onNewToken first stores the token AES-encrypted in the
 * "lib_fcm" preferences and then sends registration info, so the saved ID is updated before the
 * send runs.
 */
package com.weltenia.fcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;

import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.crypto.aes.WelteniaAES;
import com.weltenia.crypto.aes.WelteniaAESUtility;
import com.weltenia.util.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class WelteniaFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "WelteniaFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message){
        // The HashMap copy is kept alongside the Bundle because a HashMap is Serializable and can
        // go into the static field and the intent extra. The Bundle form is what addNotification
        // takes.
        HashMap<String, String> map = new HashMap<>();
        map.putAll(message.getData());
        Bundle params = new Bundle();
        for(Map.Entry<String, String> entry : map.entrySet()){
            params.putString(entry.getKey(), entry.getValue());
        }
        WelteniaDLog.d("COM.WELTENIA.FCM", TAG + ": From: " + message.getFrom());
        if (message.getData().size() > 0){
            WelteniaDLog.d("COM.WELTENIA.FCM",TAG + ": Message data payload: " + message.getData());
        }
        if (message.getNotification() != null){
            WelteniaDLog.d("COM.WELTENIA.FCM",TAG + ": Message Notification Body: " + message.getNotification().getBody());
        }
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("lib_fcm",  MODE_PRIVATE);
        // The stored preference gates the custom dialog here and the notification in addNotification
        boolean willSendNotification = prefs.getBoolean("lib_fcm_willSendNotification", true);
        // When the user has blocked notifications for the app, nothing is shown and the else
        // branch unregisters from FCM instead.
        boolean isNotificationEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        if(isNotificationEnabled) {
            PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            // Custom dialog pushes are shown as an activity only while the screen is off
            if(!map.containsKey("customDialog") || pm.isInteractive()){
                WelteniaFCMUtilities.addNotification(getApplicationContext(), params);
            } else if (willSendNotification) {
                // These statics are set before the activity starts so that they hold this push's
                // data when it launches. A later custom push overwrites them.
                WelteniaFCMUtilities.IS_CUSTOM_PUSH = true;
                WelteniaFCMUtilities.NOTIFICATION_PARAM = map;
                Intent intent = new Intent(getApplicationContext().getApplicationContext(), WelteniaCustomDialogActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("packageName", getApplicationContext().getPackageName());
                intent.putExtra("dialogUrl", map.get("dialogUrl"));
                intent.putExtra("notificationParam", map);
                safedk_GencyFirebaseMessagingService_startActivity_d091ec12d7aab9aec38dfeec06c90d38(this, intent);
            }
        }else {
            try{
                WelteniaFCMUtilities.unregisterFCM(getApplicationContext());
            }catch (IOException e){
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onNewToken(String token) {
        WelteniaDLog.d("COM.WELTENIA.FCM",TAG + ":onTokenRefresh: Refreshed token");
        // The token is stored locally before registration info is sent.
        saveRegistrationID(token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token){
        try {
            // Exceptions from sending are caught and logged, so a failed send does not propagate
            // out of onNewToken.
            WelteniaFCMUtilities.sendRegistrationInfo(this, WelteniaFCMUtilities.getAllowCustomizationEveryLaunch());
        }catch (Exception e){
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ":sendRegistrationToServer: " + e.toString());
        }
    }

    private void saveRegistrationID(String token){
        try {
            // The stored value is Base64 of AES ciphertext. An empty string means no ID is saved
            // yet, so decryption is skipped and the comparison below is made against "".
            String currentRegistrationId = WelteniaFCMUtilities.getLocalRegistrationID(getApplicationContext());
            if (!"".equals(currentRegistrationId)){
                byte[] currentPlainText = WelteniaAES.decrypt(WelteniaAESUtility.decodeToByteByBase64(currentRegistrationId), Utils.c("jdaY@`S4S$0v71`0Tw6Cv^)Wp>wx\\2>l"), Utils.c("Cc@^Y!7x\\MW|xyuC"));
                currentRegistrationId = WelteniaAESUtility.encodeToStringByUTF8(currentPlainText);
            }
            if (null != token){
                // The preferences are written only when the decrypted old ID differs from the
                // token, which avoids rewriting them for the same value. A null token leaves the
                // stored ID untouched.
                if(!currentRegistrationId.equals(token)){
                    byte[] cipherText = WelteniaAES.encrypt(WelteniaAESUtility.decodeToByteByUTF8(token), Utils.c("jdaY@`S4S$0v71`0Tw6Cv^)Wp>wx\\2>l"), Utils.c("Cc@^Y!7x\\MW|xyuC"));
                    String registrationID = WelteniaAESUtility.encodeToStringByBase64(cipherText);
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("lib_fcm",  MODE_PRIVATE);
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString("lib_fcm_registration_ID", registrationID);
                    // commit writes synchronously, so the new ID is persisted before
                    // sendRegistrationToServer runs.
                    ed.commit();
                }
            }
        }catch (InvalidKeyException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ":saveRegistrationID: " + e.toString());
        }catch (NoSuchAlgorithmException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ":saveRegistrationID: " + e.toString());
        }catch (NoSuchPaddingException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ":saveRegistrationID: " + e.toString());
        }catch (InvalidAlgorithmParameterException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ":saveRegistrationID: " + e.toString());
        }catch (IllegalBlockSizeException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ":saveRegistrationID: " + e.toString());
        }catch (BadPaddingException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ":saveRegistrationID: " + e.toString());
        }
    }

    /**
     * Wraps startActivity: it logs the call, returns without starting anything when the intent is
     * null, and reports the intent to BrandSafetyUtils.detectAdClick before starting the activity
     * on the given service.
     */
    public static void safedk_GencyFirebaseMessagingService_startActivity_d091ec12d7aab9aec38dfeec06c90d38(WelteniaFirebaseMessagingService service, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/weltenia/fcm/WelteniaFirebaseMessagingService;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "com.google.firebase.messaging");
        service.startActivity(intent);
    }
}
