/*
 * WorkManager worker that runs registerLocalNotification with the context it was built with, so
 * held and saved notification requests get scheduled in the background.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class AddedLocalNotificationWorker extends Worker {

    private static String TAG = AddedLocalNotification.TAG;

    private Context mContext;

    //constructor
    public AddedLocalNotificationWorker(Context context, WorkerParameters workerParams) {

        super(context, workerParams);
        mContext = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            CrashlyticsDLog.d(Consts.TAG, "AddedLocalNotificationWorker#doWork() Success.");
            AddedLocalNotification.registerLocalNotification(mContext);
            return ListenableWorker.Result.success();
        } catch (Throwable throwable) {
            // registerLocalNotification catches and logs exceptions inside its main block, so
            // failure is returned only for a Throwable that escapes it.
            return ListenableWorker.Result.failure();
        }
    }
}
