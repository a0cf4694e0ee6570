/*
 * Drives one scripted session through the app's launcher activity under Robolectric and prints it
 * as a narrative. user() lines mark each step, screen() lines show the launch screen's state, and
 * the app's log lines fall in between. The test asserts nothing, so it fails only if a step
 * throws. Its helpers come from VillageActivityTest, so both share the same timing and keyboard
 * simulation.
 */
package cn.zennozo.support.runtime.android.libmewchan.mewchan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static cn.zennozo.support.runtime.android.libmewchan.mewchan.VillageActivityTest.actionModeCallback;
import static cn.zennozo.support.runtime.android.libmewchan.mewchan.VillageActivityTest.pass;
import static cn.zennozo.support.runtime.android.libmewchan.mewchan.VillageActivityTest.press;
import static cn.zennozo.support.runtime.android.libmewchan.mewchan.VillageActivityTest.setVisibleHeight;
import static cn.zennozo.support.runtime.android.libmewchan.mewchan.VillageActivityTest.villageView;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a device would: the launcher activity from the
 * manifest, then a user's session with it. The app's log goes to the console.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class Launch {

    private static void user(String action) {
        System.out.println("--- the user " + action);
    }

    /**
     * Reads the current LoadingView even after it has been detached, and reports no launch screen
     * once it has no parent; the background is expected to be a ColorDrawable, as
     * setBackgroundColor leaves it.
     */
    private static void screen(Activity activity) {
        LoadingView loadingView = villageView(activity).getLoadingView();
        View logo = loadingView.getChildAt(0);
        System.out.println(loadingView.getParent() == null ? "--- the screen: no launch screen" : String.format("--- the screen: %s of colour #%08X, the logo at %d, %d of %d by %d pixels", loadingView.getClass().getSimpleName(), ((ColorDrawable)loadingView.getBackground()).getColor(), logo.getLeft(), logo.getTop(), loadingView.getWidth(), loadingView.getHeight()));
    }

    @Test
    public void run() throws Exception {
        // Sends log output to the console, so the app's log lines interleave with the narrative.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the manifest instead of naming a class, as a
        // device's launcher would.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        user("opens " + intent.getComponent().flattenToShortString());
        // setup() runs create, start, postCreate and resume, then makes the activity visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        screen(activity);
        // Lets 100 ms of main-looper time pass, the delay after which VillageActivityTest expects
        // the launch screen gone, so the second screen() line shows the state after it.
        pass(activity, 100);
        screen(activity);
        user("opens the soft keyboard");
        // Under xxhdpi, 1110 pixels is 370 points of the 470-point-high screen, leaving a
        // 100-point keyboard; 1410 pixels is the full height again.
        setVisibleHeight(activity, 1110);
        user("closes the soft keyboard");
        setVisibleHeight(activity, 1410);
        user("rotates the device");
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        user("presses Back");
        press(activity, KeyEvent.KEYCODE_BACK);
        user("presses Menu");
        press(activity, KeyEvent.KEYCODE_MENU);
        user("selects text");
        ActionMode mode = activity.startActionMode(actionModeCallback());
        mode.finish();
        user("comes back from another activity");
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
        user("switches to another app and back");
        controller.pause().stop().restart().resume();
        user("runs low on memory");
        activity.onLowMemory();
        user("closes the app");
        controller.pause().stop().destroy();
    }
}
