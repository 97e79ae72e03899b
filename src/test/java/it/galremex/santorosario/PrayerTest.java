/*
 * Opens prayers from home rows and the drawer and checks what the pager shows. The chosen
 * mysteries appear in the page titles, and each flow has seven pages with a seek bar of one step
 * per recita. Read mode shows the whole page text, and a long press toggles that text. One test
 * holds the prayer's AsyncTask work until the activity is destroyed, to check that no dialog is
 * left showing and that the late result does not crash.
 */
package it.galremex.santorosario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import it.galremex.santorosario.UI.RecitaPage;
import it.galremex.santorosario.UI.RosarioFragment;
import it.galremex.santorosario.data.StaticData;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrayerTest extends AppTestSupport {

    @Test
    public void chosenMysteriesShowInTheRosary() {
        startApp();
        // Ordered as the spinner's entries, so singular[chosen] names the same set as the spinner.
        String[] singular = {"glorioso", "gaudioso", "doloroso", "luminoso"};
        Spinner spinner = activity.findViewById(R.id.spinnerMisteri);
        // Always a different entry from the one shown. Position 3, for example, becomes 0.
        int chosen = (spinner.getSelectedItemPosition() + 1) % 4;
        String set = spinner.getItemAtPosition(chosen).toString();
        // A touch down reaches the spinner before the selection, as when a user picks it by hand.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(chosen);
        // Waits until StaticData reports the chosen set under its translated name.
        waitFor(() -> set.equals(StaticData.getCurrentMisteriTrasl()));

        RosarioFragment rosario = openFromHome(0);
        // Page 0 is the opening with the set's name. Pages 1 to 5 are the five mysteries of that
        // set.
        assertEquals("Inizio - " + set, rosario.getPagerAdapter().getPageTitle(0).toString());
        assertTrue(rosario.getPagerAdapter().getPageTitle(1).toString().startsWith("Primo mistero " + singular[chosen]));
        assertTrue(rosario.getPagerAdapter().getPageTitle(5).toString().startsWith("Quinto mistero " + singular[chosen]));
    }

    @Test
    public void homeRowsAndDrawerOpenTheirFlowsPageByPhase() {
        startApp();
        StaticData.EnumFLOW[] flows = {StaticData.EnumFLOW.SantoRosario,
                StaticData.EnumFLOW.SantoRosarioReduict, StaticData.EnumFLOW.Coroncina};
        // The number of recitas on the last page (phase 6) for each flow, in the order of flows.
        int[] lastPageRecitas = {8, 2, 4};
        for (int i = 0; i < 3; i++) {
            RosarioFragment rosario = openFromHome(i);
            assertFlowShown(rosario, flows[i], lastPageRecitas[i]);
            activity.onBackPressed();
            waitFor(() -> activity.findViewById(R.id.recView1) != null);
        }
        // Drawer positions 1 to 3 open the same flows as home rows 0 to 2, because Home takes
        // position 0.
        for (int i = 1; i <= 3; i++) {
            ListView drawer = (ListView) activity.getmNavigationDrawerFragment().getView();
            drawer.performItemClick(null, i, i);
            assertFlowShown(waitForPrayer(), flows[i - 1], lastPageRecitas[i - 1]);
        }
    }

    private void assertFlowShown(RosarioFragment rosario, StaticData.EnumFLOW flow, int lastPageRecitas) {
        assertEquals(flow, StaticData.getCurrentFlow());
        assertEquals(7, rosario.getPagerAdapter().getCount());
        assertEquals(lastPageRecitas, StaticData.getData().getPhase().get(6).getRecita().size());
        RecitaPage page = rosario.getCurrentFragment();
        assertTrue(rosario.getPagerAdapter().getPageTitle(0).toString().startsWith("Inizio"));
        waitFor(() -> page.getImageView().getDrawable() != null);
        SeekBar seekBar = page.getView().findViewById(R.id.pbarMeter);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // One seek step per recita, counted from zero. Eight recitas, for example, give a maximum
        // of 7.
        assertEquals(page.getPhase().getRecita().size() - 1, seekBar.getMax());
    }

    @Test
    public void closingTheAppWhileAPrayerLoadsLeavesNoDialogAndNoCrash() {
        startApp();
        // The prayer's loading is held, to end only once the app has closed.
        List<Runnable> loads = new ArrayList<>();
        // Background work is queued in the list instead of run, so its end can be delayed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ((RecyclerView) activity.findViewById(R.id.recView1)).getChildAt(0).performClick();
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // The background parts run now, but their results are posted to the main looper and not
        // yet delivered.
        loads.forEach(Runnable::run);
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the activity has dismissed the prayer's loading dialog.
        assertFalse(loading.isShowing());
        // The loading's end reaches a prayer that has left its activity.
        idle();
    }

    @Test
    public void readModeShowsEveryPrayerOfThePageWithoutPlayButton() {
        // false turns on read mode, where the whole page is shown and the play button is hidden.
        activityPreferences().putBoolean("default_moderecita", false).commit();
        startApp();
        RosarioFragment rosario = openFromHome(0);
        assertFalse(activity.getMenu().findItem(R.id.menu_player).isVisible());
        TextView text = rosario.getCurrentFragment().getView().findViewById(R.id.txtRecita1);
        waitFor(() -> text.getText().toString().contains("Gloria al Padre"));
        String shown = text.getText().toString();
        assertTrue(shown.startsWith("Nel nome del Padre"));
        assertTrue(shown.contains("Padre nostro, che sei nei cieli"));
        assertTrue(shown.contains("Come era nel principio"));
    }

    @Test
    public void longPressHidesAndShowsThePageText() {
        startApp();
        // Row 2 opens the Coroncina.
        RecitaPage page = openFromHome(2).getCurrentFragment();
        View text = page.getView().findViewById(R.id.scrollView1);
        assertEquals(View.VISIBLE, text.getVisibility());
        // Each long press toggles the text. INVISIBLE keeps the text's space in the layout.
        page.getView().performLongClick();
        assertEquals(View.INVISIBLE, text.getVisibility());
        page.getView().performLongClick();
        assertEquals(View.VISIBLE, text.getVisibility());
    }
}
