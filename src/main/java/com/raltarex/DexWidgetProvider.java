/*
 * Shows a dictionary word and its formatted definition in a home-screen widget, with arrow buttons
 * that step to the next or previous word. onUpdate puts placeholder text on each widget and then
 * calls update. onReceive sends the arrow broadcasts to update with +1 or -1, and sends broadcasts
 * carrying WIDGET_IDS_KEY back into onUpdate. update reloads preferences, asks the shared BO for a
 * word, themes a fresh RemoteViews and pushes it to every widget of this provider. The static
 * fields are shared by all provider instances in the process, so a preference read in one call
 * stays visible to later calls.
 */
package com.raltarex;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;

import com.selnerix.ApplicationVersion;
import com.selnerix.LocalizationHelper;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.selnerix.UserAgentString;
import com.briravel.SendError;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.Formatter;
import com.raltarex.theme.Themes;
import com.raltarex.widget.BO;

public class DexWidgetProvider extends AppWidgetProvider
{
	public static final String WIDGET_WORD_ACTION = "com.raltarex.WIDGET_WORD";
	public static final String NEXT_WORD_ACTION = "com.raltarex.NEXT_WORD";
	public static final String PREV_WORD_ACTION = "com.raltarex.PREV_WORD";
	public static final String WIDGET_PREFS = "com.raltarex.widget_preferences";

	public static final String WIDGET_IS_ACTIVE_KEY = "com.raltarex.WIDGET_DEX_RANDOM_IS_ACTIVE_KEY";
	public static final String WIDGET_DATA_KEY = "com.raltarex.WIDGET_DEX_RANDOM_DATA_KEY";
	public static final String WIDGET_IDS_KEY = "com.raltarex.WIDGET_DEX_RANDOM_IDS_KEY";

	/**
	 * Filled by refreshDexPreferences; every render calls it before reading these fields.
	 */
	private static String database_path;
	private static String pref_widget_theme;
	private boolean pref_widget_footer;
	private static String pref_language;

	private String pref_diacritics;
	private static BO bo;
	private static LocalizationHelper Localization;
	/**
	 * The helper methods write into whatever this currently holds, so each render assigns a new
	 * RemoteViews before calling them.
	 */
	public static RemoteViews remote_views;
	private Formatter formatter;
	private static PreferencesHelper Pref;

	/**
	 * The BO is created once and then rebound on every call; callers refresh preferences first, so
	 * database_path holds the current dict_location preference.
	 */
	private void createReuseBO(Context context)
	{
		if (bo == null)
			bo = new BO();

		// point the business object at the current database
		bo.setContext(context, database_path);
		bo.setupDatabaseIfPossible();
	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds)
	{
		// Preferences load before the locale because setLocalAuto applies pref_language.
		refreshDexPreferences(context);
		setLocalAuto(context);

		// initialize Out
		Out.TAG = "DEX_WOTD_Widget";

		remote_views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

		for (final int appWidgetId : appWidgetIds)
		{
			setArrowClicks(context);

			// set default text
			remote_views.setTextViewText(R.id.tv_title, context.getResources().getString(R.string.app_name_full));
			remote_views.setTextViewText(R.id.tv_description, Html.fromHtml(context.getResources().getString(R.string.widget_startup_text)));
			final String ver_name = ApplicationVersion.getVersionName(context);
			remote_views.setTextViewText(R.id.tvWidgetfooter, context.getResources().getString(R.string.app_name_full) + " " + ver_name);
			appWidgetManager.updateAppWidget(appWidgetId, remote_views);
		}

		// draw random word
		if (appWidgetIds.length > 0)
			update(context, 1);
	}

	/**
	 * increment goes to bo.getWord: onReceive passes 1 for the right arrow and -1 for the left;
	 * onUpdate passes 1.
	 */
	public void update(final Context context, final int increment)
	{
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		final ComponentName thisWidget = new ComponentName(context, DexWidgetProvider.class);
		final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		refreshDexPreferences(context);
		// The language read before getWord is compared with a second read after it; the locale
		// reloads only if it was null or has changed, for example "ro" then "en".
		final String current_language = pref_language;
		createReuseBO(context);
		final DefinitionHolder de = bo.getWord(increment);
		refreshDexPreferences(context);
		// reload locale
		if (current_language == null || !current_language.equals(pref_language))
			setLocalAuto(context);
		final String ver_name = ApplicationVersion.getVersionName(context);

		remote_views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		setArrowClicks(context);

		// The formatter is rebuilt on each render with the widget theme, so preference changes
		// reach the next draw.
		formatter = Common.readPreferencesIntoFormatter(context, Pref, true);
		formatter.getPreferences().setTheme(Themes.widget);
		final boolean useRoundedCorners = formatter.getPreferences().isWidgetRandomWordRoundedCorners();

		// The background image and layout background are cleared first, so only the current
		// theme sets them.
		remote_views.setImageViewResource(R.id.ivWidgetParent, 0);
		remote_views.setInt(R.id.layoutWidgetParent, "setBackgroundResource", android.R.color.transparent);

		// pref_widget_theme must be non-null here, because a switch on a null String throws
		// NullPointerException.
		switch (pref_widget_theme)
		{
		case "white":
		{
			if (useRoundedCorners)
				remote_views.setImageViewResource(R.id.ivWidgetParent, R.drawable.round_rect_shape);
			else
				remote_views.setInt(R.id.layoutWidgetParent, "setBackgroundResource", R.color.widget_background_white);
			setTextAndArrowColor(context, android.R.color.black);
			break;
		}

		case "blue":
		{
			if (useRoundedCorners)
				remote_views.setImageViewResource(R.id.ivWidgetParent, R.drawable.round_rect_shape_blue);
			else
				remote_views.setInt(R.id.layoutWidgetParent, "setBackgroundResource", R.color.widget_background_blue);

			formatter.getPreferences().setWidgetHighlightColor(-1);
			setTextAndArrowColor(context, android.R.color.white);
			break;
		}

		case "black":
		{
			if (useRoundedCorners)
				remote_views.setImageViewResource(R.id.ivWidgetParent, R.drawable.round_rect_shape_black);
			else
				remote_views.setInt(R.id.layoutWidgetParent, "setBackgroundResource", R.color.widget_background_black);

			setTextAndArrowColor(context, android.R.color.white);
			break;
		}

		// Transparent sets no background, even with rounded corners enabled, and only switches the
		// text to white.
		case "transparent":
		{
			setTextAndArrowColor(context, android.R.color.white);
			break;
		}

		// An unmatched theme keeps the cleared background and the layout's default text colours.
		default:
			// do nothing
			break;
		}

		// The title is drawn larger than the description; with a font size of 14 the title gets 18
		// on a tablet and 17 on a phone, in sp, since setTextSize(float) uses scaled pixels.
		int tabletSizeOffset = 0;
		if (isTablet(context))
		{
			tabletSizeOffset = 4;
		}
		else
		{
			tabletSizeOffset = 3;
		}

		remote_views.setFloat(R.id.tv_title, "setTextSize", tabletSizeOffset + formatter.getPreferences().getWidgetRandomWordFontSize());
		remote_views.setFloat(R.id.tv_description, "setTextSize", formatter.getPreferences().getWidgetRandomWordFontSize());

		// The footer is hidden both when the preference is off and for the transparent theme.
		if (pref_widget_footer && !pref_widget_theme.equals("transparent"))
			remote_views.setTextViewText(R.id.tvWidgetfooter, context.getResources().getString(R.string.app_name_full) + " " + ver_name);
		else
			remote_views.setTextViewText(R.id.tvWidgetfooter, "");

		// A null word from the BO shows a message built from widget_no_database with database_path
		// inserted.
		if (de == null)
		{
			// error message
			final String ErrorMessage = String.format(context.getResources().getString(R.string.widget_no_database), database_path);
			remote_views.setTextViewText(R.id.tv_title, context.getResources().getString(R.string.app_name_full));
			remote_views.setTextViewText(R.id.tv_description, Html.fromHtml(ErrorMessage));
		}
		else
		{
			// word of the day
			final String word = formatter.cleanWordForWidget(de.word);
			remote_views.setTextViewText(R.id.tv_title, word);
			final SpannableString ss = formatter.format(de.definition, null, null, Formatter.FORMAT_TO.SCREEN);
			remote_views.setTextViewText(R.id.tv_description, ss);

			// start dex via widget, search and display word
			if (Pref == null)
				Pref = new PreferencesHelper(context);

			if (Pref != null)
			{
				// Tapping the title or description opens Dex_Main with the cleaned word. NEW_TASK
				// is needed to start an activity from a non-activity context, and CLEAR_TOP reuses
				// an existing Dex_Main instead of stacking another.
				final Intent intent = new Intent(context, Dex_Main.class);
				intent.putExtra(WIDGET_WORD_ACTION, word);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// With request code 0 the same PendingIntent is reused, so FLAG_UPDATE_CURRENT
				// replaces its extra and a tap opens the word now shown.
				final PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				remote_views.setOnClickPendingIntent(R.id.tv_description, pending);
				remote_views.setOnClickPendingIntent(R.id.tv_title, pending);
			}
		}

		// A failed push is printed and reported through SendError with a user-agent string, not
		// rethrown, so the broadcast completes.
		try
		{
			appWidgetManager.updateAppWidget(appWidgetIds, remote_views);
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();

			// do an error report
			SendError.send(context, ex.toString(), UserAgentString.getUserAgent(context, "Android_DEX"));
		}
	}

	/**
	 * color is a resource id; it is resolved once per view and applied to both arrows, the title,
	 * the description and the footer.
	 */
	private void setTextAndArrowColor(final Context context, final int color)
	{
		remote_views.setTextColor(R.id.buttonLeft, getColor(context, color));
		remote_views.setTextColor(R.id.buttonRight, getColor(context, color));
		remote_views.setTextColor(R.id.tv_title, getColor(context, color));
		remote_views.setTextColor(R.id.tv_description, getColor(context, color));
		remote_views.setTextColor(R.id.tvWidgetfooter, getColor(context, color));
	}

	/**
	 * Both PendingIntents use request code 0 but differ in action, so they stay distinct; their
	 * broadcasts return to onReceive as NEXT_WORD_ACTION and PREV_WORD_ACTION.
	 */
	private void setArrowClicks(final Context context)
	{
		Intent intent = new Intent(context, DexWidgetProvider.class);
		intent.setAction(NEXT_WORD_ACTION);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		remote_views.setOnClickPendingIntent(R.id.buttonRight, pending);

		intent = new Intent(context, DexWidgetProvider.class);
		intent.setAction(PREV_WORD_ACTION);
		pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		remote_views.setOnClickPendingIntent(R.id.buttonLeft, pending);
	}

	/**
	 * On API 23 and later the colour is resolved through ContextCompat; older versions use
	 * Resources.getColor(int).
	 */
	public static final int getColor(final Context context, final int id)
	{
		if (Build.VERSION.SDK_INT >= 23)
			return ContextCompat.getColor(context, id);
		return context.getResources().getColor(id);
	}

	/**
	 * Tests if a device is a tablet.
	 * 
	 * @return whether the device is a tablet or not
	 */
	public static boolean isTablet(final Context context)
	{
		// The dimension is truncated to int before the test, so only values of 1 or more count as
		// a tablet.
		return (int) (context.getResources().getDimension(R.dimen.IsTablet)) > 0;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		final Bundle extras = intent.getExtras();
		// Broadcasts from callUpdateOnWidget carry WIDGET_IDS_KEY and take this branch, so they
		// reach onUpdate directly instead of the framework dispatch in super.onReceive.
		if (intent.hasExtra(WIDGET_IDS_KEY))
		{
			final int[] mAppWidgetIds = extras.getIntArray(WIDGET_IDS_KEY);
			if (intent.hasExtra(WIDGET_DATA_KEY))
				intent.getExtras().getParcelable(WIDGET_DATA_KEY);
			else
			{
				final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				onUpdate(context, appWidgetManager, mAppWidgetIds);
			}
		}
		else
		{
			// Actions other than the two arrow actions go to AppWidgetProvider, which dispatches
			// the standard widget callbacks.
			if (action.equals(NEXT_WORD_ACTION))
				update(context, 1);
			else if (action.equals(PREV_WORD_ACTION))
				update(context, -1);
			else
				super.onReceive(context, intent);
		}
	}

	/**
	 * Returns true only when the widget id is registered to this runtime class; an unknown id
	 * yields null info and so false.
	 */
	protected boolean appWidgetClassMatch(final Context context, final int appWidgetId)
	{
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		final AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
		if (info != null)
			return info.provider.equals(new ComponentName(context, getClass()));
		else
			return false;
	}

	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds)
	{
		// close database
		if (bo != null)
			bo.shutdown();
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Update widget
	 */
	public static void callUpdateOnWidget(final Context context)
	{
		final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		final ComponentName widgetComponent = new ComponentName(context, DexWidgetProvider.class);
		final int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		final Intent update = new Intent(context, DexWidgetProvider.class);
		update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.putExtra(WIDGET_IDS_KEY, widgetIds);
		context.sendBroadcast(update);
	}

	protected String getResourceString(final Context context, final String name)
	{
		// For example, "language_key" is looked up as the field language_key of
		// com.raltarex.R$string, and that id is then resolved to text.
		return context.getResources().getString(getResourceId(name, ".R$string"));
	}

	/**
	 * Reads a public static int field of com.raltarex plus path by reflection. A missing field or class
	 * becomes an IllegalStateException.
	 */
	private int getResourceId(final String variableName, final String path)
	{
		try
		{
			// path is appended as given, so ".R$string" names the nested string class of R;
			// getInt(null) reads the field as static.
			final Class<?> res = Class.forName("com.raltarex" + path);
			final Field value = res.getField(variableName);
			return value.getInt(null);
		}
		catch (IllegalArgumentException | SecurityException | IllegalAccessException | NoSuchFieldException | ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The helper is built from the first context it is given and kept; pref_language must already
	 * be refreshed because it is applied here.
	 */
	private void setLocalAuto(final Context context)
	{
		if (Localization == null)
			Localization = new LocalizationHelper(context);
		Localization.setLocaleFromPreference(pref_language);
	}

	private void refreshDexPreferences(final Context context)
	{
		if (Pref == null)
			Pref = new PreferencesHelper(context);
		pref_diacritics = Pref.get(R.string.diacritics_key);

		// Two keys come from R ids and three below are resolved by name through reflection; a
		// missing name throws IllegalStateException.
		database_path = Pref.get(R.string.dict_location_key);

		final String key = getResourceString(context, "language_key");
		pref_language = Pref.get(key);

		final String key_theme = getResourceString(context, "pref_widget_theme_key");
		pref_widget_theme = Pref.get(key_theme);

		final String pref_widget_footer_key = getResourceString(context, "pref_widget_footer_key");
		pref_widget_footer = Pref.getBoolean(pref_widget_footer_key);
	}

	@Override
	public void onEnabled(final Context context)
	{
		super.onEnabled(context);
		setWidgetActive(context, true);
	}

	@Override
	public void onDisabled(final Context context)
	{
		setWidgetActive(context, false);
		super.onDisabled(context);
	}

	/**
	 * The flag goes to the default shared preferences, not WIDGET_PREFS, and commit writes it
	 * synchronously. onEnabled sets it after super and onDisabled clears it before super.
	 */
	private void setWidgetActive(final Context context, final boolean is_active)
	{
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(WIDGET_IS_ACTIVE_KEY, is_active);
		editor.commit();
	}
}
