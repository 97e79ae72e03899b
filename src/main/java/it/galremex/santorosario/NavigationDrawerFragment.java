/*
 * Builds the navigation drawer as a plain single-choice ListView and links it to the host
 * activity. Taps go through selectItem, which checks the row, closes the drawer and passes the
 * position to the activity's callback. The activity must call setUp with its DrawerLayout and
 * populateList before the drawer can open or show rows. isDrawerOpen and selectItem check their
 * fields for null, so they can be called earlier without failing. The home button of the action
 * bar toggles the drawer through the same fragment container view that setUp finds.
 */
package it.galremex.santorosario;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Fragment used for managing interactions for and presentation of the navigation drawer: Home,
 * the three prayers, Settings, Privacy and About, in the positions that MainActivity reads.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement
        // NavigationDrawerCallbacks, so the fragment fails as soon as it is attached.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a selectItem arriving after detach checks the row and closes the drawer
        // but calls nothing on the departed activity.
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundResource(android.R.color.background_light);
        // Single choice mode lets setItemChecked in selectItem keep exactly one row checked. The
        // activated row layout used in populateList is what shows that row highlighted.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    /**
     * Fills the drawer; MainActivity calls it once its data is loaded.
     */
    public void populateList() {
        // Needs onCreateView to have run first, because mDrawerListView is only created there.
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.navigation_items)));
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // This is the view that openDrawer, closeDrawer and isDrawerOpen act on. It must be the
        // drawer child of the DrawerLayout passed in.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // The action bar shows its items only while the drawer is closed.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                getActivity().invalidateOptionsMenu();
            }
        });

        // setUp needs an activity with an action bar, since the result is used without a null
        // check.
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Without this the fragment receives no onOptionsItemSelected calls, and the home button
        // would not toggle the drawer.
        setHasOptionsMenu(true);
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, so callers can ask at any time.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void selectItem(int position) {
        // Each step is guarded on its own. A call before the view exists, or before setUp, still
        // reaches the callback with the position.
        if (mDrawerListView != null)
            mDrawerListView.setItemChecked(position, true);
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        if (mCallbacks != null)
            mCallbacks.onNavigationDrawerItemSelected(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button opens and closes the drawer.
        if (item.getItemId() == android.R.id.home) {
            // mDrawerLayout is dereferenced here without a check. This is reached only after
            // setUp, which is where the options menu is enabled.
            if (isDrawerOpen())
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            else
                mDrawerLayout.openDrawer(mFragmentContainerView);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
