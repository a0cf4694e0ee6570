/*
 * Checks what VillageActivity passes on by reading the Android log back: tag "Helper" for actions,
 * tag "Mewchan" for the engine's start and its events. Each test drives a fresh controller through
 * lifecycle calls, key presses, action modes, configuration or display changes. It lets simulated
 * main-looper time pass with pass() and compares the logged messages as strings. The static
 * helpers are shared with Launch.
 */
package cn.zennozo.support.runtime.android.libmewchan.mewchan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VillageActivityTest {

    /**
     * The launch action that Helper should get during setup and that Mewchan should get after
     * willFinishLaunching.
     */
    private static final String LAUNCHED = "{event=android.application.didFinishLaunching, launchOptions=null}";

    /**
     * JUnit makes a new instance per test, so each test gets its own unlaunched activity.
     */
    private final ActivityController<VillageActivity> controller = Robolectric.buildActivity(VillageActivity.class);

    static void pass(Activity activity, long millis) {
        // Advances the main looper's clock by millis and runs the tasks due by then, such as ones
        // posted through MainThread.schedule.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void press(Activity activity, int keyCode) {
        // A full press: both the down and the up event go through dispatchKeyEvent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Shrinks the visible display to that many pixels, as a soft keyboard does, lays out and lets
     * the keyboard batch pass.
     */
    static void setVisibleHeight(Activity activity, int pixels) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(pixels);
        // The resize is followed by a global-layout dispatch so that listeners on the decor view
        // see the new visible frame.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        pass(activity, 50);
    }

    static ActionMode.Callback actionModeCallback() {
        return new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning true lets the mode start; false would cancel it and startActionMode
                // would return null.
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        };
    }

    private static List<String> log(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String event(String name) {
        return "{event=android.application." + name + "}";
    }

    static VillageView villageView(Activity activity) {
        // The content frame's first child is expected to be the VillageView; the cast fails
        // otherwise.
        return (VillageView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Launches the activity and lets Mewchan start. */
    private VillageActivity start() {
        VillageActivity activity = controller.setup().get();
        pass(activity, 100);
        return activity;
    }

    /** What reached Mewchan after its start and the four launch events. */
    private static List<String> sent() {
        List<String> messages = log("Mewchan");
        // Skips the "started on" line and the four launch events; throws if Mewchan got fewer than
        // five messages.
        return messages.subList(5, messages.size());
    }

    @Test
    public void launchShowsTheLaunchScreenAndTellsHelperAtOnce() {
        // No looper time passes here, so Helper already has the launch action while Mewchan has
        // not started and the LoadingView is still attached.
        VillageActivity activity = controller.setup().get();
        assertEquals(Arrays.asList(LAUNCHED), log("Helper"));
        assertEquals(Arrays.asList(), log("Mewchan"));
        assertSame(villageView(activity), villageView(activity).getLoadingView().getParent());
    }

    @Test
    public void launchScreenTakesTheShippedSettings() {
        LoadingView loadingView = villageView(controller.setup().get()).getLoadingView();
        assertEquals(Color.rgb(50, 184, 173), ((ColorDrawable)loadingView.getBackground()).getColor());
        View logo = loadingView.getChildAt(0);
        assertTrue(logo.getLeft() > 0 && logo.getTop() > 0);
        // Equal margins on opposite sides mean a centred logo, as equal location factors such as
        // the default {1, 1, 1, 1} give.
        assertEquals(loadingView.getWidth() - logo.getRight(), logo.getLeft());
        assertEquals(loadingView.getHeight() - logo.getBottom(), logo.getTop());
    }

    @Test
    public void mewchanStartsAfter100MillisAndGetsTheQueuedEventsInOrder() {
        VillageActivity activity = controller.create().start().postCreate(null).resume().get();
        // 99 then 1 more millisecond pins the start to exactly 100 ms: nothing at 99, everything
        // at 100.
        pass(activity, 99);
        assertEquals(Arrays.asList(), log("Mewchan"));
        pass(activity, 1);
        List<String> messages = log("Mewchan");
        // The chan path ends in res/raw/android.chan under an absolute directory, the form
        // StorageSolution.ensureResourceOutside returns for that resource.
        assertTrue(messages.get(0), messages.get(0).matches("started on /.*/res/raw/android\\.chan"));
        assertEquals(Arrays.asList("{event=android.application.willFinishLaunching, launchOptions=null}", LAUNCHED, event("willEnterForeground"), event("didBecomeActive")), messages.subList(1, messages.size()));
        assertNull(villageView(activity).getLoadingView().getParent());
    }

    @Test
    public void lifecycleEventsReachMewchan() {
        start().onLowMemory();
        // The expected events follow the call order: low memory, pause and stop, the restart back
        // to resumed, then a final pause, stop and destroy ending in willTerminate.
        controller.pause().stop().restart().resume().pause().stop().destroy();
        assertEquals(Arrays.asList(event("didReceiveMemoryWarning"), event("willResignActive"), event("didEnterBackground"), event("willReenterForeground"), event("willEnterForeground"), event("didBecomeActive"), event("willResignActive"), event("didEnterBackground"), event("willTerminate")), sent());
    }

    @Test
    public void backSendsItsEventAndLeavesTheActivityRunning() {
        VillageActivity activity = start();
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(Arrays.asList(event("wantToGoBackward")), sent());
        // Back becomes an event instead of the default finish.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void menuIsConsumedAndOtherKeysGoOnToAndroid() {
        VillageActivity activity = start();
        // onKeyDown is called directly to read its return value: true for Menu, which is consumed,
        // false for A, which is left to Android.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(Arrays.asList(event("wantToListActions")), sent());
    }

    @Test
    public void actionModeIsSentAndReadBetweenStartAndFinish() {
        VillageActivity activity = start();
        ActionMode mode = activity.startActionMode(actionModeCallback());
        assertTrue(activity.isInActionMode());
        mode.finish();
        assertFalse(activity.isInActionMode());
        assertEquals(Arrays.asList(event("didStartActionMode"), event("didFinishActionMode")), sent());
    }

    @Test
    public void rotationReachesTheRunningActivityAndIsSentOnce() {
        VillageActivity activity = start();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The second change repeats the same landscape configuration, so the single pair of
        // orientation events shows that a repeat sends nothing.
        controller.configurationChange();
        // The same instance means the activity was not recreated by the changes.
        assertSame(activity, controller.get());
        assertEquals(Arrays.asList("{event=android.application.willChangeStatusBarOrientation, duration=0, oldStatusBarOrientation=0, newStatusBarOrientation=1}", "{event=android.application.didChangeStatusBarOrientation, oldStatusBarOrientation=0, newStatusBarOrientation=1}"), sent());
    }

    @Test
    public void activityResultGoesToHelperAtOnce() {
        VillageActivity activity = controller.setup().get();
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent("picked"));
        assertEquals(Arrays.asList(LAUNCHED, "{event=android.application.didReceiveActivityResult, requestCode=7, resultCode=-1, intent=Intent { act=picked }}"), log("Helper"));
        // Even after Mewchan starts, the result has not reached it: sent() stays empty.
        pass(activity, 100);
        assertEquals(Arrays.asList(), sent());
    }

    private static String keyboard(String name, int fromTop, int toTop) {
        // The will-events carry both the old and the new frame; the did-events built below carry
        // only the frame reached.
        return "{event=android.application." + name + ", oldKeyboardFrame=" + frame(fromTop) + ", newKeyboardFrame=" + frame(toTop) + ", animationCurve=none, animationDuration=0}";
    }

    private static String keyboard(String name, int top) {
        return "{event=android.application." + name + ", keyboardFrame=" + frame(top) + "}";
    }

    /** The keyboard's frame in points on the 320 by 470 point screen. */
    private static String frame(int top) {
        // A top of 370 gives origin y 370 and height 470 - 370 = 100.
        return "{origin={x=0, y=" + top + "}, size={width=320, height=" + (470 - top) + "}}";
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void keyboardShownAndHiddenReachesMewchanInPoints() {
        VillageActivity activity = start();
        // At xxhdpi's 3 pixels per point, 1110 pixels is 370 points, leaving 100 points for the
        // keyboard; 1410 pixels is all 470 points, so the keyboard is gone.
        setVisibleHeight(activity, 1110);
        setVisibleHeight(activity, 1410);
        assertEquals(Arrays.asList(keyboard("willShowKeyboard", 470, 370), keyboard("willChangeKeyboardFrame", 470, 370), keyboard("didChangeKeyboardFrame", 370), keyboard("didShowKeyboard", 370),
                keyboard("willHideKeyboard", 370, 470), keyboard("willChangeKeyboardFrame", 370, 470), keyboard("didChangeKeyboardFrame", 470), keyboard("didHideKeyboard", 470)), sent());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void keyboardHeightChangeIsOnlyAFrameChange() {
        VillageActivity activity = start();
        setVisibleHeight(activity, 1110);
        // Counts what showing the keyboard sent, so only the messages from the resize are
        // compared.
        int shown = sent().size();
        // 810 pixels is 270 points: the keyboard grows from 100 to 200 points with no second show
        // event.
        setVisibleHeight(activity, 810);
        assertEquals(Arrays.asList(keyboard("willChangeKeyboardFrame", 370, 270), keyboard("didChangeKeyboardFrame", 270)), sent().subList(shown, sent().size()));
    }
}
