/*
 * Holds at most one Android MediaPlayer at a time: setMPX releases any previous player, then
 * creates one for a raw resource with a partial wake lock. On completion, stopMPXAudio releases
 * the player and sets MPX to null, which is the state isMPXfinished reports and ProcessTask polls
 * for.
 */
package it.galremex.santorosario.UI;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

public class Mediaplayer {

    /**
     * Volatile because it is cleared on the completion callback and read by a polling worker
     * thread.
     */
    private volatile MediaPlayer MPX=null;

    public void setMPX(Context ctx, int idRes){
        try {
            if (MPX != null)
                MPX.release();
        }catch (Exception e){
            Log.e("Mediaplayer",e.toString());
        }

        MPX = MediaPlayer.create(ctx, idRes);
        MPX.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
        MPX.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mP) {
                // Releases and clears MPX, so isMPXfinished turns true.
                stopMPXAudio();
            }
        });
    }
    public MediaPlayer getMPX() {
        return MPX;
    }

    public boolean isMPXplaying(){
        return (getMPX()!=null && getMPX().isPlaying());
    }
    public boolean isMPXfinished(){
        return (getMPX()==null);
    }
    public void stopMPXAudio(){
        if (isMPXplaying())
            getMPX().stop();

        if (getMPX()!=null)
            getMPX().release();

        MPX=null;

    }
    /**
     * Unlike stopMPXAudio, calls stop whenever a player exists, including a paused one.
     */
    public void interruptMPXAudio(){
        if (getMPX()!=null)
            getMPX().stop();

        if (getMPX()!=null)
            getMPX().release();

        MPX=null;

    }
    public void pauseMPXAudio(){
        if (isMPXplaying())
            getMPX().pause();
    }

    /**
     * Resumes a paused player; does nothing when none exists.
     */
    public void playMPXAudio(){
        if (getMPX()!=null) {
            getMPX().start();
        }
    }

    /**
     * Replaces any current player and starts the new one at once.
     */
    public void playMPXAudio(Context ctx, int idRes){
        setMPX(ctx,idRes);
        getMPX().start();
    }

}
