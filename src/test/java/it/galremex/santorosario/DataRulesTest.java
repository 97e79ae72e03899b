/*
 * Checks the data rules directly, without starting MainActivity. recita stores a language in the
 * "defaults" preferences, loads the statements again, sets the voices and builds a Recita. Its
 * first voice is an "ave" and its response is an "ave_r". The second test checks the day-list
 * helper, caption parsing and parameter substitution against Italian resources.
 */
package it.galremex.santorosario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import it.galremex.santorosario.data.Recita;
import it.galremex.santorosario.data.Statement;
import it.galremex.santorosario.data.StaticData;

/** The rules under the prayers: voices and audio names, day lists and captions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
public class DataRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private Recita recita(String language, StaticData.Voices voices) throws Exception {
        // commit writes the language before initStatements runs, so the statements loaded next
        // match it, as the assertions below expect.
        ctx.getSharedPreferences("defaults", Context.MODE_PRIVATE).edit().putString("default_language", language).commit();
        Statement.initStatements(ctx);
        // The voice setting is stored by ordinal, so the order of the Voices constants matters.
        StaticData.setVoices(voices.ordinal());
        Recita r = new Recita();
        r.setVoce1(Statement.searchById("ave"));
        r.setVoce2(Statement.searchById("ave_r"));
        return r;
    }

    @Test
    public void audioNamesFollowTheVoicesAndFallBackToItalian() throws Exception {
        // English brings Italian audio names for both parts. Spanish has its own response audio
        // but keeps the Italian first voice. With voices F the response has no audio name. With
        // Nessuna no audio resource exists. fatima has no audio name at all.
        Recita r = recita("en", StaticData.Voices.FF);
        assertEquals("it_ave2", r.getVoce1().getAudio());
        assertEquals("it_ave_r2", r.getVoce2().getAudio());
        r = recita("es", StaticData.Voices.FM);
        assertEquals("it_ave2", r.getVoce1().getAudio());
        assertEquals("es_ave_r1", r.getVoce2().getAudio());
        r = recita("it", StaticData.Voices.F);
        assertEquals("it_ave2", r.getVoce1().getAudio());
        assertNull(r.getVoce2().getAudio());
        r = recita("it", StaticData.Voices.Nessuna);
        assertFalse(r.getVoce1().existAudio(ctx.getResources()));
        assertNull(Statement.searchById("fatima").getAudio());
    }

    @Test
    public void dayListsAndCaptionsFollowTheChosenMysteries() {
        StaticData.setCurrentMisteroFromPosition(ctx.getResources(), 3);
        assertEquals(StaticData.MISTERO.Luminoso, StaticData.getCurrentMistero());
        // A list of seven items yields one of them, here the fifth. A list with another count
        // comes back whole.
        assertEquals("e", Recita.extractFromArray("a,b,c,d,e,f,g"));
        assertEquals("a,b", Recita.extractFromArray("a,b"));
        // Each "#key" is replaced by the string resource of that name and the rest of the text is
        // kept. "@misteri" becomes the current mysteries' plural name. An unknown key gives an
        // empty string.
        assertEquals("Ave Maria 3/10", StaticData.parseCaption("#cap_ave 3/10", ctx));
        assertEquals("Inizio - Misteri Luminosi", StaticData.parseCaption("#cap_inizio - @misteri", ctx));
        assertEquals("", StaticData.parseCaption("#no_such_key", ctx));
        // The result is lowercased before comparing, so only the substituted name counts and not
        // its case.
        assertEquals("img_luminoso", StaticData.parseParameter("img_@mistero", false).toLowerCase());
    }
}
