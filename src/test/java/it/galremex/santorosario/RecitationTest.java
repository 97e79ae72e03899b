/*
 * Runs the recitation on the reduced rosary with 500 ms sounds. Play shows captions and text and
 * moves the seek bar, and pause freezes it and enables seeking. When a page ends, the next page
 * starts by itself, unless the pause-page setting makes it wait for Play. Seeking on the last page
 * restarts from the chosen step, and finishing that page returns to home.
 */
package it.galremex.santorosario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.galremex.santorosario.UI.MainFragment;
import it.galremex.santorosario.UI.RecitaPage;
import it.galremex.santorosario.UI.RosarioFragment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecitationTest extends AppTestSupport {

    private MenuItem playButton() {
        return activity.getMenu().findItem(R.id.menu_player);
    }

    private void pressPlayButton() {
        shadowOf(activity).clickMenuItem(R.id.menu_player);
        // idle lets the activity update the menu title before the caller reads it.
        idle();
    }

    /**
     * Returns true when any span on the text is an italic StyleSpan. Plain strings have no spans
     * and return false.
     */
    private static boolean hasItalic(CharSequence text) {
        if (!(text instanceof Spanned))
            return false;
        for (StyleSpan span : ((Spanned) text).getSpans(0, text.length(), StyleSpan.class))
            if (span.getStyle() == Typeface.ITALIC)
                return true;
        return false;
    }

    @Test
    public void playRecitesThePagePausesResumesAndGoesOnByItself() throws Exception {
        // Short sounds let the recitation move on within a few seconds of looper time.
        giveSoundsLength(500);
        startApp();
        // Row 1 is the reduced rosary.
        RosarioFragment rosario = openFromHome(1);
        RecitaPage page = rosario.getCurrentFragment();
        TextView caption = page.getView().findViewById(R.id.txtCaption);
        TextView text = page.getView().findViewById(R.id.txtRecita1);
        SeekBar seekBar = page.getView().findViewById(R.id.pbarMeter);
        assertTrue(playButton().isVisible());
        assertEquals("Avvia", playButton().getTitle().toString());

        pressPlayButton();
        waitFor(() -> caption.getText().toString().equals("Segno della croce"));
        assertEquals("Pausa", playButton().getTitle().toString());
        assertTrue(text.getText().toString().startsWith("Nel nome del Padre"));
        // Seeking is disabled while the page recites and enabled while it is paused.
        assertFalse(seekBar.isEnabled());

        waitFor(() -> seekBar.getProgress() == 1 && hasItalic(text.getText()));
        assertEquals("Padre nostro", caption.getText().toString());
        assertTrue(text.getText().toString().contains("Dacci oggi il nostro pane"));

        pressPlayButton();
        assertEquals(RecitaPage.TASK_STATUS.Pause, page.getProcessTask().getStatus());
        assertEquals("Avvia", playButton().getTitle().toString());
        assertTrue(seekBar.isEnabled());
        int progress = seekBar.getProgress();
        // Five seconds of looper time with no change in progress show that the pause holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(progress, seekBar.getProgress());

        pressPlayButton();
        assertEquals(RecitaPage.TASK_STATUS.Running, page.getProcessTask().getStatus());
        // After the resume, page 0 finishes and the pager moves to phase 1, whose task is already
        // running.
        waitFor(() -> rosario.getCurrentFragment().getPhase().getIdx() == 1);
        RecitaPage next = rosario.getCurrentFragment();
        assertEquals(RecitaPage.TASK_STATUS.Running, next.getProcessTask().getStatus());
        assertEquals("Pausa", playButton().getTitle().toString());
    }

    @Test
    public void seekWhilePausedRestartsThereAndTheLastPageEndsAtHome() {
        giveSoundsLength(500);
        startApp();
        RosarioFragment rosario = openFromHome(1);
        ViewPager pager = rosario.getView().findViewById(R.id.pager);
        // Jumps straight to the last page without scrolling through the others.
        pager.setCurrentItem(6, false);
        waitFor(() -> rosario.getCurrentFragment().getPhase().getIdx() == 6);
        RecitaPage last = rosario.getCurrentFragment();
        // Only the pages near the last one are kept, yet its phase is found by its index.
        assertEquals(6, rosario.onPageResume(6).getIdx());
        SeekBar seekBar = last.getView().findViewById(R.id.pbarMeter);
        TextView caption = last.getView().findViewById(R.id.txtCaption);

        pressPlayButton();
        waitFor(() -> caption.getText().toString().equals("Salve Regina"));
        pressPlayButton();
        // setProgress reports the change with fromUser false, so the listener is called again with
        // true, as a user's drag would.
        seekBar.setProgress(1);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1, true);
        // Step 1 of the last page is "Segno della croce", while the page opened on "Salve Regina".
        assertEquals("Segno della croce", caption.getText().toString());

        pressPlayButton();
        // Finishing the last page returns to home, where the play button is hidden.
        waitFor(() -> shown() instanceof MainFragment);
        assertFalse(playButton().isVisible());
    }

    @Test
    public void withPausePageTheNextPageWaitsForPlay() {
        // The preference is committed before startApp so the activity reads it.
        activityPreferences().putBoolean("default_pausepage", true).commit();
        giveSoundsLength(500);
        startApp();
        RosarioFragment rosario = openFromHome(1);
        pressPlayButton();
        waitFor(() -> rosario.getCurrentFragment().getPhase().getIdx() == 1);
        // The next page has no task until Play is pressed, and the button offers "Avvia" again.
        assertNull(rosario.getCurrentFragment().getProcessTask());
        assertEquals("Avvia", playButton().getTitle().toString());
    }
}
