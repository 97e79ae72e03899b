/*
 * Builds the main screen: it inflates the layout, fills a RecyclerView with three menu entries,
 * and fills a spinner with the distinct mystery names from a string array, preselecting the one
 * equal to StaticData.getCurrentMisteriTrasl(). Only a selection that follows a touch on the
 * spinner is written back to StaticData through setCurrentMisteroFromPosition, so programmatic
 * selections leave it unchanged. The hosting activity must implement
 * OnFragmentInteractionListener, which is checked in onAttach and dropped in onDetach.
 */
package it.galremex.santorosario.UI;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import it.galremex.santorosario.R;
import it.galremex.santorosario.data.MainMenuItem;
import it.galremex.santorosario.data.StaticData;

import java.util.ArrayList;

public class MainFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private View masterView;
    private static final String TAG = "MainFragment";
    /**
     * True only between a touch on the spinner and the next selection callback, so that selections
     * made by setSelection or by layout do not change the current mystery.
     */
    private boolean fireSpinnerSelection;
    private ImageView imgView;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        // attachToRoot is false because the fragment manager adds the returned view to container;
        // masterView must be set before initMain, which looks up its views in it.
        masterView = inflater.inflate(R.layout.main, container, false);
        initMain();

        return masterView;
    }

    private void initMain() {

        // Entries appear top to bottom in insertion order; the first two share a title and differ
        // only in subtitle and icon.
        ArrayList<MainMenuItem> menuItems=new ArrayList<MainMenuItem>();
        menuItems.add(new MainMenuItem(getResources().getString(R.string.santoRosarioTitle),getResources().getString(R.string.menu1SubTitle),R.drawable.ic_action_menurosario));
        menuItems.add(new MainMenuItem(getResources().getString(R.string.santoRosarioTitle),getResources().getString(R.string.menu3SubTitle),R.drawable.ic_rosary));
        menuItems.add(new MainMenuItem(getResources().getString(R.string.coroncinaTitlereduict),getResources().getString(R.string.menu2SubTitle),R.drawable.ic_action_menucoroncina));

        RecyclerView recView1=masterView.findViewById(R.id.recView1);
        recView1.setHasFixedSize(true);
        recView1.setItemAnimator(new DefaultItemAnimator());
        recView1.setLayoutManager(new LinearLayoutManager(getActivity()));

        recView1.setAdapter(new RecyclerAdapter(menuItems));

        final Spinner spinnerMisteri = masterView.findViewById(R.id.spinnerMisteri);
        String[] misteriResources = getResources().getStringArray(R.array.misteriNomi);
        ArrayList<String> misteri=new ArrayList<String>();

        // Duplicates are dropped while keeping first-occurrence order, e.g. [A, B, A, C] becomes
        // [A, B, C]; the spinner position passed to setCurrentMisteroFromPosition is an index into
        // this deduplicated list.
        String m="";
        for (int i=0;i<misteriResources.length;i++ ) {
            m=misteriResources[i];
            if (misteri.contains(m) == false)
                misteri.add(m);
        }

        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        // Stays 0 when no name matches the current mystery, so the first entry is selected.
        int currentPos = 0;
        for (int i=0;i<misteri.size();i++ ){
            // The adapter starts empty, so inserting at i is the same as appending.
            adapter.insert(misteri.get(i), i);
            Log.d(TAG, StaticData.getCurrentMisteriTrasl()+"="+misteri.get(i));
            if (StaticData.getCurrentMisteriTrasl().equals(misteri.get(i)))
                currentPos = i;
        }
        spinnerMisteri.setAdapter(adapter);

        // Cleared before setSelection so the callback triggered by the programmatic selection does
        // not write to StaticData.
        fireSpinnerSelection = false;
        spinnerMisteri.setSelection(currentPos);
        spinnerMisteri.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                fireSpinnerSelection = true;
                // Returning false lets the spinner still handle the touch and open its dropdown.
                return false;
            }
        });
        spinnerMisteri.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected view is the spinner's first child; it is recoloured on every
                // selection, programmatic ones included.
                if (parent != null && parent.getChildAt(0)!=null){
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.foreground2_main));
                    if (fireSpinnerSelection ) {
                        StaticData.setCurrentMisteroFromPosition(getResources(), position);
                        // Cleared so later non-touch selections are ignored until the next touch.
                        fireSpinnerSelection = false;
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Forwards uri to the host while attached; does nothing after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated()");
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach()");
        super.onAttach(activity);
        try {
            // Fails at attach time, with a message naming the activity, if the host lacks the
            // listener.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
