package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Stand-in for Firebase JobDispatcher's JobParameters: the job's extras, and the start that the
 * stand-in service ran it for.
 */
public class JobParameters {

    private final Bundle extras;
    final int startId;

    public JobParameters(Bundle extras, int startId) {
        this.extras = extras;
        this.startId = startId;
    }

    public Bundle getExtras() {
        return extras;
    }
}
