package cn.zennozo.support.runtime.android.libmewutil;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Window;

import java.io.File;

/**
 * Gives the helpers the activity that hosts them.
 */
public final class ContextSolution {

    /**
     * What the helpers ask of the hosting activity; Activity itself answers each.
     */
    public interface CompatibleActivity {
        Window getWindow();
        Resources getResources();
        String getPackageName();
        File getFilesDir();
    }

    private static CompatibleActivity activity;

    private ContextSolution() {
    }

    public static void setActivity(CompatibleActivity activity) {
        ContextSolution.activity = activity;
    }

    static CompatibleActivity getActivity() {
        return activity;
    }

    public static float getScreenScale() {
        return activity.getResources().getDisplayMetrics().density;
    }

    /**
     * The strip, in pixels, that the soft keyboard covers: from the bottom of the visible
     * display frame down to the bottom of the screen, across the screen's width.
     */
    public static Rect getKeyboardFrame() {
        Rect visible = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new Rect(0, visible.bottom, metrics.widthPixels, metrics.heightPixels);
    }
}
