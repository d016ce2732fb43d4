package jp.co.obraria.android.lib.cylibrary.tracker;

import android.content.Context;

import com.weltenia.track.WelteniaTracker;
import com.weltenia.track.WelteniaTrackerBuilders;

import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * Starts the shared WelteniaTracker and sends custom tracks through it.
 */
public class CyTracker {

    private static final String TAG = "CYLibrary.CyTracker";

    /**
     * Initialises the shared WelteniaTracker with aid as auuid and the device ID as duuid. Call it
     * from Application.onCreate with the application context, so the tracker registers its
     * activity lifecycle listener (init, session start and end are then sent automatically).
     *
     * @param context the application context
     * @param aid the app's AID; when null, the common AID is used instead
     */
    public static void initialize(Context context, String aid) {
        // WelteniaTracker refuses a null auuid with IllegalArgumentException. Here that would stop
        // Application.onCreate, so the common AID stands in, and without any AID tracking is off.
        if (aid == null) {
            aid = UserId.getAppId(context);
        }
        if (aid == null) {
            DLog.e(TAG, "CyTracker#initialize() AID is null, tracking is disabled.");
            return;
        }
        WelteniaTracker.initializeSharedInstance(context, null, aid, UserId.getDeviceID(context));
    }

    /**
     * Sends value as custom02. Does nothing if initialize did not start the tracker.
     */
    public static void sendCustomTrack02(String value) {
        WelteniaTracker tracker = WelteniaTracker.sharedInstance();
        if (tracker == null) {
            return;
        }
        tracker.sendCustomTrack(new WelteniaTrackerBuilders.CustomTrackBuilder().setCustom2Value(value).build());
    }
}
