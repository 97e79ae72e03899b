/*
 * Holds static helpers with no state: one switches the app's language, one reads text from a DOM
 * element, and one turns a dimension resource into pixels.
 */
package it.galremex.santorosario.data;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Locale;

public class Utility {

    /**
     * Applies the language to the default locale and to the resources of the given context.
     */
    public static void setNewLocale(Context ctx, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources res = ctx.getResources();
        // The current configuration is copied and the copy is changed, then the copy is applied in
        // the next step.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // Only the resources of this context are updated. Text already inflated keeps its old
        // language until it is loaded again.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * The text of the first child element with that tag, or null when there is none.
     */
    public static String readInnerXML(Element el, String tag) {
        NodeList nodes = el.getElementsByTagName(tag);
        if (nodes.getLength() == 0)
            return null;
        // getElementsByTagName matches descendants at any depth in document order, so this is the
        // first match anywhere below el, not only among direct children.
        return nodes.item(0).getTextContent();
    }

    /**
     * The size in pixels of a dimension resource given in dp.
     */
    public static int convertDpToPx(Context ctx, int dimenRes) {
        // getDimensionPixelSize scales the dp value by the display density and rounds to whole
        // pixels. A size that is not zero never rounds down to zero.
        return ctx.getResources().getDimensionPixelSize(dimenRes);
    }
}
