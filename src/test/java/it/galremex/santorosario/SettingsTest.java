/*
 * Tests the settings screen, which they open from the navigation drawer and drive as a user would.
 * They check the summaries shown, the values applied on leaving, and that a new language or mode
 * finishes the activity and relaunches it. The activity and controller fields inherited from
 * AppTestSupport are shared by the helpers, and backAndRestart replaces both, so later calls act
 * on the relaunched activity. Every test calls startApp before openSettings. Applied settings are
 * read back through StaticData.
 */
package it.galremex.santorosario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.galremex.santorosario.UI.MainFragment;
import it.galremex.santorosario.UI.PreferenceFragment;
import it.galremex.santorosario.UI.RosarioFragment;
import it.galremex.santorosario.data.Recita;
import it.galremex.santorosario.data.StaticData;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    private PreferenceFragment openSettings() {
        ListView drawer = (ListView) activity.getmNavigationDrawerFragment().getView();
        // Drawer position 4 is the entry that opens the settings fragment; idle() lets the
        // fragment transaction commit before the container is looked up.
        drawer.performItemClick(null, 4, 4);
        idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** As the list's dialog does: the value is kept only when the listener accepts it. */
    private static void choose(PreferenceFragment settings, String key, String value) {
        ListPreference pref = (ListPreference) settings.findPreference(key);
        // The listener is called directly because it decides whether a value is accepted; a
        // refused value never reaches setValue, so the stored value and summary stay as they were.
        if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value))
            pref.setValue(value);
    }

    /** Back from the settings; a changed language or mode starts the app anew, as the device would. */
    private void backAndRestart() {
        activity.onBackPressed();
        // The intent the finishing activity started is reused to build the new one, so the
        // relaunched activity gets exactly what the app asked for.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The old activity is taken through pause, stop and destroy before its replacement is set
        // up, as the device would do.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
        activity = controller.get();
        // Later assertions query home views, so nothing proceeds until the home fragment is
        // showing.
        waitFor(() -> shown() instanceof MainFragment);
    }

    @Test
    public void settingsShowStoredValuesRefuseVoicesPerLanguageAndBackAppliesThem() {
        startApp();
        PreferenceFragment settings = openSettings();
        Preference voices = settings.findPreference(PreferenceFragment.KEY_AUDIO);
        assertEquals("0 s", settings.findPreference(PreferenceFragment.KEY_DELAY).getSummary().toString());
        assertEquals("Uomo e uomo", voices.getSummary().toString());
        assertEquals("Italiano", settings.findPreference(PreferenceFragment.KEY_LANGUAGE).getSummary().toString());

        // Delay "2" is shown in seconds here and becomes 2000 ms in StaticData after back.
        choose(settings, PreferenceFragment.KEY_DELAY, "2");
        assertEquals("2 s", settings.findPreference(PreferenceFragment.KEY_DELAY).getSummary().toString());
        choose(settings, PreferenceFragment.KEY_AUDIO, "6");
        assertEquals("Solo donna", voices.getSummary().toString());
        choose(settings, PreferenceFragment.KEY_LANGUAGE, "en");
        assertEquals("English", settings.findPreference(PreferenceFragment.KEY_LANGUAGE).getSummary().toString());
        // With English selected, voices "2" is refused, so the value stays "6".
        choose(settings, PreferenceFragment.KEY_AUDIO, "2");
        assertEquals("6", ((ListPreference) voices).getValue());
        assertEquals("Solo donna", voices.getSummary().toString());
        choose(settings, PreferenceFragment.KEY_AUDIO, "1");
        assertEquals("Uomo e uomo", voices.getSummary().toString());
        // Returning to Italian means back finds no language change and only closes the settings,
        // with no restart.
        choose(settings, PreferenceFragment.KEY_LANGUAGE, "it");

        activity.onBackPressed();
        idle();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.container));
        assertTrue(shown() instanceof MainFragment);
        assertEquals(2000, StaticData.getDelay());
        // The last accepted voices value, "1", is applied as MM.
        assertEquals(StaticData.Voices.MM, StaticData.getVoices());
    }

    @Test
    public void spanishRestartsTheAppInSpanishWithItsVoices() {
        startApp();
        PreferenceFragment settings = openSettings();
        // Voices "3" is chosen while still in Italian, and the Spanish language is set afterwards.
        choose(settings, PreferenceFragment.KEY_AUDIO, "3");
        choose(settings, PreferenceFragment.KEY_LANGUAGE, "es");
        backAndRestart();

        assertEquals("Reducido, sin las letanías", ((TextView) ((RecyclerView) activity.findViewById(R.id.recView1))
                .getChildAt(1).findViewById(R.id.mnuSubTitle)).getText().toString());
        assertTrue(((Spinner) activity.findViewById(R.id.spinnerMisteri)).getSelectedItem().toString().startsWith("Misterios"));
        RosarioFragment rosario = openFromHome(1);
        assertTrue(rosario.getPagerAdapter().getPageTitle(0).toString().startsWith("Inicio - Misterios"));
        Recita padre = StaticData.getData().getPhase().get(0).getRecita().get(1);
        assertEquals("Padre nuestro, que estás en el cielo, santificado sea tu Nombre; venga a nosotros tu reino; "
                + "hágase tu voluntad en la tierra como en el cielo.", padre.getVoce1().getText());
        // The first voice plays Spanish audio while the second keeps Italian audio under the
        // voices value chosen before the switch.
        assertEquals("es_padre1", padre.getVoce1().getAudio());
        assertEquals("it_padre_r2", padre.getVoce2().getAudio());
    }

    @Test
    public void recitaModeOffRestartsTheAppInReadMode() {
        startApp();
        PreferenceFragment settings = openSettings();
        ((CheckBoxPreference) settings.findPreference(PreferenceFragment.KEY_MODERECITA)).setChecked(false);
        backAndRestart();

        assertFalse(StaticData.isModeRecitaOn());
        RosarioFragment rosario = openFromHome(0);
        // In read mode the player menu item is hidden.
        assertFalse(activity.getMenu().findItem(R.id.menu_player).isVisible());
        TextView text = rosario.getCurrentFragment().getView().findViewById(R.id.txtRecita1);
        // Page text is filled after the page is shown, so the test polls until the prayer text
        // appears.
        waitFor(() -> text.getText().toString().contains("Come era nel principio"));
    }
}
