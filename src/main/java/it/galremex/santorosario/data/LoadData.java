/*
 * Builds the Phase list for the current flow from a raw XML resource. The resource chosen depends
 * on StaticData's recitation mode, and the parsed Document is held in a static field that is
 * parsed again only when missing or when the mode picks a different resource. read finds the flow
 * element whose name matches StaticData's current flow, then turns each phase element into a Phase
 * and each recita inside it into a Recita, whose statements are looked up by id in Statement's
 * list. Errors are logged rather than thrown.
 */
package it.galremex.santorosario.data;

import android.content.Context;
import android.util.Log;

import it.galremex.santorosario.R;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoadData {

    private static final String TAG = "LoadData";
    private ArrayList<Phase> phase;
    public ArrayList<Phase> getPhase() { return phase; }
    /**
     * Shared by all instances; destroy clears it so the next read parses the resource again.
     */
    private static Document doc = null;
    /**
     * Resource id of the document held in doc, 0 before the first read.
     */
    private static int precRaw = 0;

    public static void destroy(){
        doc = null;
    }

    public void read(Context ctx) {
        InputStream is = null;
        try{
            final int raw;
            if (StaticData.isModeRecitaOn())
                raw = R.raw.rosario;
            else
                raw = R.raw.rosario_readonly;

            // Switching mode changes raw and forces a new parse; otherwise the cached document is
            // reused and no stream is opened.
            if (doc == null || precRaw != raw){
                is = ctx.getResources().openRawResource(raw);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(is);
            }
            precRaw = raw;

            // A new list on every call, left empty when no flow element matches.
            phase = new ArrayList<Phase>();

            Element el;
            Node nodeFlow = null;
            NodeList nodeList = doc.getDocumentElement().getElementsByTagName("flow");

            // The first flow whose name equals the current flow's enum name wins.
            for (int s = 0; s < nodeList.getLength(); s++) {
                el = (Element) nodeList.item(s);
                String flowName = el.getAttribute("name");
                if (flowName != null &&
                        flowName.equals(StaticData.getCurrentFlow().name())) {
                    nodeFlow = nodeList.item(s);
                    break;
                }

            }

            if (nodeFlow != null) {
                el = (Element) nodeFlow;
                // getElementsByTagName searches all descendants, not only direct children.
                NodeList nodeListPhase = el.getElementsByTagName("phase");

                for (int s = 0; s < nodeListPhase.getLength(); s++) {
                    Node nodePhase = nodeListPhase.item(s);
                    // The loop index becomes the phase's idx, equal to its position in the list,
                    // which RosarioFragment uses as the pager position.
                    Phase newPhase = new Phase(s);
                    el = (Element) nodePhase;

                    String attribute = el.getAttribute("id");
                    newPhase.setId(attribute);

                    attribute = el.getAttribute("img");
                    newPhase.setImage(attribute);

                    attribute = el.getAttribute("caption");
                    newPhase.setCaption(attribute, ctx);

                    // Boolean.valueOf is true only for "true" in any letter case; a missing
                    // attribute gives false.
                    newPhase.setUseRecitaVoce1text(Boolean.valueOf(el.getAttribute("useRecitaVoce1text")));

                    NodeList nodeListRecita = el.getElementsByTagName("recita");

                    for (int t = 0; t < nodeListRecita.getLength(); t++) {
                        Node nodeRecita = nodeListRecita.item(t);
                        Recita newRecita = new Recita();
                        el = (Element) nodeRecita;

                        String voce1 = el.getAttribute("voce1");
                        // A comma list of ids is narrowed to one by extractFromArray; an unknown
                        // id yields null, and setVoce1 then stores null.
                        newRecita.setVoce1(Statement.searchById(Recita.extractFromArray(voce1)));

                        String voce2 = el.getAttribute("voce2");
                        newRecita.setVoce2(Statement.searchById(Recita.extractFromArray(voce2)));

                        attribute = el.getAttribute("pause");
                        newRecita.setPause(attribute);

                        attribute = el.getAttribute("caption");
                        newRecita.setCaption(attribute, ctx);

                        newPhase.getRecita().add(newRecita);
                    }
                    phase.add(newPhase);
                }
            }
            if (is != null)
                is.close();
        }
        catch(Exception e) {
            Log.e(TAG,e.toString());
        }
    }
}
