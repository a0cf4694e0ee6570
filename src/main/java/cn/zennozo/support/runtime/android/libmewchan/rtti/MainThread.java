package cn.zennozo.support.runtime.android.libmewchan.rtti;

import android.os.Handler;
import android.os.Looper;

import cn.zennozo.support.runtime.android.libmewchan.core.Thread;

/**
 * Runs actions on the main thread.
 */
public final class MainThread {

    private MainThread() {
    }

    /**
     * Runs the action on the main looper once delayMillis have passed.
     */
    public static void schedule(final Thread.Action action, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                action.act();
            }
        }, delayMillis);
    }
}
