/*
 * Worker thread that recites one Phase's Recita list from idxRecita onward and posts UI updates to
 * the Handler under the MSG_ codes. For each Recita it sends the progress index and caption, then
 * handles two voices: each is shown and then played as audio, waiting until the player is
 * released, or waited out for its time, with the configured delay before the second voice and
 * after each Recita. status is shared with the UI thread: Pause and Running pause and resume the
 * audio, and the loop waits while paused. interrupt sets Finished, which the loop checks between
 * steps before returning. A run that is not interrupted ends with MSG_SETBUSTART(false) and then
 * MSG_ENDTASK.
 */
package it.galremex.santorosario.UI;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.galremex.santorosario.data.Phase;
import it.galremex.santorosario.data.Recita;
import it.galremex.santorosario.data.Statement;
import it.galremex.santorosario.data.StaticData;

public class ProcessTask extends Thread {
    public static final int MSG_SETIMGVIEW = 0;
    public static final int MSG_SETTXTRECITA1 = 1;
    public static final int MSG_SETTXTRECITA2 = 2;
    public static final int MSG_SETBUSTART = 3;
    public static final int MSG_SETTXTCAPTION = 4;
    public static final int MSG_SETINITPROGRESSBAR = 5;
    public static final int MSG_SETPROGRESSBAR = 6;
    public static final int MSG_ENDTASK = 7;
    private static final String TAG = "ProcessTask";

    private Handler h;
    private int idxRecita;
    private Phase phase;
    /**
     * Volatile so that writes from the UI thread are seen by the waiting loops.
     */
    private volatile RecitaPage.TASK_STATUS status;
    private Resources resources;
    private Context context;
    private Mediaplayer MP;

    public Phase getPhase() {
        return phase;
    }
    public void setPhase(Phase ph){
        phase=ph;
    }
    /**
     * Audio follows status: Pause pauses only a playing player, and Running resumes the current
     * player if one exists.
     */
    public synchronized void setStatus(RecitaPage.TASK_STATUS newStatus){
        status=newStatus;
        if (newStatus==RecitaPage.TASK_STATUS.Pause){
            MP.pauseMPXAudio();
        } else if (newStatus==RecitaPage.TASK_STATUS.Running) {
            MP.playMPXAudio();
        }
    }
    public RecitaPage.TASK_STATUS getStatus() {
        return status;
    }

    @Override
    public void run() {
        try {
            startProcess();
        }catch (Exception e){
            Log.e(TAG,"",e);
        }
    }
    public ProcessTask(ThreadGroup tGroup, Handler handler, Phase phaseTemp, int indexRecitaTemp, Resources resourcesTemp, Context contextTemp) {
        // The thread is named after the phase id, which interrupt logs.
        super(tGroup, phaseTemp.getId());
        resources=resourcesTemp;
        context=contextTemp;
        MP=new Mediaplayer();
        h=handler;
        setPhase(phaseTemp);
        idxRecita=indexRecitaTemp;
    }
    /**
     * An interrupt only ends the sleep early; the caller then sees Finished, which interrupt sets.
     */
    private void executePause(long pause){
        if (pause>0)
            try {
                sleep(pause);
            }catch (InterruptedException e){

            }
    }
    private void startProcess() throws Exception {
        Statement s;

        // The Running branch calls playMPXAudio, which does nothing here because no player exists
        // yet.
        setStatus(RecitaPage.TASK_STATUS.Running);
        Recita r;
        for (int idx=idxRecita;idx< phase.getRecita().size(); idx++){
            if (getStatus()== RecitaPage.TASK_STATUS.Finished)
                return;

            r= phase.getRecita().get(idx);
            // Loops without sleeping until status leaves Pause.
            while (getStatus()== RecitaPage.TASK_STATUS.Pause) {}

            Message lmsg = new Message();
            // obj carries the Recita index as a boxed Integer.
            lmsg.obj=idx;
            lmsg.what = MSG_SETPROGRESSBAR;
            h.sendMessage(lmsg);

            lmsg = new Message();
            lmsg.obj=r;
            lmsg.what = MSG_SETTXTCAPTION;
            h.sendMessage(lmsg);

            for (int it=0;it<2;it++){//it=0 -> the first voice of the recita, it=1 -> the second voice of the recita
                try{
                    if (getStatus()== RecitaPage.TASK_STATUS.Finished)
                        return;
                    Message internal_msg = new Message();
                    if (it==0) {
                        s=r.getVoce1();
                        internal_msg.what = MSG_SETTXTRECITA1;
                    }
                    else {
                        // The delay comes only before the second voice; the gap before the next
                        // Recita is added at the end.
                        executePause(StaticData.getDelay());
                        s = r.getVoce2();
                        internal_msg.what = MSG_SETTXTRECITA2;
                    }
                    if (getStatus()== RecitaPage.TASK_STATUS.Finished)
                        return;
                    // A null voice sends no message and plays nothing.
                    if (s != null) {
                        internal_msg.obj = s;
                        h.sendMessage(internal_msg);
                    }
                    if (s!=null){
                        if (s.existAudio(resources)){
                            MP.playMPXAudio(context, s.getAudioID(resources));
                            // Ends when the completion callback or interruptMPXAudio releases the
                            // player; while paused, the player still exists, so this keeps waiting
                            // until it is resumed and finishes.
                            while (!MP.isMPXfinished()) {}
                        } else {
                            executePause(s.getTime());
                        }
                    }
                    if (getStatus()== RecitaPage.TASK_STATUS.Finished)
                        return;
                    while (getStatus()== RecitaPage.TASK_STATUS.Pause) {}
                }catch (Exception e){
                    Log.v(TAG, "", e);
                    break;
                }
            }
            if (getStatus()== RecitaPage.TASK_STATUS.Finished)
                return;

            // E.g. a Recita pause of 2000 ms with a delay of 1000 ms waits 3000 ms.
            executePause(r.getPause()+StaticData.getDelay());
        }

        // Skipped after interrupt, so an interrupted run posts no end messages.
        if (getStatus()!= RecitaPage.TASK_STATUS.Finished) {
            Message imsg = new Message();//bustart manual
            imsg.obj = false;
            imsg.what = MSG_SETBUSTART;
            h.sendMessage(imsg);

            try {
                MP.stopMPXAudio();
            } catch (Exception e) {
                Log.v(TAG, "", e);
            }
            Message lmsg = new Message();
            lmsg.what = MSG_ENDTASK;
            h.sendMessage(lmsg);

            setStatus(RecitaPage.TASK_STATUS.Finished);
        }
    }



    @Override
    public void interrupt() {
        // Finished is set before the audio is stopped, so the loop, released from its audio wait,
        // sees Finished and returns.
        status= RecitaPage.TASK_STATUS.Finished;
        MP.interruptMPXAudio();
        super.interrupt();
        Log.v(TAG, "interrupt task:"+getName());
    }

}
