/*
 * Shows the phases of the current flow as swipeable pages in a ViewPager, one RecitaPage for each
 * Phase. onCreateView inflates the layout and starts TaskLoadData, which sets the locale and reads
 * the data into StaticData on a worker thread while a progress dialog blocks the screen. When
 * loading ends, the pager adapter is created, and its count, pages and titles all read
 * StaticData's phase list. As the pages' event listener, the fragment moves on to the next page
 * when one finishes, or selects drawer item 0 after the last. A static thread group, shared by
 * every instance, lets callers enumerate running ProcessTask threads and pause them.
 */
package it.galremex.santorosario.UI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.galremex.santorosario.MainActivity;
import it.galremex.santorosario.R;
import it.galremex.santorosario.data.LoadData;
import it.galremex.santorosario.data.Phase;
import it.galremex.santorosario.data.Statement;
import it.galremex.santorosario.data.StaticData;
import it.galremex.santorosario.data.Utility;

import java.util.Calendar;
import java.util.Date;

public class RosarioFragment extends Fragment  implements RecitaPage.OnPageEvent {
  private static final String TAG = "RosarioFragment";


  /**
   * Set in onAttach and cleared in onDetach, so onButtonPressed forwards events only while the
   * fragment is attached.
   */
  private OnFragmentInteractionListener mListener;

  private AppSectionsPagerAdapter mAppSectionsPagerAdapter;
  private ViewPager mViewPager;
  private View masterView;

  /**
   * Taken in onCreate, after onAttach, so the activity is present; the progress dialog and
   * setLocale use it.
   */
  private Context ctx;

  /**
   * Created in onPreExecute and dismissed when loading ends or when the view is destroyed,
   * whichever comes first.
   */
  private ProgressDialog pDialog;

  public static RosarioFragment newInstance() {
    return new RosarioFragment();
  }

  public AppSectionsPagerAdapter getPagerAdapter() {
    return mAppSectionsPagerAdapter;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate()");
    super.onCreate(savedInstanceState);
    ctx = getActivity();

    // The group is static and created only when still null, so fragments created later reuse the
    // first group.
    newThreadGroup();
  }

  /**
   * Compares the configuration's country code with the language string Statement loaded; only on a
   * difference is a new locale applied, and failures are logged, not thrown.
   */
  private void setLocale() {
    Log.v(TAG, "locale: " + getResources().getConfiguration().locale);
    if (!getResources().getConfiguration().locale.getCountry().equals(Statement.getLOCALE()))
      try {
        Utility.setNewLocale(ctx, Statement.getLOCALE());
      } catch (Exception e) {
        Log.e(TAG, e.toString());
      }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView()");

    masterView = inflater.inflate(R.layout.recita, container, false);

    // ViewPager e' l'elemento che permette lo scorrimento tra le pagine
    mViewPager = masterView.findViewById(R.id.pager);

    // Loading restarts each time the view is created; the pager has no adapter until onPostExecute
    // runs.
    new TaskLoadData().execute();

    return masterView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Log.d(TAG, "onViewCreated()");
  }

  public void onButtonPressed(Uri uri) {
    Log.d(TAG, "onButtonPressed()");

    if (mListener != null) {
      mListener.onFragmentInteraction(uri);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    Log.d(TAG, "onAttach()");

    super.onAttach(activity);
    try {
      mListener = (OnFragmentInteractionListener) activity;
    } catch (ClassCastException e) {
      // Rethrown with a message that names the activity, so a wrong host fails at attach time.
      throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
    }
  }


  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }


  public interface OnFragmentInteractionListener {

    void onFragmentInteraction(Uri uri);
  }


  @SuppressWarnings("deprecation")
  private void buildFragments() {
    createAdapter();
  }

  private void createAdapter() {
    // The child fragment manager owns the pages, which is where getCurrentFragment looks for the
    // visible one.
    mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getChildFragmentManager());
    mViewPager.setAdapter(mAppSectionsPagerAdapter);
  }

  @SuppressWarnings("unused")
  private void initMain() {
    // Each load replaces StaticData's LoadData with a new one, whose read call fills its phase
    // list.
    StaticData.setData(new LoadData());
    try {
      Date start = Calendar.getInstance().getTime();
      Log.d(TAG, "Avvio lettura file...");

      StaticData.getData().read(getActivity());
      // Elapsed milliseconds become seconds: 1530 ms gives 1.53, which the format prints with two
      // significant digits as 1.5.
      double d = (Calendar.getInstance().getTime().getTime() - start.getTime()) / 1000.0d;
      Log.d(TAG, "Fine lettura file: " + String.format("%.2g%n", d));
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
  }

  @Override
  public void onPageFinished(Phase p) {

    if (!isRemoving()) {
      // A next phase exists when the list is longer than p's index plus one: with 5 phases, index
      // 3 moves to page 4, while index 4 gives 5 > 5, false, and goes to the drawer.
      if (StaticData.getData().getPhase().size() > p.getIdx() + 1) {
        int idxP = p.getIdx() + 1;
        mViewPager.setCurrentItem(idxP);
        RecitaPage page = getCurrentFragment();
        // Checked again because the page just shown may be missing or itself be in removal.
        if (!isRemoving() && page != null && !page.isRemoving()) {
          page.resetObjects();

          // The page is checked unless StaticData's pause-page flag is set, and checkedChanged
          // receives the same value.
          page.setChecked(!(StaticData.isPausePage()));
          page.checkedChanged((!(StaticData.isPausePage())), false);
        }
      } else {
        // The host is cast to MainActivity here, so this branch needs that activity.
        MainActivity activity = (MainActivity) getActivity();
        activity.getmNavigationDrawerFragment().selectItem(0);
      }
    }
  }

  @Override
  public void onPageStart(Phase p) {
    Log.v(TAG, "onPageStart");
  }

  @Override
  public void onPagePause(ProcessTask pt) {
    pauseProcess(pt);
  }

  // Mette in pausa il processo della pagina
  private static void pauseProcess(ProcessTask pt) {
    Log.v(TAG, "onPagePause");

    Phase phase = pt.getPhase();
    if (phase == null)
      Log.v(TAG, "phase == null");
    else
      Log.v(TAG, "phase.getIdx():" + phase.getIdx() + " - phase.getCaption():" + phase.getCaption());

    pt.setStatus(RecitaPage.TASK_STATUS.Pause);
  }

  @Override
  public void onPause() {
    Log.v(TAG, "onPause ");
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // The loading dialog goes with the view that started it, before its activity's window does.
    if (pDialog != null)
      pDialog.dismiss();
    super.onDestroyView();
  }

  @Override
  public Phase onPageResume(int phaseIdx) {
    // The pager keeps only the pages near the current one, so the phase is taken from the list
    // that the pages were made from, where phaseIdx is its position.
    return StaticData.getData().getPhase().get(phaseIdx);
  }

  /**
   * Returns the first child fragment that is non-null, visible and has the user-visible hint, or
   * null when none qualifies; the cast assumes every child is a RecitaPage.
   */
  public RecitaPage getCurrentFragment() {
    RecitaPage result = null;
    if (getChildFragmentManager() != null) {
      for (Fragment f : getChildFragmentManager().getFragments()) {        // f in here
        if (f != null)                                                       // is a fragment
          if (f.isVisible())                                                // and visible
            if (f.getUserVisibleHint()) {
              result = (RecitaPage) f;
              Log.d(TAG, "getCurrentFragment(): " + result.getPhase().getCaption());
              break;
            }
      }
    }
    return result;
  }

  /**
   * onPreExecute and onPostExecute run on the UI thread, doInBackground on a worker thread.
   */
  private class TaskLoadData extends AsyncTask<Void, Void, Void> {

    @Override
    protected void onPreExecute() {

      pDialog = new ProgressDialog(ctx);

      pDialog.setMessage(getString(R.string.caption_load));
      pDialog.setTitle("");
      // Not cancelable, so the user cannot dismiss the dialog before the phase list the adapter
      // needs exists.
      pDialog.setCancelable(false);
      pDialog.setIndeterminate(true);

      pDialog.show();
    }

    @Override
    protected void onPostExecute(Void result) {

      if (pDialog != null)
        pDialog.dismiss();

      // getCount reads the phase list, so the adapter is created only after loading ends, and
      // only while this fragment is still in its activity.
      if (isAdded())
        buildFragments();
    }

    @Override
    protected Void doInBackground(Void... params) {

      // The locale is applied before initMain, so any locale change takes effect before the data
      // is read.
      setLocale();
      initMain();

      return null;
    }

  }

  /**
   * A state adapter drops pages far from the current one and recreates them through getItem, where
   * position is the index into the phase list.
   */
  @SuppressWarnings("deprecation")
  public class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {

    public AppSectionsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {

      Log.d(TAG, "Fase[" + position + "]");

      return RecitaPage.newInstance(StaticData.getData().getPhase().get(position));
    }

    @Override
    public int getCount() {
      return StaticData.getData().getPhase().size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

      // Captions may carry HTML markup, which becomes styled text for the page title.
      @SuppressWarnings("deprecation")
      Spanned result = Html.fromHtml(StaticData.getData().getPhase().get(position).getCaption());
      return result;
    }
  }

  /**
   * Null until the first onCreate calls newThreadGroup; the static methods below read it.
   */
  private static ThreadGroup tGroup = null;

  public static void newThreadGroup() {
    if (tGroup == null)
      tGroup = new ThreadGroup(TAG);
  }

  public static ThreadGroup getThreadGroup() {
    return tGroup;
  }

  /**
   * activeCount is an estimate, so enumerate may fill fewer slots; slots left empty stay null, and
   * the loops below skip them.
   */
  public static ProcessTask[] getProcessArray() {
    ProcessTask[] ptArray = new ProcessTask[tGroup.activeCount()];
    tGroup.enumerate(ptArray);
    return ptArray;
  }

  /**
   * Pauses only threads that are alive and not interrupted; it does nothing while the group is
   * still null.
   */
  public static void pauseAllThreads() {
    if (getThreadGroup() != null) {
      ProcessTask[] ptArray = getProcessArray();
      for (int i = 0; i < ptArray.length; i++) {
        if (ptArray[i] != null && !ptArray[i].isInterrupted() && ptArray[i].isAlive())
          pauseProcess(ptArray[i]);
      }
    }
  }

  /**
   * Pauses every live thread whose id differs from pt's, going through onPagePause.
   */
  public void pauseAllOthersThreads(ProcessTask pt) {
    if (getThreadGroup() != null) {
      ProcessTask[] ptArray = getProcessArray();
      for (int i = 0; i < ptArray.length; i++) {
        if (pt == null || (ptArray[i] != null && !ptArray[i].isInterrupted() && ptArray[i].isAlive() && ptArray[i].getId() != pt.getId()))
          onPagePause(ptArray[i]);
      }
    }
  }
}
