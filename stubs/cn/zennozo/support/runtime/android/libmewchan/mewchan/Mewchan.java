package cn.zennozo.support.runtime.android.libmewchan.mewchan;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the Mewchan engine, which can't be had here. It runs nothing: start() opens the
 * chan at the option "path", and it writes to the Android log, tag "Mewchan", that it started
 * and each event that it receives.
 */
public class Mewchan {

    private final Map<String, Object> options;

    public Mewchan(Map<String, Object> options) {
        this.options = options;
    }

    public void start() {
        Object path = options.get("path");
        try {
            new FileInputStream((String)path).close();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the chan at " + path, e);
        }
        Log.i("Mewchan", "started on " + path);
    }

    public void dispatchEvent(Object event) {
        Log.i("Mewchan", String.valueOf(event));
    }
}
