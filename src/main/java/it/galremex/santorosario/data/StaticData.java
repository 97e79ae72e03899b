/*
 * Keeps app-wide static state for the rosary screens: the chosen flow, the mystery for the day
 * with its translated names, the voice choice, pause and delay settings, the screen size class and
 * text visibility flags. setCurrentMistero maps a day of week (0 = Sunday) to a MISTERO and reads
 * its translated names from string arrays indexed by that same day. parseCaption and
 * parseParameter fill text placeholders from this state, so a mystery must be set before they run.
 */
package it.galremex.santorosario.data;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import it.galremex.santorosario.R;

import java.util.Calendar;

public class StaticData
{
	/**
	 * Placeholder tokens that parseParameter swaps for the mystery names; replaceAll matches them
	 * as regular expressions.
	 */
	private final static String PARAM_MISTERO = "@mistero";
	private final static String PARAM_MISTERI = "@misteri";

	/**
	 * Marks where a string resource key starts inside caption text in parseCaption.
	 */
	private final static String CAPTION_SYMBOLKEY = "#";

	private static EnumFLOW currentFlow;

	private static MISTERO currentMistero;
	private static String currentMisteroTrasl;
	private static String currentMisteriTrasl;

	private static LoadData data;

	private static Voices play_audio;

	private static boolean pause_page;

	private static long delay;
	private static Screen screen;

	private static boolean viewText;
	private static boolean tempViewText;

	private static boolean modeRecitaOn = false;

	private static DisplayMetrics dm;

	public enum EnumFLOW
	{
		SantoRosario, SantoRosarioReduict, Coroncina
	}

	public enum Screen
	{
		Small, Normal, Large, ExtraLarge
	}

	public enum Voices
	{
		Nessuna, MM, FF, MF, FM, M, F
	}

	public enum MISTERO
	{
		Glorioso, Gaudioso, Doloroso, Luminoso
	}

	public static void setData(LoadData _data)
	{
		data = _data;
	}

	public static LoadData getData()
	{
		return data;
	}

	public static String getCurrentMisteriTrasl()
	{
		return (currentMisteriTrasl == null) ? "" : currentMisteriTrasl;
	}

	public static MISTERO getCurrentMistero()
	{
		return currentMistero;
	}

	public static String getCurrentMisteroTrasl()
	{
		return currentMisteroTrasl;
	}

	/**
	 * Passing -1 uses today's day. For example, Thursday gives 4, so Luminoso is chosen and entry
	 * 4 of each name array is read. Both arrays are indexed by the day, so they need an entry for
	 * each day passed. LoadData.destroy() is called only after the names are stored.
	 */
	public static void setCurrentMistero(Resources res, int dayOfWeek)
	{
		if (dayOfWeek == -1) // auto
			dayOfWeek = getCurrentDayOfWeek();

		if (dayOfWeek == 3 | dayOfWeek == 0)
			// mercoledi e domenica
			currentMistero = MISTERO.Glorioso;
		else if (dayOfWeek == 6 | dayOfWeek == 1)
			// sabato e lunedi
			currentMistero = MISTERO.Gaudioso;
		else if (dayOfWeek == 5 | dayOfWeek == 2)
			// venerdi e martedi
			currentMistero = MISTERO.Doloroso;
		else
			// altri giorni
			currentMistero = MISTERO.Luminoso;

		String[] strs = res.getStringArray(R.array.misteroNome);

		currentMisteroTrasl = strs[dayOfWeek];

		String[] strs2 = res.getStringArray(R.array.misteriNomi);

		currentMisteriTrasl = strs2[dayOfWeek];

		LoadData.destroy();
	}

	/**
	 * Maps list positions 0 to 3 onto one day for each mystery: Sunday for Glorioso, Monday for
	 * Gaudioso, Tuesday for Doloroso and Thursday for Luminoso. Any other position leaves -1,
	 * which selects today.
	 */
	public static void setCurrentMisteroFromPosition(Resources res,
			int position)
	{
		int day = -1;
		if (position == 0)
			day = 0;
		else if (position == 1)
			day = 1;
		else if (position == 2)
			day = 2;
		else if (position == 3)
			day = 4;

		setCurrentMistero(res, day);
	}

	private static int getCurrentDayOfWeek()
	{
		// ritorna il giorno attuale con giorno 0 = domenica.
		Calendar rightNow = Calendar.getInstance();
		// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0 to
		// 6.
		return rightNow.get(Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * Reverses the mapping in setCurrentMisteroFromPosition. It returns -1 while no mystery has
	 * been set.
	 */
	public static int getCurrentDayOfWeekFromMistero()
	{
		int day = -1;
		if (currentMistero == MISTERO.Glorioso)
			day = 0;
		else if (currentMistero == MISTERO.Gaudioso)
			day = 1;
		else if (currentMistero == MISTERO.Doloroso)
			day = 2;
		else if (currentMistero == MISTERO.Luminoso)
			day = 4;

		return day;

	}

	/**
	 * Null or empty text returns "". The untranslated branch calls name() on the current mystery,
	 * so a mystery must already be set.
	 */
	public static String parseParameter(String text, boolean isTranslation)
	{
		String newText = "";

		if (text != null && !text.equals(""))
		{
			String val;
			if (isTranslation)
				val = getCurrentMisteroTrasl();
			else
				val = getCurrentMistero().name();
			newText = text.replaceAll(PARAM_MISTERO, val);
			newText = newText.replaceAll(PARAM_MISTERI, getCurrentMisteriTrasl());
		}

		return newText;
	}

	/**
	 * Text must be non-null. The key runs from just after the first '#' to the next space or the
	 * end. For "Recita #gloria ora" the key is "gloria", and "#gloria" is replaced by that string
	 * resource. An unknown key makes getIdentifier return 0, so getString throws; the error is
	 * logged and the result becomes "". Text without '#' passes through unchanged. Parameters are
	 * filled in last, using the translated names.
	 */
	public static String parseCaption(String text, Context ctx)
	{
		int positionFrom = text.indexOf(CAPTION_SYMBOLKEY);
		String newText = "";
		if (positionFrom > -1)
		{
			try
			{

				String key = "";
				for (int i = positionFrom + 1; i < text.length(); i++)
				{
					String c = text.substring(i, i + 1);

					if (c.equals(" "))
						break;
					else
						key = key + c;
				}

				String convert = ctx.getResources().getString(
						ctx.getResources().getIdentifier(key, "string",
								ctx.getPackageName()));

				newText = text.replaceFirst(
						CAPTION_SYMBOLKEY + key, convert);
			} catch (Resources.NotFoundException e)
			{
				Log.e("Recita", e.toString());
			}
		}
		else
			newText = text;

		return parseParameter(newText, true);
	}

	public static EnumFLOW getCurrentFlow()
	{
		return currentFlow;
	}

	public static void setCurrentFlow(EnumFLOW value)
	{
		currentFlow = value;
	}

	/**
	 * The value indexes the Voices constants in declaration order, so 0 is Nessuna. Values outside
	 * 0 to 6 throw.
	 */
	public static void setVoices(int _value)
	{
		play_audio = Voices.values()[_value];
	}

	public static Voices getVoices()
	{
		return play_audio;
	}

	public static void setPausePage(boolean _value)
	{
		pause_page = _value;
	}

	public static boolean isPausePage()
	{
		return pause_page;
	}

	public static void setDelay(long _value)
	{
		delay = _value;
	}

	public static long getDelay()
	{
		return delay;
	}

	/**
	 * Only exact pixel heights are matched, so any other height, such as 600, falls to ExtraLarge.
	 * getScreen and getDisplayMetrics return null until this method runs.
	 */
	public static void setScreen(WindowManager wm)
	{
		dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

		if (dm.heightPixels == 320 || dm.heightPixels == 400)
			screen = Screen.Small;
		else if (dm.heightPixels == 432 || dm.heightPixels == 480)
			screen = Screen.Normal;
		else if (dm.heightPixels == 800 || dm.heightPixels == 854)
			screen = Screen.Large;
		else
			screen = Screen.ExtraLarge;

		Log.d("SCREEN", "Width: " + dm.widthPixels);
		Log.d("SCREEN", "Height: " + dm.heightPixels);
		Log.d("SCREEN", "DPI: " + dm.densityDpi);
		Log.d("SCREEN", getScreen().name());
	}

	public static Screen getScreen()
	{
		return screen;
	}

	public static DisplayMetrics getDisplayMetrics()
	{
		return dm;
	}

	public static void setViewText(boolean _value)
	{
		viewText = _value;
	}

	public static boolean isViewText()
	{
		return viewText;
	}

	public static void setTempViewText(boolean _value)
	{
		tempViewText = _value;
	}

	public static boolean isTempViewText()
	{
		return tempViewText;
	}

	/**
	 * Compares the VM's maximum heap size in bytes against a fixed threshold.
	 */
	public static boolean isMinHeapSize()
	{
		long heap = Runtime.getRuntime().maxMemory();
		return (heap > 17000000L);
	}

	public static void setModeRecitaOn(boolean mode)
	{
		modeRecitaOn = mode;
	}

	public static boolean isModeRecitaOn()
	{
		return modeRecitaOn;
	}

}
