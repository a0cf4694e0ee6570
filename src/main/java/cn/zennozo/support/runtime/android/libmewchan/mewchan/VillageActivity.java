/*
 * Hosts a VillageView and turns Android lifecycle, key, action-mode, orientation, memory and
 * keyboard changes into maps with an "event" key that go to a Mewchan instance. Mewchan is only
 * built in a scheduled action after onStart, so dispatchEvent parks events in eventQueue until
 * then, and that action replays them in order after start. Keyboard changes take a second path: a
 * layout listener measures the keyboard frame and synthesizes show, hide and frame events.
 * dispatchKeyboardEvent batches those events under keyboardLock so a delayed action can merge each
 * batch into one consistent sequence before dispatching it. onCreate also reads an optional JSON
 * configuration that customizes the loading view.
 */
package cn.zennozo.support.runtime.android.libmewchan.mewchan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;

import cn.zennozo.support.runtime.android.libmewchan.core.Thread;
import cn.zennozo.support.runtime.android.libmewchan.rtti.MainThread;
import cn.zennozo.support.runtime.android.libmewutil.CollectionSolution;
import cn.zennozo.support.runtime.android.libmewutil.ContextSolution;
import cn.zennozo.support.runtime.android.libmewutil.StorageSolution;
import cn.zennozo.support.runtime.android.libmewutil.TypeSolution;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class VillageActivity extends Activity implements ContextSolution.CompatibleActivity, VillageView.Delegate {

    /**
     * Delay handed to MainThread.schedule before the Mewchan instance is built in onStart; events
     * raised sooner wait in eventQueue.
     */
    private static final long MEWCHAN_START_DELAY = 100;
    /**
     * Keyboard states are used only by the merging action in dispatchKeyboardEvent; a batch's
     * first show or hide event fixes the state before the batch, and its last one fixes the state
     * after it.
     */
    private static final int KEYBOARD_HIDDEN = 0;
    private static final int KEYBOARD_SHOWING = 1;
    private static final int KEYBOARD_VISIBLE = 2;
    private static final int KEYBOARD_HIDING = 3;

    /**
     * Null until the scheduled action in onStart builds and starts it; dispatchEvent checks it to
     * choose between direct delivery and queuing.
     */
    private Mewchan mewchan;
    private VillageView villageView;
    /**
     * Events raised while mewchan is null, in arrival order; emptied once, when Mewchan starts.
     */
    private Queue<Object> eventQueue;
    /**
     * Guards keyboardEvents between the layout listener adding events and the scheduled action
     * reading and clearing them.
     */
    private Lock keyboardLock;
    /**
     * Current batch of synthesized keyboard events; a batch begins when the first event lands in
     * an empty queue.
     */
    private Queue<Map<String, Object>> keyboardEvents;
    private boolean inActionMode;
    /**
     * Last orientation seen, as a Configuration constant, compared in onConfigurationChanged to
     * detect a rotation.
     */
    private int orientation;
    /**
     * Parsed androidchan.json, or null when it could not be read or parsed, in which case onCreate
     * skips all loading view and logo settings.
     */
    private JSONObject configuration;

    /**
     * Queued events are not lost: the action in onStart copies and replays them after mewchan
     * starts, so events raised before that point keep their order relative to each other.
     */
    private void dispatchEvent(Object event) {
        if (mewchan != null) {
            mewchan.dispatchEvent(event);
        } else {
            eventQueue.add(event);
        }
    }

    /**
     * Every synthesized keyboard event goes through here rather than straight to dispatchEvent, so
     * the raw steps of one layout change are merged with those of nearby changes.
     */
    private void dispatchKeyboardEvent(Object event) {
        keyboardLock.lock();
        keyboardEvents.add(TypeSolution.cast(event));
        // Only the event that makes the batch non-empty schedules the merge; later ones join the
        // batch until the action clears it, and the next event after that schedules a new merge.
        if (keyboardEvents.size() == 1) {
            // Coalesces the keyboard events queued in the meantime into one consistent sequence
            MainThread.schedule(new Thread.Action() {
                public void act() {
                    // Holding the same lock while reading and clearing keeps events from being
                    // added mid-merge; they wait and start the next batch.
                    keyboardLock.lock();
                    boolean firstState = true;
                    int fromState = KEYBOARD_HIDDEN;
                    int toState = KEYBOARD_HIDDEN;
                    // fromFrame keeps the first frame seen in the batch, while newFrame is
                    // overwritten by each event and ends as the last frame.
                    Object fromFrame = null;
                    Object newFrame = null;
                    Object hiddenFrame = null;
                    Object shownFrame = null;
                    // Read from the raw events' animationEasing key and sent out under
                    // animationCurve; the last event carrying one wins.
                    Object animationCurve = null;
                    Object animationDuration = null;
                    // Counts of raw frame-change events; they decide the output only when the
                    // batch ends in the state it began in.
                    int willChangeCount = 0;
                    int didChangeCount = 0;
                    for (Map<String, Object> event : keyboardEvents) {
                        // fromState is the state the keyboard was in before the first event
                        if ("android.application.willShowKeyboard".equals(event.get("event"))) {
                            toState = KEYBOARD_SHOWING;
                            if (firstState) {
                                fromState = KEYBOARD_HIDDEN;
                            }
                            firstState = false;
                            if (fromFrame == null) {
                                fromFrame = event.get("oldKeyboardFrame");
                            }
                            newFrame = event.get("newKeyboardFrame");
                            // The replay below uses these as the midpoints of a show or hide.
                            hiddenFrame = event.get("oldKeyboardFrame");
                            shownFrame = event.get("newKeyboardFrame");
                            animationCurve = event.get("animationEasing");
                            animationDuration = event.get("animationDuration");
                        } else if ("android.application.didShowKeyboard".equals(event.get("event"))) {
                            toState = KEYBOARD_VISIBLE;
                            if (firstState) {
                                fromState = KEYBOARD_SHOWING;
                            }
                            if (fromFrame == null) {
                                fromFrame = event.get("keyboardFrame");
                            }
                            newFrame = event.get("keyboardFrame");
                            // A completed show also updates shownFrame, the frame a replayed hide
                            // starts from.
                            shownFrame = event.get("keyboardFrame");
                            firstState = false;
                        } else if ("android.application.willHideKeyboard".equals(event.get("event"))) {
                            toState = KEYBOARD_HIDING;
                            if (firstState) {
                                fromState = KEYBOARD_VISIBLE;
                            }
                            firstState = false;
                            if (fromFrame == null) {
                                fromFrame = event.get("oldKeyboardFrame");
                            }
                            newFrame = event.get("newKeyboardFrame");
                            hiddenFrame = event.get("newKeyboardFrame");
                            shownFrame = event.get("oldKeyboardFrame");
                            animationCurve = event.get("animationEasing");
                            animationDuration = event.get("animationDuration");
                        } else if ("android.application.didHideKeyboard".equals(event.get("event"))) {
                            toState = KEYBOARD_HIDDEN;
                            if (firstState) {
                                fromState = KEYBOARD_HIDING;
                            }
                            if (fromFrame == null) {
                                fromFrame = event.get("keyboardFrame");
                            }
                            newFrame = event.get("keyboardFrame");
                            hiddenFrame = event.get("keyboardFrame");
                            firstState = false;
                        } else if ("android.application.willChangeKeyboardFrame".equals(event.get("event"))) {
                            ++ willChangeCount;
                            if (fromFrame == null) {
                                fromFrame = event.get("oldKeyboardFrame");
                            }
                            newFrame = event.get("newKeyboardFrame");
                            animationCurve = event.get("animationEasing");
                            animationDuration = event.get("animationDuration");
                        } else if ("android.application.didChangeKeyboardFrame".equals(event.get("event"))) {
                            ++ didChangeCount;
                            if (fromFrame == null) {
                                fromFrame = event.get("keyboardFrame");
                            }
                            newFrame = event.get("keyboardFrame");
                        } else {
                            // Only the six event names the layout listener produces are expected;
                            // any other name throws here.
                            throw new RuntimeException("Invalid keyboard event");
                        }
                    }
                    // A batch of willShow, willChange, didChange, didShow gives fromState HIDDEN
                    // and toState VISIBLE, so the HIDDEN case emits willShow and willChange from
                    // fromFrame to shownFrame, then didChange and didShow at shownFrame. Each case
                    // walks the cycle hidden, showing, visible, hiding from fromState and stops at
                    // toState.
                    if (fromState != toState) {
                        switch (fromState) {
                        // Hidden before the batch, so the replay starts with the show.
                        case KEYBOARD_HIDDEN:
                            dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willShowKeyboard", "oldKeyboardFrame", fromFrame, "newKeyboardFrame", shownFrame, "animationCurve", animationCurve, "animationDuration", animationDuration));
                            -- willChangeCount;
                            dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willChangeKeyboardFrame", "oldKeyboardFrame", fromFrame, "newKeyboardFrame", shownFrame, "animationCurve", animationCurve, "animationDuration", animationDuration));
                            if (toState == KEYBOARD_VISIBLE || toState == KEYBOARD_HIDING) {
                                -- didChangeCount;
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didChangeKeyboardFrame", "keyboardFrame", shownFrame));
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didShowKeyboard", "keyboardFrame", shownFrame));
                            }
                            if (toState == KEYBOARD_HIDING) {
                                // The replayed hide starts from the shown frame and ends at the
                                // batch's last frame.
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willHideKeyboard", "oldKeyboardFrame", shownFrame, "newKeyboardFrame", newFrame, "animationCurve", animationCurve, "animationDuration", animationDuration));
                                -- willChangeCount;
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willChangeKeyboardFrame", "oldKeyboardFrame", shownFrame, "newKeyboardFrame", newFrame, "animationCurve", animationCurve, "animationDuration", animationDuration));
                            }
                            break;
                        // The keyboard was mid-show, so the replay first completes the show at
                        // fromFrame.
                        case KEYBOARD_SHOWING:
                            -- didChangeCount;
                            dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didChangeKeyboardFrame", "keyboardFrame", fromFrame));
                            dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didShowKeyboard", "keyboardFrame", fromFrame));
                            if (toState == KEYBOARD_HIDING || toState == KEYBOARD_HIDDEN) {
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willHideKeyboard", "oldKeyboardFrame", fromFrame, "newKeyboardFrame", newFrame, "animationCurve", animationCurve, "animationDuration", animationDuration));
                                -- willChangeCount;
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willChangeKeyboardFrame", "oldKeyboardFrame", fromFrame, "newKeyboardFrame", newFrame, "animationCurve", animationCurve, "animationDuration", animationDuration));
                            }
                            if (toState == KEYBOARD_HIDDEN) {
                                -- didChangeCount;
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didChangeKeyboardFrame", "keyboardFrame", newFrame));
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didHideKeyboard", "keyboardFrame", newFrame));
                            }
                            break;
                        // Visible before the batch, so the replay first hides it towards
                        // hiddenFrame, the latest hidden-side frame in the batch.
                        case KEYBOARD_VISIBLE:
                            dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willHideKeyboard", "oldKeyboardFrame", fromFrame, "newKeyboardFrame", hiddenFrame, "animationCurve", animationCurve, "animationDuration", animationDuration));
                            -- willChangeCount;
                            dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willChangeKeyboardFrame", "oldKeyboardFrame", fromFrame, "newKeyboardFrame", hiddenFrame, "animationCurve", animationCurve, "animationDuration", animationDuration));
                            if (toState == KEYBOARD_HIDDEN || toState == KEYBOARD_SHOWING) {
                                -- didChangeCount;
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didChangeKeyboardFrame", "keyboardFrame", hiddenFrame));
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didHideKeyboard", "keyboardFrame", hiddenFrame));
                            }
                            if (toState == KEYBOARD_SHOWING) {
                                // The re-show runs from hiddenFrame to the batch's last frame.
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willShowKeyboard", "oldKeyboardFrame", hiddenFrame, "newKeyboardFrame", newFrame, "animationCurve", animationCurve, "animationDuration", animationDuration));
                                -- willChangeCount;
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willChangeKeyboardFrame", "oldKeyboardFrame", hiddenFrame, "newKeyboardFrame", newFrame, "animationCurve", animationCurve, "animationDuration", animationDuration));
                            }
                            break;
                        // The keyboard was mid-hide, so the replay first completes the hide at
                        // fromFrame.
                        case KEYBOARD_HIDING:
                            -- didChangeCount;
                            dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didChangeKeyboardFrame", "keyboardFrame", fromFrame));
                            dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didHideKeyboard", "keyboardFrame", fromFrame));
                            if (toState == KEYBOARD_SHOWING || toState == KEYBOARD_VISIBLE) {
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willShowKeyboard", "oldKeyboardFrame", fromFrame, "newKeyboardFrame", newFrame, "animationCurve", animationCurve, "animationDuration", animationDuration));
                                -- willChangeCount;
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willChangeKeyboardFrame", "oldKeyboardFrame", fromFrame, "newKeyboardFrame", newFrame, "animationCurve", animationCurve, "animationDuration", animationDuration));
                            }
                            if (toState == KEYBOARD_VISIBLE) {
                                -- didChangeCount;
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didChangeKeyboardFrame", "keyboardFrame", newFrame));
                                dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didShowKeyboard", "keyboardFrame", newFrame));
                            }
                            break;
                        // fromState only ever takes the four states above, so this case is not
                        // reached.
                        default:
                            throw new RuntimeException("Invalid keyboard state");
                        }
                    } else {
                        if (willChangeCount > 0) {
                            dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willChangeKeyboardFrame", "oldKeyboardFrame", fromFrame, "newKeyboardFrame", newFrame, "animationCurve", animationCurve, "animationDuration", animationDuration));
                        }
                        if (didChangeCount > 0) {
                            dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didChangeKeyboardFrame", "keyboardFrame", newFrame));
                        }
                    }
                    // Clearing under the lock empties the batch, so the next dispatchKeyboardEvent
                    // call schedules a fresh merge.
                    keyboardEvents.clear();
                    keyboardLock.unlock();
                }
            }, 50);
        }
        keyboardLock.unlock();
    }

    /**
     * Converts a Rect to the nested origin and size map used in keyboard events; for example
     * Rect(0, 750, 360, 1000) gives origin x 0, y 750 and size 360 by 250.
     */
    private Map<Object, Object> getFrameMap(Rect rect) {
        return CollectionSolution.<Object, Object>generateMap("origin", CollectionSolution.<Object, Object>generateMap("x", rect.left, "y", rect.top), "size", CollectionSolution.<Object, Object>generateMap("width", rect.right - rect.left, "height", rect.bottom - rect.top));
    }

    public boolean isInActionMode() {
        return inActionMode;
    }

    /**
     * Registers a global layout listener on the decor view that compares each measured keyboard
     * frame with the previous one and emits the raw events that dispatchKeyboardEvent batches.
     */
    private void listenForKeyboardView() {
        // Previous frame, shared across listener calls; it starts as an empty rect and is
        // overwritten at the end of every call.
        final Rect oldFrame = new Rect();
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                float screenScale = ContextSolution.getScreenScale();
                Rect newFrame = ContextSolution.getKeyboardFrame();
                // Frames are divided by the screen scale and rounded, so with a scale of 2.0 a top
                // of 1501 becomes 751, because 750.5 rounds up.
                newFrame.left = Math.round(newFrame.left / screenScale);
                newFrame.top = Math.round(newFrame.top / screenScale);
                newFrame.right = Math.round(newFrame.right / screenScale);
                newFrame.bottom = Math.round(newFrame.bottom / screenScale);
                // Only vertical changes count; a change in left or right alone emits nothing but
                // is still recorded below.
                if (newFrame.top != oldFrame.top || newFrame.bottom != oldFrame.bottom) {
                    // Nothing is emitted when the keyboard stays at zero height, or when the
                    // previous frame has no width, which covers the first call because oldFrame
                    // starts empty.
                    if ((newFrame.bottom - newFrame.top != 0 || oldFrame.bottom - oldFrame.top != 0) && oldFrame.right - oldFrame.left > 0) {
                        // Zero height means no keyboard: with a nonzero old height this is a hide,
                        // emitted as the full will and did sequence with no animation.
                        if (newFrame.top == newFrame.bottom) {
                            if (oldFrame.top == oldFrame.bottom) {
                                dispatchKeyboardEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willChangeKeyboardFrame", "oldKeyboardFrame", getFrameMap(oldFrame), "newKeyboardFrame", getFrameMap(newFrame), "animationEasing", "none", "animationDuration", 0));
                                dispatchKeyboardEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didChangeKeyboardFrame", "frame", getFrameMap(newFrame)));
                            } else {
                                dispatchKeyboardEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willHideKeyboard", "oldKeyboardFrame", getFrameMap(oldFrame), "newKeyboardFrame", getFrameMap(newFrame), "animationEasing", "none", "animationDuration", 0));
                                dispatchKeyboardEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willChangeKeyboardFrame", "oldKeyboardFrame", getFrameMap(oldFrame), "newKeyboardFrame", getFrameMap(newFrame), "animationEasing", "none", "animationDuration", 0));
                                dispatchKeyboardEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didChangeKeyboardFrame", "keyboardFrame", getFrameMap(newFrame)));
                                dispatchKeyboardEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didHideKeyboard", "keyboardFrame", getFrameMap(newFrame)));
                            }
                        } else {
                            // With a nonzero new height, a zero old height makes this a show;
                            // otherwise the keyboard only moved or resized.
                            if (oldFrame.top == oldFrame.bottom) {
                                dispatchKeyboardEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willShowKeyboard", "oldKeyboardFrame", getFrameMap(oldFrame), "newKeyboardFrame", getFrameMap(newFrame), "animationEasing", "none", "animationDuration", 0));
                                dispatchKeyboardEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willChangeKeyboardFrame", "oldKeyboardFrame", getFrameMap(oldFrame), "newKeyboardFrame", getFrameMap(newFrame), "animationEasing", "none", "animationDuration", 0));
                                dispatchKeyboardEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didChangeKeyboardFrame", "keyboardFrame", getFrameMap(newFrame)));
                                dispatchKeyboardEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didShowKeyboard", "keyboardFrame", getFrameMap(newFrame)));
                            } else {
                                dispatchKeyboardEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willChangeKeyboardFrame", "oldKeyboardFrame", getFrameMap(oldFrame), "newKeyboardFrame", getFrameMap(newFrame), "animationEasing", "none", "animationDuration", 0));
                                dispatchKeyboardEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didChangeKeyboardFrame", "keyboardFrame", getFrameMap(newFrame)));
                            }
                        }
                    }
                }
                // Copied field by field into oldFrame because a captured local must stay final
                // inside the listener.
                oldFrame.left = newFrame.left;
                oldFrame.top = newFrame.top;
                oldFrame.right = newFrame.right;
                oldFrame.bottom = newFrame.bottom;
            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextSolution.setActivity(this);
        try {
            // A missing or malformed file leaves configuration null, and the activity keeps the
            // view's default look.
            configuration = new JSONObject(StorageSolution.getPackageResource("res/raw/androidchan.json"));
        } catch (JSONException e) {
        } catch (IOException e) {
        }
        listenForKeyboardView();
        orientation = getResources().getConfiguration().orientation;
        // Must be created before the first dispatchEvent below, which queues its event because
        // mewchan is still null.
        eventQueue = new LinkedList<Object>();
        keyboardLock = new ReentrantLock();
        keyboardEvents = new LinkedList<Map<String, Object>>();
        dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willFinishLaunching", "launchOptions", null));
        villageView = new VillageView(this);
        villageView.setDelegate(this);
        if (configuration != null) {
            JSONObject loadingView = configuration.optJSONObject("loadingView");
            if (loadingView != null) {
                Class<?> loadingViewClass = null;
                try {
                    // The class name defaults to LoadingView; an unknown name leaves the current
                    // loading view in place.
                    loadingViewClass = Class.forName(loadingView.optString("class", "cn.zennozo.support.runtime.android.libmewchan.mewchan.LoadingView"));
                } catch (ClassNotFoundException e) {
                    loadingViewClass = null;
                }
                // Replacement is attempted only when TypeSolution.isSuperclass returns false for
                // the current view's class and the configured class.
                if (loadingViewClass != null && !TypeSolution.isSuperclass(villageView.getLoadingView().getClass(), loadingViewClass)) {
                    LoadingView newLoadingView = null;
                    try {
                        // The class needs a public constructor taking a Context; any reflection
                        // failure is swallowed and the existing view is kept.
                        newLoadingView = (LoadingView)loadingViewClass.getConstructor(Context.class).newInstance(this);
                    } catch (NoSuchMethodException e) {
                    } catch (InvocationTargetException e) {
                    } catch (InstantiationException e) {
                    } catch (IllegalAccessException e) {
                    }
                    if (newLoadingView != null) {
                        villageView.setLoadingView(newLoadingView);
                    }
                }
                // Each missing component falls back to a default, so an empty normalColor object
                // yields argb(255, 50, 184, 173).
                JSONObject normalColor = loadingView.optJSONObject("normalColor");
                if (normalColor != null) {
                    // Components are fractions from 0 to 1 scaled to 0 to 255.
                    villageView.setNormalColor(Color.argb((int)Math.round(normalColor.optDouble("alpha", 1) * 255), (int)Math.round(normalColor.optDouble("red", 0.196) * 255), (int)Math.round(normalColor.optDouble("green", 0.722) * 255), (int)Math.round(normalColor.optDouble("blue", 0.678) * 255)));
                }
                // Same scaling for the error color; an empty object yields argb(255, 219, 90, 93).
                JSONObject errorColor = loadingView.optJSONObject("errorColor");
                if (errorColor != null) {
                    villageView.setErrorColor(Color.argb((int)Math.round(errorColor.optDouble("alpha", 1) * 255), (int)Math.round(errorColor.optDouble("red", 0.859) * 255), (int)Math.round(errorColor.optDouble("green", 0.353) * 255), (int)Math.round(errorColor.optDouble("blue", 0.365) * 255)));
                }
            }
            JSONObject logoPosition = configuration.optJSONObject("logoPosition");
            if (logoPosition != null) {
                // Factors are passed in the order x[0], x[1], y[0], y[1], each defaulting to 1
                // when its array entry is absent.
                villageView.getLoadingView().setLocationFactors(new float[] { (float)logoPosition.optJSONArray("x").optDouble(0, 1), (float)logoPosition.optJSONArray("x").optDouble(1, 1), (float)logoPosition.optJSONArray("y").optDouble(0, 1), (float)logoPosition.optJSONArray("y").optDouble(1, 1) });
                // Layout is requested so the loading view picks up the new factors.
                villageView.requestLayout();
            }
        }
        setContentView(villageView);
        // The didFinishLaunching map is dispatched and also handed separately to
        // Helper.executeAction.
        dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didFinishLaunching", "launchOptions", null));
        Helper.executeAction(CollectionSolution.<String, Object>generateMap("event", "android.application.didFinishLaunching", "launchOptions", null));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start reports foregrounding; only a start without a Mewchan schedules its creation.
        dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willEnterForeground"));
        if (mewchan == null) {
            MainThread.schedule(new Thread.Action(){
                public void act() {
                    // Checked again because onStart may run more than once before the delayed
                    // action does, scheduling several actions; only the first one builds Mewchan.
                    if (mewchan == null) {
                        Map<String, Object> options;
                        try {
                            // StorageSolution.ensureResourceOutside supplies the path of
                            // res/raw/android.chan; an IOException there becomes an Error, which
                            // ends startup.
                            options = CollectionSolution.<String, Object>generateMap("path", StorageSolution.ensureResourceOutside("res/raw/android.chan"), "printMewchanLogo", false, "logLevel", "debug", "logMewWithUsages", "*");
                        } catch (IOException e) {
                            throw new Error(e);
                        }
                        mewchan = new Mewchan(options);
                        // The queue is copied and cleared before start, and since mewchan is
                        // already set, events raised from here on go straight to it; the copied
                        // events are then delivered after start in their original order.
                        List<Object> events = new ArrayList<Object>(eventQueue);
                        eventQueue.clear();
                        mewchan.start();
                        villageView.hideLaunchScreen();
                        for (Object event : events) {
                            mewchan.dispatchEvent(event);
                        }
                    }
                }
            }, MEWCHAN_START_DELAY);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willReenterForeground"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didBecomeActive"));
    }

    @Override
    protected void onPause() {
        // Pause, stop, destroy and low-memory events are dispatched before calling super, while
        // the start-side callbacks dispatch after it.
        dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willResignActive"));
        super.onPause();
    }

    @Override
    protected void onStop() {
        dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didEnterBackground"));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willTerminate"));
        super.onDestroy();
    }

    @Override
    public void onBackPressed () {
        // Does not call super, so the default back handling, which finishes the activity, never
        // runs; the event's receiver decides what back does.
        dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.wantToGoBackward"));
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        boolean ret = true;
        // The menu key is consumed by returning true and is reported; every other key keeps the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.wantToListActions"));
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // The flag is set after super and cleared before it, and is read through isInActionMode.
        inActionMode = true;
        dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didStartActionMode"));
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        inActionMode = false;
        dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didFinishActionMode"));
        super.onActionModeFinished(mode);
    }

    /**
     * Portrait maps to 0, landscape to 1, and anything else maps to -1.
     */
    private int parseOrientation(int orientation) {
        int ret;
        switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            ret = 0;
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            ret = 1;
            break;
        case Configuration.ORIENTATION_UNDEFINED:
        default:
            ret = -1;
            break;
        }
        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only for changes the activity handles itself; events fire only when
        // the orientation actually differs, e.g. portrait to landscape reports old 0 and new 1 in
        // both events.
        if (orientation != newConfig.orientation) {
            dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.willChangeStatusBarOrientation", "duration", 0, "oldStatusBarOrientation", parseOrientation(orientation), "newStatusBarOrientation", parseOrientation(newConfig.orientation)));
            dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didChangeStatusBarOrientation", "oldStatusBarOrientation", parseOrientation(orientation), "newStatusBarOrientation", parseOrientation(newConfig.orientation)));
            // Updated after both dispatches so that each event carries the same old value.
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Activity results go only to Helper.executeAction, not through dispatchEvent, so they are
        // never queued while Mewchan is absent.
        Helper.executeAction(CollectionSolution.<String, Object>generateMap("event", "android.application.didReceiveActivityResult", "requestCode", requestCode, "resultCode", resultCode, "intent", intent));
    }

    @Override
    public void onLowMemory() {
        dispatchEvent(CollectionSolution.<Object, Object>generateMap("event", "android.application.didReceiveMemoryWarning"));
        super.onLowMemory();
    }
}
