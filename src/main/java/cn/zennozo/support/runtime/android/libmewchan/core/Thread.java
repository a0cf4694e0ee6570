package cn.zennozo.support.runtime.android.libmewchan.core;

/**
 * Holds the units of work that are handed from one thread to another.
 */
public final class Thread {

    /**
     * A piece of work to run on some thread.
     */
    public interface Action {
        void act();
    }

    private Thread() {
    }
}
