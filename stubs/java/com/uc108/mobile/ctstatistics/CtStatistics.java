// Stand-in for the platform's statistics service (com.uc108.mobile.ctstatistics.CtStatistics): an event
// is written to the log (tag "CtStatistics") instead of being uploaded.
package com.uc108.mobile.ctstatistics;

import android.util.Log;

import java.util.Map;

public class CtStatistics {

    private static final String TAG = "CtStatistics";

    private CtStatistics() {
    }

    /** One event: its id, a value (a duration in ms for timing events) and optional parameters. */
    public static void customEvent(String eventId, long value, Map<String, String> params) {
        Log.i(TAG, eventId + " value=" + value + (params == null ? "" : " params=" + params));
    }
}
