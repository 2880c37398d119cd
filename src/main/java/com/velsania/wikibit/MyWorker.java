/*
 * A WorkManager worker whose run only writes one debug log line and reports success.
 */
package com.velsania.wikibit;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The long running work of a data message, run by WorkManager.
 */
public class MyWorker extends Worker {

    private static final String TAG = "MyWorker";

    public MyWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Nothing else happens in the run; the log line is the only visible effect.
        Log.d(TAG, "Performing long running task in scheduled job");
        // Success tells WorkManager the run finished, so it is not retried.
        return Result.success();
    }
}
