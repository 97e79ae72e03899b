/*
 * Shows one phase of the rosary in a fragment: the recited text, a caption, an image and a seek
 * bar over the phase's recitations. newInstance stores the Phase in the arguments, onCreate reads
 * it back, and onAttach takes the parent RosarioFragment to report page start, finish and pause
 * requests to. In recitation mode, checkedChanged starts, pauses or resumes a ProcessTask thread,
 * which sends messages to the handler h; h applies them to the views on the UI thread. Otherwise
 * printPage joins every statement of the phase into one text and sends it through h.
 */
package it.galremex.santorosario.UI;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import it.galremex.santorosario.MainActivity;
import it.galremex.santorosario.R;
import it.galremex.santorosario.data.BitmapWorkerTask;
import it.galremex.santorosario.data.Phase;
import it.galremex.santorosario.data.Recita;
import it.galremex.santorosario.data.Statement;
import it.galremex.santorosario.data.StaticData;

public class RecitaPage extends  Fragment {
    private static final String TAG = "RecitaPage";
    private TextView txtRecita1;
    private TextView txtCaption;
    /**
     * Worker thread for this page. It stays null until checkedChanged starts one, and onDestroy
     * interrupts and clears it.
     */
    private ProcessTask pt;
    private Phase phase;
    private ImageView imgView;
    private View mainView;
    private LinearLayout recitaLayout;
    private ScrollView scrollView;
    /**
     * Parent fragment, cast in onAttach, so this page must be hosted inside a RosarioFragment or
     * the cast throws.
     */
    private RosarioFragment pageEvent;

    private SeekBar pbarMeter;

    private GestureDetectorCompat mDetector;

    //Handler dell'UI
    private Handler h;
    /**
     * Set only by user drags on the seek bar. It makes the next play start a new task from the
     * dragged position instead of resuming the old one.
     */
    private boolean seekBarIsChanged;
    private static final String PARAM_PHASE = "PHASE";

    /**
     * Callbacks for a page's lifecycle: start, finish, pause with its task, and resume, which
     * returns the Phase for an index.
     */
    public interface OnPageEvent{
        void onPageStart(Phase phase);
        void onPageFinished(Phase phase);
        void onPagePause(ProcessTask pt);
        Phase onPageResume(int phaseIdx);
    }

    /**
     * States read and set on ProcessTask. checkedChanged toggles between Running and Pause and
     * starts a new task once a task is Finished.
     */
    public static enum TASK_STATUS {
        Running,
        Pause,
        Finished
    }

    public ProcessTask getProcessTask(){
        return pt;
    }

    public void setPhase(Phase phase) {
        this.phase = phase;
    }

    public Phase getPhase() {
        return phase;
    }

    /**
     * The phase travels as a Serializable argument so the framework can rebuild the fragment with
     * it; onCreate reads it back under the same key.
     */
    public static RecitaPage newInstance(Phase phase) {
        RecitaPage fragment = new RecitaPage();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_PHASE,phase);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.v(TAG, "onCreate ");
        txtRecita1 =null;

        // getArguments is only filled when the fragment was built through newInstance.
        setPhase((Phase) getArguments().getSerializable(PARAM_PHASE) );
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy:");
        // Stops the recitation thread with the fragment so it does not keep sending messages to
        // this page.
        if (pt!=null) {
            pt.interrupt();
            pt = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        if (getPhase()!=null) {
            Log.v(TAG, "onStart " + getPhase().getIdx());
        } else {
            Log.v(TAG, "onStart ");
        }
        super.onStart();
        // pageEvent was set in onAttach, which runs before onStart.
        pageEvent.onPageStart(getPhase());
    }

    @Override
    public void onDestroyView() {
        if (getPhase()!=null) {
            Log.v(TAG, "onDestroyView " + getPhase().getId());
        } else {
            Log.v(TAG, "onDestroyView ");
        }
        super.onDestroyView();

        // Frees the bitmap memory once the view is gone. This assumes the image view holds a
        // BitmapDrawable, as the cast requires.
        if (imgView != null) {
            BitmapDrawable bd = (BitmapDrawable) imgView.getDrawable();
            if (bd!=null && bd.getBitmap()!=null) {
                bd.getBitmap().recycle();
            }
        }
        imgView=null;
    }

    @Override
    public void onAttach(Activity activity) {
        if (getPhase()!=null) {
            Log.v(TAG, "onAttach " + getPhase().getId());
        } else {
            Log.v(TAG, "onAttach ");
        }
        super.onAttach(activity);

        pageEvent = (RosarioFragment) getParentFragment();
    }


    /**
     * In recitation mode with isChecked true, a live task that is not Finished and has no pending
     * drag is resumed if paused. In any other case a new task is started from the seek bar
     * position. With isChecked false, a Running task is paused. Example: the user pauses, drags to
     * 5 and presses play, so the old task is interrupted and a new one starts at progress 5.
     */
    public void checkedChanged(final boolean isChecked, boolean executePauseAllThreads) {
        try {
            Log.v(TAG,"onCheckedChanged(" +isChecked+ "," +executePauseAllThreads+")");

            if (StaticData.isModeRecitaOn()) {
                if (pbarMeter != null) {
                    if (isChecked) {
                        if (pt != null && pt.getStatus() != TASK_STATUS.Finished && !seekBarIsChanged) {
                            //thread alive
                            if (pt.getStatus() == TASK_STATUS.Pause) {
                                pt.setStatus(TASK_STATUS.Running);
                            }
                        } else {
                            if (seekBarIsChanged && pt != null) {
                                pt.interrupt();
                            }
                            seekBarIsChanged = false;
                            Log.v(TAG, "onCheckedChanged-create new process");
                            // The new task reads the phase from StaticData's data by this page's
                            // index, not from the phase field.
                            pt = new ProcessTask(RosarioFragment.getThreadGroup(), h, StaticData.getData().getPhase().get(getPhase().getIdx()), pbarMeter.getProgress(), getResources(), getActivity().getApplicationContext());
                            pt.start();
                        }
                    } else {
                        //isChecked false
                        if (pt != null && pt.getStatus() == TASK_STATUS.Running) {
                            //thread alive
                            pt.setStatus(TASK_STATUS.Pause);
                        }
                    }
                    // Lets the parent pause other pages' threads so only this page recites.
                    if (executePauseAllThreads) {
                        pageEvent.pauseAllOthersThreads(pt);
                    }
                    // The seek bar can be moved only while not playing.
                    pbarMeter.setEnabled(!isChecked);
                }

            } else {
                printPage();
            }
        }catch(Exception ex) {
            Log.e(TAG,"",ex);
        }
    }

    /**
     * Builds HTML from each Recita's voce1 and voce2, joined with <BR/>, plus one <BR/> after each
     * pair. Example: pairs (A,B) and (C,D) give A<BR/>B<BR/><BR/>C<BR/>D<BR/>. A missing voice
     * counts as empty text.
     */
    private void printPage() {
        String statement="";

        if (getPhase() != null && getPhase().getRecita() != null)  {
            for (int idx = 0; idx < getPhase().getRecita().size(); idx++) {
                Recita r = getPhase().getRecita().get(idx);
                try {
                    for (int i=0; i<2; i++) {
                        Statement s;
                        String text;
                        if (i==0)
                            s = r.getVoce1();
                        else
                            s = r.getVoce2();

                        if (s==null)
                            text="";
                        else
                            text = s.getText();

                        if (statement.equals("")) {
                            statement = statement + text;
                        } else {
                            statement = statement + "<BR/>" + text;
                        }
                    }
                    statement = statement + "<BR/>";
                } catch (Exception ex) {
                    Log.v(TAG,"",ex);
                }
            }
        }
        // Delivered as MSG_SETTXTRECITA1 so the text is applied on the UI thread, the same way the
        // task's messages are.
        Message lmsg = new Message();
        Statement s = new Statement();
        s.setText(statement);
        lmsg.obj = s;
        lmsg.what = ProcessTask.MSG_SETTXTRECITA1;
        // Needs h, which is created in onCreateView.
        h.sendMessage(lmsg);
    }

    public void setChecked(boolean checked) {
        ((MainActivity)getActivity()).switchPlayer(checked);
    }

    /**
     * An empty caption clears the caption view.
     */
    private void setCaption(Recita r) {
        String capt="";

        if (!r.getCaption().equals("")) {
            capt += r.getCaption();
        }
        txtCaption.setText(Html.fromHtml(capt));
    }

    /**
     * Acts only when text viewing is enabled. It flips the temporary flag and applies it to the
     * views.
     */
    private void longClick() {
        if (StaticData.isViewText()) {
            StaticData.setTempViewText(!StaticData.isTempViewText());
            checkTextView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        if (getPhase()!=null) {
            Log.v(TAG, "onCreateView " + getPhase().getId());
        } else {
            Log.v(TAG, "onCreateView ");
        }

        // With no container, no view or handler is built, and the view fields stay unset.
        if (container==null)
            return null;
        mainView = inflater.inflate(R.layout.recita_page, container, false);

        // Long presses reach longClick from two places: this detector, fed by the scroll view's
        // touch listener, and the main view's long-click listener.
        mDetector = new GestureDetectorCompat(this.getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                Log.v(TAG,">>> onLongPress:" + e);
                super.onLongPress(e);

                longClick();
            }
        });

        recitaLayout = mainView.findViewById(R.id.recitaLayout);
        if (StaticData.isModeRecitaOn()) {
            recitaLayout.setVisibility(LinearLayout.VISIBLE);
        } else {
            recitaLayout.setVisibility(LinearLayout.INVISIBLE);
        }

        imgView = mainView.findViewById(R.id.imgView);
        mainView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                        Log.v(TAG,">>> onLongClick");
                        longClick();
                        // Returning false leaves the event unconsumed.
                        return false;
            }
        });
        scrollView = mainView.findViewById(R.id.scrollView1);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return mDetector.onTouchEvent(motionEvent);
            }
        });
        // checkTextView uses scrollView and recitaLayout, so it must run after both are looked up.
        checkTextView();

        txtRecita1 = mainView.findViewById(R.id.txtRecita1);
        txtCaption = mainView.findViewById(R.id.txtCaption);


        pbarMeter = mainView.findViewById(R.id.pbarMeter);
        pbarMeter.setVisibility(View.VISIBLE);

        pbarMeter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags set the flag. Progress pushed by the task through
                // MSG_SETPROGRESSBAR arrives with fromUser false, so it does not force a restart.
                if (fromUser) {
                    seekBarIsChanged=true;
                    // The seek bar max is the recitation count minus one, so progress is a valid
                    // index into the phase's recitations.
                    setCaption(getPhase().getRecita().get(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The no-argument Handler binds to the thread that runs onCreateView, the UI thread, so
        // handleMessage can touch views.
        h = new Handler() {
            // Applies the UI updates sent by the recitation thread.
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case ProcessTask.MSG_SETIMGVIEW: {
                            // The message carries a drawable resource id as text.
                            setNewImage(Integer.parseInt(msg.obj.toString()));
                            break;
                        }
                        case ProcessTask.MSG_SETTXTRECITA1: {
                            Statement s = (Statement) msg.obj;
                            String text = s.getText() + "<br/>";
                            setTextRecita(Html.fromHtml(text));
                            break;
                        }
                        // On small screens the second voice replaces the text. On others it is
                        // appended in italics after a blank line. The scroll is posted so it runs
                        // after layout, when the new height is known.
                        case ProcessTask.MSG_SETTXTRECITA2: {
                            Statement s = (Statement) msg.obj;
                            String text = s.getText() + "<br/>";
                            if (txtRecita1!=null) {
                                if (StaticData.getScreen()== StaticData.Screen.Small) {
                                    txtRecita1.setText(Html.fromHtml(text));
                                } else {
                                    txtRecita1.setText(Html.fromHtml(txtRecita1.getText() + "<br/><br/><i>" + text + "</i>"));
                                }
                                txtRecita1.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, txtRecita1.getHeight());
                                    }
                                });
                            } else {
                                setTextRecita(Html.fromHtml(text));
                            }
                            break;
                        }
                        case ProcessTask.MSG_SETBUSTART: {
                            Boolean.getBoolean(msg.obj.toString());
                            break;
                        }
                        case ProcessTask.MSG_SETTXTCAPTION: {
                            Recita r = (Recita) msg.obj;
                            setCaption(r);
                            break;
                        }
                        // Sets the seek bar range, using 0 when no value is sent.
                        case ProcessTask.MSG_SETINITPROGRESSBAR: {
                            int val;
                            if (msg.obj!=null) {
                                val = Integer.parseInt(msg.obj.toString());
                            } else {
                                val = 0;
                            }
                            if (pbarMeter != null) {
                                pbarMeter.setVisibility(View.VISIBLE);
                                pbarMeter.setMax(val);
                            }
                            break;
                        }
                        case ProcessTask.MSG_SETPROGRESSBAR: {
                            int val;
                            if (msg.obj!=null) {
                                val = Integer.parseInt(msg.obj.toString());
                            } else {
                                val = 0;
                            }
                            if (pbarMeter != null) {
                                pbarMeter.setProgress(val);
                            }
                            break;
                        }
                        // Clears the text and tells the parent this phase is over.
                        case ProcessTask.MSG_ENDTASK: {
                            setTextRecita("");
                            pageEvent.onPageFinished(getPhase());
                            break;
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG,"",ex);
                }
                super.handleMessage(msg);
            }
        };
        resetObjects();

        return mainView;
    }

    /**
     * The temporary view-text flag shows or hides the scroll view. In recitation mode the
     * recitation layout follows it.
     */
    private void checkTextView() {
        if (StaticData.isTempViewText()) {
            scrollView.setVisibility(ScrollView.VISIBLE);
            if (StaticData.isModeRecitaOn()) {
                if (recitaLayout != null)
                recitaLayout.setVisibility(LinearLayout.VISIBLE);
            }
        } else {
            scrollView.setVisibility(ScrollView.INVISIBLE);
            if (StaticData.isModeRecitaOn()) {
                if (recitaLayout != null)
                recitaLayout.setVisibility(LinearLayout.INVISIBLE);
            }
        }
    }

    public boolean isChecked() {
        return ((MainActivity)getActivity()).isButtonPlayer();
    }



    /**
     * Returns the page to its start: progress 0, no pending drag, empty texts, and the phase
     * image. It uses pbarMeter and txtCaption, so it only works after onCreateView has found them.
     * Example: 10 recitations give a max of 9.
     */
    public void resetObjects() {
        Log.v(TAG, "resetObjects");
            if (getPhase() != null) {
                pbarMeter.setProgress(0);
                seekBarIsChanged = false;
                setTextRecita("");
                txtCaption.setText("");
                pbarMeter.setMax(getPhase().getRecita().size() - 1);
                if (getPhase().existImage()) {
                    Log.v(TAG,"getPhase().getImage():"+ getPhase().getImage());
                    // The image name is resolved as a drawable in the app package. A name that is
                    // not found gives 0, which setNewImage ignores.
                    int id = getResources().getIdentifier(getPhase().getImage(), "drawable", "it.galremex.santorosario");
                    setNewImage(id);
                }
            }

        // Outside recitation mode, the full text is shown at once.
        if (!StaticData.isModeRecitaOn()) {
            printPage();
        }
    }

    private void setNewImage(int id) {
        Log.v(TAG,"setNewImage:" + id);
        if (id != 0) {
            // The bitmap is decoded by BitmapWorkerTask into imgView, not inline here.
            new BitmapWorkerTask(imgView,getResources()).execute(id);
        }
    }

    public ImageView getImageView() {
        return imgView;
    }

    private void setTextRecita(final CharSequence text) {
        // The text view may already be gone, so a null view skips the update.
        if (txtRecita1 !=null) {
                txtRecita1.setText(text);
        }
    }


    /**
     * Sets the seek bar's enabled state and the activity's player switch to the play state,
     * disabling the seek bar while playing.
     */
    public void refreshObjects(boolean isChecked) {
        if (txtRecita1 !=null) {
            txtRecita1.refreshDrawableState();
        }
        txtCaption.refreshDrawableState();

        if (isChecked) {
            pbarMeter.setEnabled(false);
        } else {
            pbarMeter.setEnabled(true);
        }
        ((MainActivity)getActivity()).switchPlayer(isChecked);
    }
}
