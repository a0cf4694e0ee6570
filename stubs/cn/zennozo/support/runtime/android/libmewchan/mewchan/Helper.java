package cn.zennozo.support.runtime.android.libmewchan.mewchan;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the engine's helper bridge, which can't be had here: it writes each action that
 * it receives to the Android log, tag "Helper".
 */
public final class Helper {

    private Helper() {
    }

    public static void executeAction(Map<String, Object> action) {
        Log.i("Helper", String.valueOf(action));
    }
}
