/*
 * Checks the start sequence and the home screen. The first test builds the activity step by step
 * so the loading dialog can be seen before home appears. Home then has three rows, and the
 * mysteries spinner shows today's set. The second test opens the drawer, checks its seven entries,
 * taps Home and steps the drawer shut, leaving the back stack empty.
 */
package it.galremex.santorosario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.galremex.santorosario.UI.MainFragment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

    @Test
    public void startShowsLoadingThenHomeWithRowsAndTodaysMysteries() {
        // Stopping before resume leaves the loading dialog showing so it can be checked.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null);
        activity = controller.get();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        assertTrue(loading.isShowing());
        controller.resume().visible();

        waitFor(() -> shown() instanceof MainFragment);
        // The loading dialog is dismissed once home has replaced it.
        assertFalse(loading.isShowing());
        assertEquals("Santo Rosario", activity.getActionBar().getTitle().toString());

        RecyclerView rows = activity.findViewById(R.id.recView1);
        // The two "Santo Rosario" rows open the full and the reduced rosary, and the third row
        // opens the Coroncina.
        assertEquals(3, rows.getChildCount());
        String[] titles = {"Santo Rosario", "Santo Rosario", "Coroncina"};
        for (int i = 0; i < 3; i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.mnuTitle);
            TextView subTitle = rows.getChildAt(i).findViewById(R.id.mnuSubTitle);
            assertEquals(titles[i], title.getText().toString());
            assertFalse(subTitle.getText().toString().isEmpty());
        }

        Spinner spinner = activity.findViewById(R.id.spinnerMisteri);
        assertEquals(4, spinner.getCount());
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so minus 1 indexes the seven day
        // names. For example, Monday (2) gives index 1.
        String today = activity.getResources().getStringArray(R.array.misteriNomi)[
                Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        assertEquals(today, spinner.getSelectedItem().toString());
    }

    @Test
    public void drawerListsSevenEntriesAndHomeClosesIt() {
        startApp();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation. The wait still lets the layout's open state
        // reach isDrawerOpen.
        drawer.openDrawer(GravityCompat.START, false);
        waitFor(() -> activity.getmNavigationDrawerFragment().isDrawerOpen());

        ListView list = (ListView) activity.getmNavigationDrawerFragment().getView();
        assertEquals(7, list.getCount());
        assertEquals("Home", list.getItemAtPosition(0));
        assertEquals("Coroncina", list.getItemAtPosition(3));
        assertEquals("Informazioni", list.getItemAtPosition(6));

        // Position 0 is Home.
        list.performItemClick(null, 0, 0);
        // Robolectric draws no frames: the drawer's slide is stepped here, as a frame would.
        waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        assertTrue(shown() instanceof MainFragment);
        // An empty back stack shows that Home replaces the screen instead of stacking a new one.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
