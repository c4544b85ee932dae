package com.welrotia.hybridshop.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Runs a reminder that AlarmManager scheduled: when due, the push popup shows its content.
 */
public class AlarmWorker extends Worker {

    public AlarmWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String title = data.getString("cmdtitle");
        // A standby popup that has waited its time now shows, quietly, instead of waiting again.
        if (title != null) {
            title = title.replace("[HS_STANDBY_TARGET]", "[HS_STANDBY_PROCEED]")
                    .replace("[HS_STANDBY]", "[HS_STANDBY_PROCEED]");
        }
        PushJobService.startAlertActivity(getApplicationContext(), data.getString("cmdtype"), title,
                data.getString("cmdtext"), data.getString("cmdurl"), data.getString("cmdimgurl"));
        return Result.success();
    }
}
