/*
 * A statement to recite: id, localized text, audio name, duration and voice number. initStatements
 * loads a static list from a raw XML resource, taking each text from the string resource named by
 * its id, and loads it again when the preferred language changes. searchById looks entries up in
 * that list, and getAudio turns the audio template, voice number and language into a raw resource
 * name that getAudioID resolves.
 */
package it.galremex.santorosario.data;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import it.galremex.santorosario.R;
import it.galremex.santorosario.UI.PreferenceFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Statement implements Serializable {
    private static final String TAG = "Statement";
    /**
     * Shared by all callers; null until initStatements first succeeds.
     */
    private static ArrayList<Statement> listStats = null;
    public static final String LOCALE_DEFAULT = "it";
    /**
     * Language of the loaded list; it starts empty, so the first call with a non-empty preference
     * loads the list.
     */
    private static String LOCALE = "";
    public static final String SPECIALCHAR_SEPARATORLOCAL = "_";
    public static final String SPECIALCHAR_VOICENUMBER = "@";
    public static final String DEFAULT_VOCENUMERO = "1";
    /**
     * Each row is a language code followed by the voice numbers that have audio in it; "en" lists
     * none, so English falls back to "it" audio.
     */
    private static final String AVAILABLE_LOCALE_VOICES[][] = {
            {"it", DEFAULT_VOCENUMERO, "2"},
            {"es", DEFAULT_VOCENUMERO},
            {"en"}
    };

    private String id;
    private String text;
    private String audio;
    private long time;
    private String voceNr;

    private String getVoceNr() {
        return voceNr;
    }

    /**
     * Null or empty input falls back to "1".
     */
    public void setVoceNumero(String voceNr) {
        if (voceNr != null && !voceNr.equals(""))
            this.voceNr = voceNr;
        else
            this.voceNr = DEFAULT_VOCENUMERO;
    }


    public Statement() {
        this.setVoceNumero(DEFAULT_VOCENUMERO);
    }

    /**
     * The voice number is reset to the default instead of being copied from p; a null p gives an
     * empty statement.
     */
    public Statement(Statement p) {
        this.setVoceNumero(DEFAULT_VOCENUMERO);
        if (p != null) {
            this.setId(p.getId());
            this.setText(p.getText());
            this.setAudio(p.audio);
            this.setTime(p.getTime());
        }
        if (getVoceNr() == null)
            Log.v(TAG + getId(), "voce null");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return (text != null) ? text : "";
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * With language "es", voice "1" gives "es", but voice "2" is not in the "es" row and gives
     * "it"; a language missing from the table also gives "it".
     */
    private String getLOCALEforAudio() {
        String result = LOCALE_DEFAULT;
        for (int i = 0; i < AVAILABLE_LOCALE_VOICES.length; i++) {
            String l = AVAILABLE_LOCALE_VOICES[i][0];
            if (l.equals(getLOCALE())) {
                for (int t = 0; t < AVAILABLE_LOCALE_VOICES[i].length; t++) {
                    if (getVoceNr().equals(AVAILABLE_LOCALE_VOICES[i][t])) {
                        result = getLOCALE();
                        break;
                    }
                }
                break;
            }
        }
        return result;
    }

    public String getAudio() {
        String result = audio;
        // Each "@" in the template becomes the voice number and the language is prefixed: template
        // "ave@", voice "2", language "it" gives "it_ave2".
        if (audio != null && audio.contains(SPECIALCHAR_VOICENUMBER))
            result = audio.replace(SPECIALCHAR_VOICENUMBER, getVoceNr());
        if (result != null)
            result = getLOCALEforAudio() + SPECIALCHAR_SEPARATORLOCAL + result;
        return result;
    }

    public int getAudioID(android.content.res.Resources res) {
        // getIdentifier returns 0 when no raw resource has that name, which existAudio(Resources)
        // checks.
        return res.getIdentifier(getAudio(), "raw", "it.galremex.santorosario");
    }

    public String getAudioPath() {
        return "raw/" + getAudio() + ".mp3";
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public boolean existAudio() {
        // Also false when the voices setting is Nessuna, whatever audio name is stored.
        return (getAudio() != null && !getAudio().equals("") &&
                (StaticData.getVoices() != StaticData.Voices.Nessuna));
    }

    public boolean existAudio(android.content.res.Resources res) {
        return (existAudio() && getAudioID(res) != 0);
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTime(String time) {
        // Empty or null gives 0; a value that is not a number throws NumberFormatException.
        if (time != null && !time.equals(""))
            this.time = new Long(time);
        else
            this.time = 0L;
    }

    public static String getLOCALE() {
        return LOCALE;
    }

    public static void initStatements(Context ctx) throws Exception {
        InputStream is = null;
        try {
            is = ctx.getResources().openRawResource(R.raw.rosario_statements);
            Log.v(TAG, "LOCALE: " + LOCALE);
            // Reload when the stored language differs from the preference; the stream is opened
            // even when no reload happens.
            boolean reload = (!(LOCALE.equals(PreferenceFragment.getPref_Language(ctx))));
            if (listStats == null || reload) {
                LOCALE = PreferenceFragment.getPref_Language(ctx);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                Document doc = db.parse(is);

                NodeList nodeStatements = doc.getDocumentElement().getElementsByTagName("statement");

                Statement newStatement;
                listStats = new ArrayList<Statement>();

                for (int t = 0; t < nodeStatements.getLength(); t++) {
                    newStatement = new Statement();
                    Node nodeStatement = nodeStatements.item(t);
                    Element el = (Element) nodeStatement;

                    String attribute = el.getAttribute("id");
                    newStatement.setId(attribute);
                    try {
                        // A missing string gives identifier 0 and getString throws
                        // NotFoundException, which is logged; the text stays null and getText
                        // returns "".
                        attribute = ctx.getResources().getString(ctx.getResources().getIdentifier(
                                attribute,
                                "string",
                                ctx.getPackageName()));

                        newStatement.setText(attribute);
                    } catch (android.content.res.Resources.NotFoundException e) {
                        Log.e(TAG, e.toString());
                    }
                    // Audio name and time are read from child elements through
                    // Utility.readInnerXML.
                    attribute = Utility.readInnerXML(el, "audio");
                    newStatement.setAudio(attribute);

                    attribute = Utility.readInnerXML(el, "time");
                    newStatement.setTime(attribute);

                    listStats.add(newStatement);
                }
            }
        } catch (SAXException e) {
            Log.e(TAG, e.toString());
            throw new Exception(e);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            throw new Exception(e);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            throw new Exception(e);
        } finally {
            // The stream is closed whether or not the list was loaded again.
            if (is != null)
                is.close();
        }
    }

    /**
     * Linear search returning the first statement with an equal id, or null when none matches or
     * the list is not loaded.
     */
    public static Statement searchById(String id) {
        Statement result = null;
        if (listStats != null) {
            for (Statement s : listStats) {
                if (s.id.equals(id)) {
                    result = s;
                    break;
                }
            }
        }
        return result;
    }
}
