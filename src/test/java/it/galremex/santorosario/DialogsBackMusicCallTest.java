/*
 * Drives MainActivity through the drawer's Privacy and About dialogs, the back button, background
 * music and incoming calls. The music test reads the activity's private player field by
 * reflection. The call test sets the shadow phone's state and sends the phone-state broadcast,
 * then checks the recitation task's status and the play button's title.
 */
package it.galremex.santorosario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import it.galremex.santorosario.UI.MainFragment;
import it.galremex.santorosario.UI.RecitaPage;

@RunWith(RobolectricTestRunner.class)
public class DialogsBackMusicCallTest extends AppTestSupport {

    private AlertDialog drawerDialog(int position) {
        ((ListView) activity.getmNavigationDrawerFragment().getView()).performItemClick(null, position, position);
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void privacyAndAboutShowTheirTextsAndCloseWithOk() {
        startApp();
        AlertDialog privacy = drawerDialog(5);
        assertEquals("Privacy", shadowOf(privacy).getTitle().toString());
        assertTrue(((TextView) privacy.findViewById(R.id.text)).getText().toString().startsWith("L'applicazione non raccoglie"));
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissal may be posted to the looper, so it is waited for instead of checked at once.
        waitFor(() -> !privacy.isShowing());

        AlertDialog about = drawerDialog(6);
        assertEquals("Informazioni", shadowOf(about).getTitle().toString());
        assertEquals("Santo Rosario, versione 1.0.", ((TextView) about.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void backInAPrayerGoesHomeAndAtHomeAsksBeforeClosing() {
        startApp();
        openFromHome(0);
        // Back from a prayer returns to the home screen instead of closing.
        activity.onBackPressed();
        waitFor(() -> shown() instanceof MainFragment);

        activity.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Chiudere l'applicazione?", shadowOf(ask).getMessage().toString());
        // The negative button keeps the app open, as isFinishing shows just after.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());
    }

    @Test
    public void backgroundMusicPlaysAtHomeOnlyAndStopsOnPause() {
        // Set before startApp because the activity reads this preference when it starts.
        activityPreferences().putBoolean("default_backgroundmusic", true).commit();
        // Sixty-second sounds keep the music playing while the assertions run.
        giveSoundsLength(60000);
        startApp();
        MediaPlayer music = ReflectionHelpers.getField(activity, "mp");
        assertEquals(R.raw.init, shadowOf(music).getSourceResId());
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());

        // Pausing stops the music. Resuming creates a new player, and the old one is released,
        // which is why it ends in the END state.
        controller.pause();
        assertFalse(music.isPlaying());
        controller.resume();
        MediaPlayer again = ReflectionHelpers.getField(activity, "mp");
        assertTrue(again.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());

        openFromHome(0);
        // Opening a prayer stops the home music.
        assertFalse(again.isPlaying());
    }

    @Test
    public void ringingPausesThePlayingRecitationAndOneTapResumes() {
        giveSoundsLength(60000);
        startApp();
        RecitaPage page = openFromHome(0).getCurrentFragment();
        shadowOf(activity).clickMenuItem(R.id.menu_player);
        waitFor(() -> page.getProcessTask().getStatus() == RecitaPage.TASK_STATUS.Running);

        // The ring arrives while the page's task is Running, which the wait above ensures.
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        waitFor(() -> page.getProcessTask().getStatus() == RecitaPage.TASK_STATUS.Pause);
        assertEquals("Avvia", activity.getMenu().findItem(R.id.menu_player).getTitle().toString());

        // One tap resumes straight away, with no wait needed before the next assertion.
        shadowOf(activity).clickMenuItem(R.id.menu_player);
        assertEquals(RecitaPage.TASK_STATUS.Running, page.getProcessTask().getStatus());

        // The call ends and a second one rings: it pauses again, and each call reached the activity once.
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        waitFor(() -> page.getProcessTask().getStatus() == RecitaPage.TASK_STATUS.Pause);
        // Each delivery logs "receiveCall()" under the ">>>Broadcast" tag. The two rings give a
        // count of 2, so the idle broadcast in between logs nothing under it.
        assertEquals(2, ShadowLog.getLogsForTag(">>>Broadcast").stream().filter(log -> log.msg.equals("receiveCall()")).count());
    }

    /** As the device does: the phone's state changes, then the broadcast tells of it. */
    private void phoneState(int state, String extra) {
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The call state is set before the broadcast, so whatever reads the state on receipt sees
        // the new value.
        shadowOf(phone).setCallState(state, "");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extra));
        idle();
    }
}
