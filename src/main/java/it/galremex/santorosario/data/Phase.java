/*
 * One step of a flow: its position, id, image name, caption and ordered Recita list, all filled by
 * LoadData. When the useRecitaVoce1text flag is set, the caption comes from the first Recita's
 * first statement instead of the stored caption.
 */
package it.galremex.santorosario.data;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

public class Phase implements Serializable {
    /**
     * Position of this phase in LoadData's list, fixed by the constructor.
     */
    private int idx;
    private String id;
    private ArrayList<Recita> recita = new ArrayList<>();
    private String img;
    private String caption;

    private boolean useRecitaVoce1text;


    public Phase(int idx) {
        super();
        this.idx = idx;
        this.setUseRecitaVoce1text(false);
    }

    public int getIdx(){
        return idx;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<Recita> getRecita() {
        return recita;
    }

    public void setRecita(ArrayList<Recita> recita) {
        this.recita = recita;
    }

    public String getImage() {
        // Never returns null, so existImage depends only on the empty-string check.
        return (img != null) ? img : "";
    }

    public boolean existImage() {
        return (getImage() != null && !getImage().equals(""));
    }

    public void setImage(String img) {
        // The image name goes through parseParameter and is lowercased, matching Android's
        // lowercase resource names.
        this.img = StaticData.parseParameter(img, false).toLowerCase();
    }

    public void setCaption(String caption, Context ctx) {
        this.caption = StaticData.parseCaption(caption, ctx);
    }

    public String getCaption() {
        String result = (caption != null) ? caption : "";
        // With the flag set and at least one Recita, the first one's voce1 text replaces the
        // caption; with no Recita, the stored caption is kept.
        if (isUseRecitaVoce1text())
            result = (getRecita() != null && getRecita().size() > 0) ? getRecita().get(0).getVoce1().getText() : result;
        return result;
    }

    public void setUseRecitaVoce1text(boolean useRecitaVoce1text) {
        this.useRecitaVoce1text = useRecitaVoce1text;
    }

    public boolean isUseRecitaVoce1text() {
        return useRecitaVoce1text;
    }
}
