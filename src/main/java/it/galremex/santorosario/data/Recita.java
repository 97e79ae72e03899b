/*
 * One line of recitation in a phase: two statements, a pause and a caption. The setters store
 * copies of the given Statements, so changes made here never reach the shared entries in
 * Statement's list, and they set the voice number or drop the audio according to
 * StaticData.getVoices().
 */
package it.galremex.santorosario.data;

import android.content.Context;

import java.io.Serializable;

public class Recita implements Serializable {
    private Statement voce1;
    private Statement voce2;
    private long pause;
    private String caption;

    public Recita() {
        super();
    }

    public Statement getVoce1() {
        return voce1;
    }

    public void setVoce1(Statement voce1) {
        if (voce1 != null) {
            // Copied so setVoceNumero changes only this Recita's statement, not the one searchById
            // returns to every caller.
            this.voce1 = new Statement(voce1);
            // For Voices FF, FM and F the first statement uses voice number "2"; any other setting
            // keeps the default "1".
            if (
                    (StaticData.getVoices() == StaticData.Voices.FF) |
                            (StaticData.getVoices() == StaticData.Voices.FM) |
                            (StaticData.getVoices() == StaticData.Voices.F)
                    )
                this.voce1.setVoceNumero("2");
        } else
            this.voce1 = null;
    }

    public Statement getVoce2() {
        return voce2;
    }

    public void setVoce2(Statement voce2) {
        this.voce2 = null;
        if (voce2 != null) {
            this.voce2 = new Statement(voce2);

            // For F or M the second statement loses its audio, so existAudio becomes false for it;
            // for FF or MF it uses voice number "2"; any other setting leaves it unchanged.
            if ((StaticData.getVoices() == StaticData.Voices.F) |
                    (StaticData.getVoices() == StaticData.Voices.M)
                    )
                this.voce2.setAudio(null);
            else if ((StaticData.getVoices() == StaticData.Voices.FF) |
                    (StaticData.getVoices() == StaticData.Voices.MF)
                    )
                this.voce2.setVoceNumero("2");
        }
    }

    public long getPause() {
        return pause;
    }

    public void setPause(long pause) {
        this.pause = pause;
    }

    public void setPause(String pause) {
        // A null or empty string gives 0; text that is not a number throws NumberFormatException.
        if (pause != null && !pause.equals(""))
            this.pause = new Long(pause);
        else
            this.pause = 0;
    }

    public void setCaption(String caption, Context ctx) {
        this.caption = StaticData.parseCaption(caption, ctx);
    }

    public String getCaption() {
        return (caption != null) ? caption : "";
    }

    /**
     * With id "a,b,c" and day index 1 the result is "b"; an index past the end is caught and
     * leaves "a,b,c"; an id without a comma is returned as is.
     */
    public static String extractFromArray(String id) {
        String result = id;
        if (id != null && !id.equals("") && id.contains(",")) {
            String pos[] = id.split(",");
            if (pos.length > 0) try {
                result = pos[StaticData.getCurrentDayOfWeekFromMistero()];
            } catch (Exception e) {

            }
        }
        return result;
    }
}
