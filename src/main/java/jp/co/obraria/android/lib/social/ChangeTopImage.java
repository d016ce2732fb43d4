/*
 * Picks which title image to show by whether the current time has passed a fixed switch instant
 * read in Tokyo time. changeTopImageIdByTime chooses the id and stores it in the shared instance,
 * and changeTopImage then applies it, so the first must run before the second.
 */
package jp.co.obraria.android.lib.social;

import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ChangeTopImage {
    private static ChangeTopImage instance = null;

    private static final String CHANGE_TIME_STRING = "2023-06-14 11:00:00";
    private Date changeTimeDate = null;
    private Integer titleImageId;

    private ChangeTopImage() {
        CrashlyticsDLog.d(Consts.TAG, "ChangeTopImage#ChangeTopImage is start.");

        //切り替える日付の変数宣言
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Without this the string would be read in the device's time zone, which moves the switch
        // instant.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            changeTimeDate = sdf.parse(CHANGE_TIME_STRING);
        } catch (Exception e) {
            CrashlyticsDLog.e(Consts.TAG,
                    "jp.co.obraria.android.lib.social.ChangeTopImage()"
                    + " in the Exception. e.Message:" + e.getMessage());
        }
        CrashlyticsDLog.d(Consts.TAG, "ChangeTopImage#ChangeTopImage is end.");
    }

    public static ChangeTopImage getInstance() {
        if (instance == null) {
            instance = new ChangeTopImage();
        }
        return instance;
    }

    public void changeTopImageIdByTime(Integer beforeId, Integer afterId) {
        CrashlyticsDLog.d(Consts.TAG, "ChangeTopImage#changeTopImageIdByTime is start.");

        //現在の日付
        long now = System.currentTimeMillis();
        titleImageId = beforeId;

        // The comparison is inclusive: at the switch instant afterId is chosen, and one
        // millisecond earlier beforeId stays.
        if (changeTimeDate.getTime() <= now) {
            titleImageId = afterId;
        }

        CrashlyticsDLog.d(Consts.TAG, "ChangeTopImage#changeTopImageIdByTime is end.");
    }


    /**
     * titleImageId must already be set by changeTopImageIdByTime, since it is unboxed to an int
     * for setImageResource.
     */
    public void changeTopImage(ImageView imageView) {
        CrashlyticsDLog.d(Consts.TAG, "ChangeTopImage#changeTopImage is start.");
        if (imageView == null) {
            CrashlyticsDLog.d(Consts.TAG, "ChangeTopImage#changeTopImage imageView is null end.");
            return;
        }

        //表示する画像を指定
        imageView.setImageResource(titleImageId);
        CrashlyticsDLog.d(Consts.TAG, "ChangeTopImage#changeTopImage is end.");
    }
}
