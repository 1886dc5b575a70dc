package com.callebex.sdk.scan;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.callebex.sdk.core.tool.OtaLogger;

/**
 * Time-outs by id on the main looper: a timer that is not cancelled in time calls
 * onTimeOutReached with its id.
 */
abstract class TimedTask {

    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<Runnable> timers = new SparseArray<>();

    TimedTask(final String name) {
        this.name = name;
    }

    public abstract void onTimeOutReached(int id);

    /**
     * Starts the timer with this id, replacing one still running.
     */
    final synchronized void startTimer(final int id, final int ms) {
        cancelTimer(id);
        final Runnable timer = new Runnable() {
            @Override
            public void run() {
                synchronized (TimedTask.this) {
                    if (timers.get(id) != this) {
                        return;
                    }
                    timers.remove(id);
                }
                OtaLogger.log(Log.DEBUG, name, "time out #" + id + " after " + ms + " ms");
                onTimeOutReached(id);
            }
        };
        timers.put(id, timer);
        handler.postDelayed(timer, ms);
    }

    final synchronized void cancelTimer(final int id) {
        final Runnable timer = timers.get(id);
        if (timer != null) {
            handler.removeCallbacks(timer);
            timers.remove(id);
        }
    }
}
