/*
 * Base class for the app's Robolectric tests. startApp launches MainActivity and waits until the
 * container shows a screen. openFromHome and waitForPrayer then drive the home list into a prayer.
 * waitFor pumps the paused main looper while sleeping briefly, so the app's background threads can
 * finish in real time. Preferences and sound lengths must be set before startApp so the activity
 * reads them. closeApp tears the activity down after each test.
 */
package it.galremex.santorosario;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import it.galremex.santorosario.UI.RosarioFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Starts MainActivity as the launcher does and lets its background loading finish. The device
 * speaks Italian, the app's first language.
 */
@Config(qualifiers = "it")
public abstract class AppTestSupport {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Ends the activity, and with its pages the recitation threads they started. */
    @After
    public void closeApp() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    protected MainActivity startApp() {
        // setup() runs create, start, postCreate, resume and visible in order, as a launch does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The first screen is added only after background loading ends, so it cannot be checked
        // right after setup.
        waitFor(() -> shown() != null);
        return activity;
    }

    /** Gives every raw sound a length, since Robolectric's MediaPlayer knows no media by itself. */
    protected static void giveSoundsLength(int ms) {
        // Each public field of R.raw is a raw resource id. Media info is registered under the
        // android.resource URI made from the package name and that id, with the given duration and
        // no preparation delay.
        for (Field f : R.raw.class.getFields()) {
            try {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://it.galremex.santorosario/"
                        + f.getInt(null)), new ShadowMediaPlayer.MediaInfo(ms, 0));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The app's settings file, as PreferenceFragment reads it. */
    protected static SharedPreferences.Editor activityPreferences() {
        // Callers must commit the returned editor before startApp so the activity sees the values
        // when it starts.
        return RuntimeEnvironment.getApplication().getSharedPreferences("defaults", Context.MODE_PRIVATE).edit();
    }

    protected RosarioFragment openFromHome(int row) {
        RecyclerView rows = activity.findViewById(R.id.recView1);
        // getChildAt counts only rows that are laid out, so row is a position among the visible
        // rows.
        rows.getChildAt(row).performClick();
        return waitForPrayer();
    }

    protected RosarioFragment waitForPrayer() {
        // The prayer screen appears before its pager has made a page. Waiting for
        // getCurrentFragment as well ensures that callers get a usable page.
        waitFor(() -> shown() instanceof RosarioFragment && ((RosarioFragment) shown()).getCurrentFragment() != null);
        return (RosarioFragment) shown();
    }

    /** The screen in the activity's container: home, a prayer, or null. */
    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs what is due on the main looper, without letting time pass. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    protected static void waitFor(Callable<Boolean> condition) {
        // The deadline is wall-clock time, 20 seconds from now.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                // The sleep gives background threads real time. idleFor then moves the looper's
                // clock 50 ms and runs what falls due. A 500 ms delayed post, for example, runs
                // within ten rounds.
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition become test failures. The timeout's own
            // AssertionError is an Error, not an Exception, so it passes through this catch
            // unchanged.
            throw new AssertionError(e);
        }
        // Runs whatever became due on the last round, so callers see a settled state.
        idle();
    }
}
