/*
 * Shows the settings screen defined by R.xml.preference, stored in the shared preferences file
 * "defaults", and offers static getters that read the same file with per-key fallbacks. onCreate
 * first writes the XML defaults, then points the preference manager at that file before loading
 * the XML, then attaches change listeners that refresh each list's summary. A voice change is
 * refused while the language is "en" or "es" unless the voice index is 1 or less. getPref_Delay
 * turns the stored seconds into milliseconds.
 */
package it.galremex.santorosario.UI;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.galremex.santorosario.R;
import it.galremex.santorosario.data.Utility;

public class PreferenceFragment extends android.preference.PreferenceFragment {
    private static final boolean KEY_PAUSEPAGE_DEFAULT = false;
    public static final String KEY_PAUSEPAGE = "default_pausepage";
    private static final boolean KEY_BKGMUSIC_DEFAULT = false;
    public static final String KEY_BKGMUSIC = "default_backgroundmusic";
    private static final boolean KEY_VIEWTEXT_DEFAULT = true;
    public static final String KEY_VIEWTEXT = "default_viewtext";
    public static final String KEY_DELAY = "default_delay";
    private static final String KEY_DELAY_DEFAULT = "0";
    public static final String KEY_AUDIO = "default_audio";
    /**
     * Loaded lazily by getKEY_AUDIO_DEFAULT, since reading a string resource needs a Context.
     */
    private static String KEY_AUDIO_DEFAULT;
    public static final String KEY_LANGUAGE = "default_language";
    /**
     * Not assigned in this class; getPref_Language and rebuildPreferenceLanguages use whatever
     * value it holds when called.
     */
    public static String KEY_LANGUAGE_DEFAULT;
    public static final String KEY_MODERECITA = "default_moderecita";
    public static boolean KEY_MODERECITA_DEFAULT = true;

    private static final String PREFS_NAME = "defaults";

    private CheckBoxPreference cbpNotificaScadenze;
    private ListPreference lpVoices;
    private ListPreference lpLanguages;
    private ListPreference lpDelay;
    private Context context;

    private static final String TAG = "PreferenceFragment";

    /**
     * Caches the resource value on first use; a null or empty cached value is loaded again.
     */
    private static String getKEY_AUDIO_DEFAULT(Context current){
        if (KEY_AUDIO_DEFAULT==null || (KEY_AUDIO_DEFAULT.equals(""))){
            KEY_AUDIO_DEFAULT=current.getString(R.string.pref_check_voices_default);
        }
        return KEY_AUDIO_DEFAULT;
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context=getActivity();

        // With readAgain false, setDefaultValues writes the XML defaults into "defaults" only if
        // it has not already done so for that file.
        getPrefs(context);//set defaults from xml
        // Must come before addPreferencesFromResource so the inflated preferences read and write
        // "defaults" rather than the app's default preferences file.
        getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
        addPreferencesFromResource(R.xml.preference);

        // findPreference needs the XML loaded, so these lookups follow addPreferencesFromResource.
        lpDelay=(ListPreference) findPreference(KEY_DELAY);
        lpDelay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                rebuildPreferenceDelay(newValue.toString());
                return true;
            }
        });
        lpVoices=(ListPreference) findPreference(KEY_AUDIO);
        lpVoices.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the selected entry value, parsed as a voice index; e.g. with
                // language "en" and value "2", checkLanguage gives false, and returning false
                // keeps the old value.
                boolean setPreference = checkLanguage(getPref_Language(context),Integer.parseInt(newValue.toString()));
                if (setPreference) {
                    rebuildPreferenceVoices(newValue.toString());
                }else {
                    Log.v(TAG,"Non permesso");
                }
                return setPreference;
            }
        });

        lpLanguages=(ListPreference)findPreference(KEY_LANGUAGE);
        lpLanguages.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                rebuildPreferenceLanguages(newValue.toString());
                return true;
            }
        });

        // Change listeners fire only on edits, so the summaries are filled once here from the
        // stored values.
        rebuildPreferenceDelay(getPref_ToString(context,KEY_DELAY,KEY_DELAY_DEFAULT));
        rebuildPreferenceVoices(getPref_ToString(context,KEY_AUDIO,getKEY_AUDIO_DEFAULT(context)));
        rebuildPreferenceLanguages(getPref_ToString(context,KEY_LANGUAGE,KEY_LANGUAGE_DEFAULT));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        root.setBackgroundColor(Color.WHITE);

        // Padding stays 0 if the conversion throws.
        int actionBarSize = 0;
        try {
            actionBarSize = Utility.convertDpToPx(context,R.dimen.actionPaddingTop);
        } catch(Exception e){
            e.printStackTrace();
            Log.e(TAG,"", e);
        }
        root.setPadding(0, actionBarSize, 0, 0);

        return root;
    }
    /**
     * Maps an entry value to its label by matching index; e.g. values [it, en] with entries
     * [Italiano, English] turn "en" into "English". With no match, the summary is empty.
     */
    private void rebuildPreferenceLanguages(String newValue) {
        String current = "";
        if (newValue==null || (newValue.equals("")))
            newValue=KEY_LANGUAGE_DEFAULT;
        // Fills an empty stored value with the default so the list shows a selection.
        if (lpLanguages.getValue()==null || (lpLanguages.getValue().equals("")))
            lpLanguages.setValue(KEY_LANGUAGE_DEFAULT);
        for (int i=0;i<lpLanguages.getEntryValues().length;i++){
            if ((lpLanguages.getEntryValues()[i].equals(newValue))){
                current=(String)lpLanguages.getEntries()[i];
                break;
            }
        }
        lpLanguages.setSummary(""+current);
    }
    private void rebuildPreferenceDelay(String newValue){
        // E.g. "1.5" becomes "1.5 s".
        lpDelay.setSummary(""+newValue+" s");
    }
    private void rebuildPreferenceVoices(String newValue){
        // The value is used directly as an index into the entries, so entry values must be 0..n-1
        // in entry order.
        int index = Integer.parseInt(newValue);
        lpVoices.setSummary(""+lpVoices.getEntries()[index]);
    }
    private static SharedPreferences getPrefs(Context context) {
        PreferenceManager.setDefaultValues(context, PREFS_NAME, Context.MODE_PRIVATE, R.xml.preference, false);
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    /**
     * Falls back to the default string if reading fails; a non-numeric value still makes parseInt
     * throw NumberFormatException.
     */
    public static int getPref_Audio(Context context){
        String s ="";
        try {
            s = getPref_ToString(context, KEY_AUDIO, getKEY_AUDIO_DEFAULT(context));
        }
        catch (Exception e){
            Log.e("Preference","", e);
            s=getKEY_AUDIO_DEFAULT(context);
        }
        return Integer.parseInt(s);
    }

    public static boolean getPref_PausePage(Context context){
        return getPref_ToBoolean(context,KEY_PAUSEPAGE,KEY_PAUSEPAGE_DEFAULT);
    }
    public static boolean getPref_BackgroundMusic(Context context) {
        return getPref_ToBoolean(context,KEY_BKGMUSIC,KEY_BKGMUSIC_DEFAULT);
    }
    public static boolean getPref_ViewText(Context context) {
        return getPref_ToBoolean(context,KEY_VIEWTEXT,KEY_VIEWTEXT_DEFAULT);
    }
    public static String getPref_Language(Context context){
        return getPref_ToString(context,KEY_LANGUAGE,KEY_LANGUAGE_DEFAULT);
    }
    /**
     * Seconds to milliseconds, truncated: "1.5" gives 1500, "0.0015" gives 1, and an unparsable
     * value gives 0.
     */
    public static long getPref_Delay(Context context){
        long pause = 0l;
        String d = "";

        try {
            d=getPref_ToString(context, KEY_DELAY, KEY_DELAY_DEFAULT);
        }
        catch (Exception e){
            Log.e("Preference","", e);
            d=KEY_DELAY_DEFAULT;
        }
        try {
            double td = Double.parseDouble(d)*1000;
            pause = (long)td;
        }catch (Exception e){
            Log.e("Preference","", e);
        }

        return pause;
    }
    private static String getPref_ToString(Context context, String key,String defValue){
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
    /**
     * getBoolean throws ClassCastException when the key holds a non-boolean; the default is
     * returned then.
     */
    private static boolean getPref_ToBoolean(Context context, String key,boolean defValue){
        boolean b =defValue;
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            b = sharedPref.getBoolean(key,defValue);
        }catch (Exception e){
            Log.e("Preference","", e);
            b=defValue;
        }
        return b;
    }
    public static boolean getPref_ModeRecita(Context context) {
        return getPref_ToBoolean(context,KEY_MODERECITA,KEY_MODERECITA_DEFAULT);
    }
    /**
     * The single | evaluates both comparisons, with the same result as ||. For "en" or "es" only
     * indexes up to 1 pass; any other language accepts every index.
     */
    private static boolean checkLanguage(String language, int audio){
        boolean result = false;
        if (language.equals("en") | language.equals("es")){
            if (audio<=1) {
                result = true;
            }
        } else
            result = true;
        return result;
    }
}
