/*
 * Hosts the app's single activity, which swaps the home screen, the recitation screen, preferences
 * and info dialogs in one container as drawer items are picked. On creation it holds a partial
 * wake lock, publishes itself in a static context and remembers the language and recitation-mode
 * settings. After creation a background task copies the preferences into StaticData and starts the
 * looping background music, then fills the drawer and selects its first item. Music plays only on
 * the home screen and stops on pause, on leaving home and on destroy. An incoming call reaches the
 * static receiveCall, which stops a running player and shows the play button again.
 */
package it.galremex.santorosario;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.galremex.santorosario.UI.MainFragment;
import it.galremex.santorosario.UI.PreferenceFragment;
import it.galremex.santorosario.UI.RecitaPage;
import it.galremex.santorosario.UI.RosarioFragment;
import it.galremex.santorosario.data.LoadData;
import it.galremex.santorosario.data.Statement;
import it.galremex.santorosario.data.StaticData;
import it.galremex.santorosario.data.Utility;

public class MainActivity extends FragmentActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks,
		RosarioFragment.OnFragmentInteractionListener,
		MainFragment.OnFragmentInteractionListener {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;
	/**
	 * Tag for log lines and for the wake lock.
	 */
	private static final String TAG = "MainActivity";
	/**
	 * Static handle to the live activity; receiveCall and the loading dialog reach the activity
	 * through it, and onDestroy clears it only if it still points at the instance being destroyed.
	 */
	public static Context ctx; // set the value in "onCreate()":
	private Menu menu;
	/**
	 * Acquired in onCreate and released in onDestroy if still held.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Background music player; null when music is off or creation failed, and recreated rather
	 * than restarted after a stop.
	 */
	private MediaPlayer mp;
	/**
	 * Wanted visibility of the player menu item, applied in onPrepareOptionsMenu.
	 */
	private boolean menuVisible;
	/**
	 * True while the player item shows the play icon, so recitation audio is not running; false
	 * shows the pause icon.
	 */
	private boolean buttonPlayerPlay;
	/**
	 * Language and recitation-mode settings as they were in onCreate or when preferences were last
	 * opened; settingLoad compares against them to decide whether to restart.
	 */
	private String prec_language = null;
	private boolean prec_moderecita;
	private RosarioFragment rosarioFragment;
	/**
	 * Raw drawer position last picked; background music plays only while it is 0.
	 */
	private int currentPosition = 0;
	/**
	 * Last fragment placed in the container through addV4Fragment, so cleanV4Fragment can remove
	 * it.
	 */
	private Fragment lastV4Fragment = null;

	public NavigationDrawerFragment getmNavigationDrawerFragment() {
		return mNavigationDrawerFragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		menuVisible = false;
		buttonPlayerPlay = true;

		Log.v(TAG, "maxMemory: " + Runtime.getRuntime().maxMemory());

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

		// Taken before the content loads and kept for the activity's whole life.
		mWakeLock.acquire();
		ctx = this;

		// The device locale language becomes the default for the language preference before it is
		// read.
		PreferenceFragment.KEY_LANGUAGE_DEFAULT = getResources()
				.getConfiguration().locale.getLanguage();
		// Snapshot taken before settingLoad runs, so a later change of either setting triggers a
		// restart there.
		prec_language = PreferenceFragment.getPref_Language(this);
		prec_moderecita = PreferenceFragment.getPref_ModeRecita(this);

		Log.v(TAG, "Locale: " + PreferenceFragment.KEY_LANGUAGE_DEFAULT);

		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				findViewById(R.id.drawer_layout));

		// Dividing pixels by density gives the screen size in dp, which is only logged.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float dpHeight = metrics.heightPixels / metrics.density;
		float dpWidth = metrics.widthPixels / metrics.density;

		Log.d("SCREEN", "Height-DP: " + dpHeight);
		Log.d("SCREEN", "Width-DP: " + dpWidth);
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		Log.v(TAG, "onNavigationDrawerItemSelected:" + position);

		FragmentManager fragmentManager = getSupportFragmentManager();
		android.app.FragmentManager fm = getFragmentManager();

		// Stored before the offset is applied, so only the home item counts as position 0 for
		// music.
		currentPosition = position;

		// Positions 4 and up are settings items: 4 opens preferences, 5 privacy, 6 or more about;
		// for example 6 becomes 2 and falls to the about dialog.
		if (position >= 4) {
			position -= 4;

			if (position == 0) {
				// Fresh snapshot so that returning from preferences restarts the activity only if
				// these settings changed there.
				prec_language = PreferenceFragment.getPref_Language(this);
				prec_moderecita = PreferenceFragment.getPref_ModeRecita(this);

				// Preferences use the framework fragment manager and its back stack, which
				// onBackPressed checks first.
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.container, new PreferenceFragment());
				ft.addToBackStack(null);
				ft.commit();

				mNavigationDrawerFragment.setMenuVisibility(false);
				menuSetVisible(false);
			} else if (position == 1) {
				createDialogPrivacy();
			} else {
				createDialogAbout();
			}
		} else if (position >= 1) {
			cleanBackStack(fragmentManager);
			cleanBackStack(fm);
			cleanV4Fragment();
			position--;

			if (position == 0)
				openRecita(StaticData.EnumFLOW.SantoRosario);
			else if (position == 2)
				openRecita(StaticData.EnumFLOW.Coroncina);
			else
				openRecita(StaticData.EnumFLOW.SantoRosarioReduict);

			menuSetVisible(true);
		} else if (position >= 0) {
			cleanBackStack(fragmentManager);
			cleanBackStack(fm);
			addV4Fragment(MainFragment.newInstance(), false, false);
			RosarioFragment.pauseAllThreads();
			menuSetVisible(false);
		}
	}

	/**
	 * Pops one entry per entry counted at the start, each immediately, leaving this support
	 * manager's stack empty.
	 */
	public void cleanBackStack(FragmentManager fragmentManager) {
		for (int i = fragmentManager.getBackStackEntryCount(); i > 0; --i) {
			fragmentManager.popBackStackImmediate();
		}
	}

	/**
	 * Same as the support overload, for the framework fragment manager that holds the preferences.
	 */
	public void cleanBackStack(android.app.FragmentManager fragmentManager) {
		for (int i = fragmentManager.getBackStackEntryCount(); i > 0; --i)
			fragmentManager.popBackStackImmediate();
	}

	/**
	 * The version name fills the format placeholder of the about text; if the package lookup fails
	 * the text gets an empty string.
	 */
	private void createDialogAbout() {
		String vName = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_CONFIGURATIONS);
			vName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		createDialog(R.string.menu_about, String.format(
				getResources().getString(R.string.about_text), vName));
	}

	private void createDialogPrivacy() {
		createDialog(R.string.menu_privacy, getResources().getString(R.string.privacy_text));
	}

	/**
	 * Shows HTML content in the about layout inside a full-screen Holo dialog whose only button
	 * dismisses it.
	 */
	private void createDialog(int title, String content) {
		Log.v(TAG, "onCreateDialog");
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.about,
				findViewById(R.id.layout_about));

		TextView text = layout.findViewById(R.id.text);
		text.setText(Html.fromHtml(content));
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				android.R.style.Theme_Holo);

		// Add the buttons
		builder.setPositiveButton(getResources().getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		// Set other dialog properties
		builder.setView(layout);

		// Create the AlertDialog
		AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(getResources().getString(title));

		alertDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		// Restarts the music that onPause stopped, under the conditions in playBackGround.
		playBackGround();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");
		stopBackGround();
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");

		// Release order: music, static context, wake lock, framework teardown, then the shared
		// loaded data.
		unregister();
		stopBackGround();
		if (mp != null)
			mp.release();
		mp = null;
		// A restart from settingLoad may already have set ctx to the new activity, which this
		// check keeps.
		if (ctx == this)
			ctx = null;

		if (mWakeLock.isHeld())
			mWakeLock.release();

		super.onDestroy();

		LoadData.destroy();
	}

	private void unregister() {

	}

	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is stored and inflated only while the drawer is closed; otherwise getMenu stays
		// as before and onPrepareOptionsMenu may return false.
		if (mNavigationDrawerFragment != null
				&& !mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			setMenu(menu);
			getMenuInflater().inflate(R.menu.optionmenu, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns the current menu (variable defined in this file).
	 * 
	 * @return menu Returns the menu(variable defined in this file).
	 */
	public Menu getMenu() {
		return menu;
	}

	/**
	 * Stores the menu created in onCreateOptionsMenu.
	 */
	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	/**
	 * This method is used for set menu item visibility. If want to set menu
	 * visible then set value menuVisible=true for otherwise false. The menu
	 * stays hidden while the recita mode is off.
	 */
	public void menuSetVisible(boolean menuVisible) {
		// Recitation mode off always hides the player item, whatever was asked;
		// invalidateOptionsMenu then makes onPrepareOptionsMenu apply the flag.
		this.menuVisible = menuVisible;

		if (!StaticData.isModeRecitaOn())
			this.menuVisible = false;

		invalidateOptionsMenu();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update visibility, icon and title of the player MenuItem

		if (getMenu() != null && getMenu().size() > 0) {
			// Item 0 of the stored menu is taken as the player toggle.
			MenuItem menuPlay = getMenu().getItem(0);
			menuPlay.setVisible(menuVisible);

			if (!buttonPlayerPlay) {
				menuPlay.setIcon(android.R.drawable.ic_media_pause);
				menuPlay.setTitle(R.string.startOff);
			} else {
				menuPlay.setIcon(android.R.drawable.ic_media_play);
				menuPlay.setTitle(R.string.startOn);
			}

		} else {
			// Without a stored, non-empty menu nothing is shown.
			return false;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		switch (id) {
		case R.id.menu_player:
			switchPlayer();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	public boolean isButtonPlayer() {
		return this.buttonPlayerPlay;
	}

	/**
	 * Toggles the player: passing the current flag sets it to its negation.
	 */
	public void switchPlayer() {
		switchPlayer(buttonPlayerPlay);
	}

	/**
	 * The current recitation page is told the state before the change, then the flag becomes the
	 * negation of value; for example receiveCall passes false while the flag is false, so the flag
	 * ends true and the play icon returns.
	 */
	public void switchPlayer(boolean value) {
		// FORZO LO STOP DEL PLAYER PER SINCRONIZZARE LE PAGINE
		if (rosarioFragment != null) {
			RecitaPage page = rosarioFragment.getCurrentFragment();

			if (page != null) {
				page.checkedChanged(buttonPlayerPlay, true);
			}
		}
		this.buttonPlayerPlay = !value;
		invalidateOptionsMenu();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Loading starts after onCreate, so the drawer exists when onPostExecute fills it and
		// selects the home item.
		new TaskLoadData().execute();
	}

	private class TaskLoadData extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			// Not cancelable and indeterminate, so the user waits until loading ends.
			pDialog = new ProgressDialog(MainActivity.ctx);
			pDialog.setMessage(MainActivity.this.getString(R.string.caption_load));
			pDialog.setTitle("");
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(true);
			pDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (pDialog.isShowing())
					pDialog.dismiss();

				// Runs on the UI thread; any failure is only logged and the drawer may stay empty.
				mNavigationDrawerFragment.populateList();

				mNavigationDrawerFragment.selectItem(0);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}

		@Override
		protected Void doInBackground(Void... mVoid) {
			// Runs off the UI thread; settingLoad therefore posts its music work with
			// runOnUiThread.
			StaticData.setCurrentMistero(getResources(), -1);
			settingLoad();
			return null;
		}

	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");

		// A framework back stack entry means preferences are open: settings are reapplied, which
		// may restart the activity, then home is selected and the stack cleared.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			mNavigationDrawerFragment.setMenuVisibility(true);
			settingLoad();
			mNavigationDrawerFragment.selectItem(0);
			cleanBackStack(getFragmentManager());
			Log.d(TAG, "onBackPressed(): da preference");
		} else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setMessage(R.string.warning_close).setTitle(R.string.warning);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
						}
					});

			builder.setIcon(android.R.drawable.ic_dialog_alert);

			AlertDialog dialog = builder.create();
			dialog.show();
		} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			mNavigationDrawerFragment.selectItem(0);
			Log.d(TAG, "onBackPressed(): da recita");
		}
	}

	/**
	 * Copies every preference into StaticData, and restarts the activity when language or
	 * recitation mode differ from the snapshot; otherwise it sets the locale, loads the statements
	 * and starts or drops the music.
	 */
	private void settingLoad() {
		Log.v(TAG, "settingLoad()");

		StaticData.setVoices(PreferenceFragment.getPref_Audio(this));
		StaticData.setPausePage(PreferenceFragment.getPref_PausePage(this));
		StaticData.setViewText(PreferenceFragment.getPref_ViewText(this));
		StaticData.setDelay(PreferenceFragment.getPref_Delay(this));
		StaticData.setScreen(getWindowManager());
		StaticData.setModeRecitaOn(PreferenceFragment.getPref_ModeRecita(this));

		boolean reload = false;
		try {
			reload = !PreferenceFragment.getPref_Language(this.getBaseContext())
					.equals(prec_language);
			// Either change alone is enough; for example same language but mode switched from on
			// to off gives true.
			reload |= (StaticData.isModeRecitaOn() != prec_moderecita);

			Log.v(TAG, "reload: " + reload);

			Utility.setNewLocale(getApplicationContext(),
					PreferenceFragment.getPref_Language(this.getBaseContext()));

			if (reload) {
				// Restart the activity to apply the changed settings
				Intent refresh = new Intent(this, MainActivity.class);
				// Returning here skips statements and music, which the new activity loads itself.
				this.finish();
				startActivity(refresh);
				return;
			}

			Statement.initStatements(getApplicationContext());

			boolean play = PreferenceFragment
					.getPref_BackgroundMusic(getApplicationContext());
			Log.v(TAG, "play: " + play);

			// With music off, the player is also released and dropped, so playBackGround's null
			// check keeps it silent on later resumes. The player is only touched on the UI thread,
			// where onResume and onPause use it too.
			runOnUiThread(new Runnable() {
				public void run() {
					if (play)
						createAndplayBackGround();
					else {
						stopBackGround();
						if (mp != null)
							mp.release();
						mp = null;
					}
				}
			});

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * A stopped MediaPlayer cannot simply start again without preparing, so a player that is not
	 * playing is replaced through createAndplayBackGround; one still playing only gets start.
	 */
	private void playBackGround() {
		if (mp != null) {
			if (currentPosition == 0) {
				if (PreferenceFragment.getPref_BackgroundMusic(getApplicationContext())) {
					if (!mp.isPlaying())
						createAndplayBackGround();
					else
						mp.start();
				}
			}
		}
	}

	private void createAndplayBackGround() {
		// The player it replaces is released. MediaPlayer.create returns null on failure, and the
		// null check then skips playback.
		if (mp != null)
			mp.release();
		// A new player each time, looping only on the home screen with music enabled.
		mp = MediaPlayer.create(getApplicationContext(), R.raw.init);

		if (mp != null) {
			if (currentPosition == 0) {
				if (PreferenceFragment.getPref_BackgroundMusic(getApplicationContext())) {
					mp.setLooping(true);
					mp.start();
				}
			}
		}
	}

	private void stopBackGround() {
		if (mp != null) {
			if (mp.isPlaying())
				mp.stop();
		}
	}

	/**
	 * Music stops before recitation; the temporary text visibility starts from the saved setting
	 * and the player flag resets to show play.
	 */
	public void openRecita(StaticData.EnumFLOW flow) {
		stopBackGround();
		
		StaticData.setCurrentFlow(flow);
		StaticData.setTempViewText(StaticData.isViewText());

		rosarioFragment = RosarioFragment.newInstance();
		// Clearing the support stack first and adding one entry lets Back from recitation reach
		// the branch that selects home.
		addV4Fragment(rosarioFragment, true, true);

		buttonPlayerPlay = true;
		menuSetVisible(true);

	}

	/**
	 * Removes only the last added fragment; the reference itself is kept.
	 */
	private void cleanV4Fragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();

		if (lastV4Fragment != null) {
			fragmentManager.beginTransaction().remove(lastV4Fragment).commit();
		}
	}

	/**
	 * Records the fragment, optionally empties the support back stack, replaces the container
	 * content and optionally adds a back stack entry.
	 */
	private void addV4Fragment(Fragment v4Fragment, boolean cleanBackStack,
			boolean addBackStack) {

		lastV4Fragment = v4Fragment;

		FragmentManager fragmentManager = getSupportFragmentManager();

		if (cleanBackStack)
			cleanBackStack(fragmentManager);

		android.support.v4.app.FragmentTransaction ft = fragmentManager
				.beginTransaction();
		ft.replace(R.id.container, v4Fragment);
		if (addBackStack)
			ft.addToBackStack(null);

		ft.commit();
	}

	@Override
	public void onFragmentInteraction(Uri uri) {

	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			// The section number travels in the fragment arguments; onCreateView does not read it.
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);

			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}
	}

	/**
	 * Called by the incoming call receiver when the phone rings; it acts only if an activity is
	 * alive and recitation audio is running, pausing the recitation threads and switching the
	 * button back to play.
	 */
	public static void receiveCall() {
		Log.i(">>>Broadcast", "receiveCall()");

		MainActivity current = (MainActivity) ctx;
		if (current != null) {
			if (!current.isButtonPlayer()) {
				RosarioFragment.pauseAllThreads();
				Log.i(">>>Broadcast", "RosarioFragment.pauseAllThreads");
				current.switchPlayer(false);
			}
		}
	}

}
