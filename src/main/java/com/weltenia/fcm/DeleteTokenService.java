/*
 * Replaces this device's Firebase Cloud Messaging token when the service receives an intent.
 * onHandleIntent logs the stored ID, asks Firebase to delete the current token, clears the local
 * copy and blocks until the deletion task finishes. It then requests a new token. When that
 * arrives, saveRegistrationID decrypts the stored ID and compares it, writing the new token
 * AES-encrypted and Base64-encoded to the private "lib_fcm" preferences only if it differs.
 */
package com.weltenia.fcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.crypto.aes.WelteniaAES;
import com.weltenia.crypto.aes.WelteniaAESUtility;
import com.weltenia.util.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * IntentService runs onHandleIntent on a worker thread, which is what allows the blocking
 * Tasks.await call below.
 */
public class DeleteTokenService extends IntentService {
    public static final String TAG = DeleteTokenService.class.getSimpleName();

    /**
     * Android instantiates a service through its public no-argument constructor, so this one must
     * stay.
     */
    public DeleteTokenService() {
        super(TAG);
    }

    public DeleteTokenService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            WelteniaDLog.d("COM.WELTENIA.FCM", "Token before deletion: " + WelteniaFCMUtilities.getLocalRegistrationID(this));

            // Delete Instance ID token. The new token is fetched only once the deletion has completed.
            Task<Void> deletion = FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        WelteniaDLog.d("COM.WELTENIA.FCM", "Token deleted");
                    } else {
                        WelteniaDLog.e("COM.WELTENIA.FCM", "Unable to delete token");
                    }
                }
            });

            // The local copy is cleared right after the deletion is started, so it is gone even if
            // that deletion later fails.
            WelteniaFCMUtilities.deleteLocalRegistrationID(this);

            // Fetch a new token and store it.
            Tasks.await(Tasks.whenAllComplete(deletion));
            // whenAllComplete succeeds whether deletion succeeded or failed, so a new token is
            // requested in both cases.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        String token = task.getResult();
                        WelteniaDLog.d("COM.WELTENIA.FCM", "FirebaseMessaging token:" + token);
                        // Only a non-null result is saved; a failed task is only logged.
                        if (token != null)
                            saveRegistrationID(token);
                    } else {
                        WelteniaDLog.e("COM.WELTENIA.FCM", "Unable to get FirebaseMessaging token");
                    }
                }
            });
        }
        catch (Exception e) {
            // Any exception ends the run after printing it, including a failure of Tasks.await,
            // and in that case no new token is requested.
            e.printStackTrace();
        }
    }

    /**
     * Stores the token only when it differs from the decrypted stored value, so an unchanged token
     * causes no write.
     */
    private void saveRegistrationID(String registration_ID) {
        WelteniaDLog.d("COM.WELTENIA.FCM", "GsaveRegistrationID token = " + registration_ID);
        try {
            String readRegistrationID = WelteniaFCMUtilities.getLocalRegistrationID(getApplicationContext());
            // A non-empty stored value is Base64-decoded and then decrypted with the same two
            // Utils.c results that the encrypt call below uses. An empty value is compared as it
            // is.
            if ("".equals(readRegistrationID) != true)
                readRegistrationID = WelteniaAESUtility.encodeToStringByUTF8(
                    WelteniaAES.decrypt(
                        WelteniaAESUtility.decodeToByteByBase64(readRegistrationID),
                        Utils.c("jdaY@`S4S$0v71`0Tw6Cv^)Wp>wx\\2>l"), Utils.c("Cc@^Y!7x\\MW|xyuC")));

            if (readRegistrationID.equals(registration_ID) == false) {
                // Store the new ID encrypted.
                registration_ID = WelteniaAESUtility.encodeToStringByBase64(WelteniaAES.encrypt(
                    WelteniaAESUtility.decodeToByteByUTF8(registration_ID),
                    Utils.c("jdaY@`S4S$0v71`0Tw6Cv^)Wp>wx\\2>l"), Utils.c("Cc@^Y!7x\\MW|xyuC")));

                // The preference file "lib_fcm" and the key "lib_fcm_registration_ID" are where
                // the encrypted ID is read and written.
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("lib_fcm_registration_ID", registration_ID);
                // commit writes synchronously before returning.
                editor.commit();
            }
        }
        catch (InvalidKeyException e) {
            // Each crypto failure is logged with TAG, and nothing is stored.
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ": " + e.toString());
        }
        catch (NoSuchAlgorithmException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ": " + e.toString());
        }
        catch (NoSuchPaddingException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ": " + e.toString());
        }
        catch (InvalidAlgorithmParameterException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ": " + e.toString());
        }
        catch (IllegalBlockSizeException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ": " + e.toString());
        }
        catch (BadPaddingException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ": " + e.toString());
        }
    }
}
