/*
 * Drives the word-of-the-day home screen widget. onUpdate first shows a startup text on the given
 * widgets, then update rebuilds a shared RemoteViews from the newest stored word, the widget
 * preferences and a cached image, and pushes it to every widget of this provider. Preferences and
 * locale live in static fields that refreshDexPreferences and setLocalAuto fill before rendering,
 * so those calls must come first. callUpdateOnWidget sends a broadcast carrying the widget ids,
 * which onReceive routes back into onUpdate. onEnabled and onDisabled store in shared preferences
 * whether any widget is placed.
 */
package com.raltarex;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;

import com.selnerix.DateUnpacked;
import com.selnerix.DateUtil;
import com.selnerix.LocalizationHelper;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.selnerix.UiUtil;
import com.selnerix.UserAgentString;
import com.briravel.SendError;
import com.raltarex.cuvinteledexonline.DbWordOfTheDay;
import com.raltarex.cuvinteledexonline.WordOfThe_Base_Fragment;
import com.raltarex.cuvinteledexonline.WordOfThe_DTO;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.Formatter;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.theme.Themes;

import java.lang.reflect.Field;

public class DexWidgetProviderWotD extends AppWidgetProvider {
	/**
	 * Created lazily in setLocalAuto; being static, it is shared by every provider instance.
	 */
	private static LocalizationHelper Localization;
	/**
	 * Created lazily by refreshDexPreferences or by update; update also writes the LAST_UPDATE
	 * status through it.
	 */
	private static PreferencesHelper Pref;

	/**
	 * Name and bitmap of the last loaded image; update reuses the bitmap when the next word names
	 * the same image, so it is not loaded from local storage again.
	 */
	private static String cachedImageName;
	private static Bitmap cachedBitmap;
	/**
	 * Filled by refreshDexPreferences; update compares its value before and after a refresh to
	 * decide whether to reapply the locale.
	 */
	private static String pref_language;
	/**
	 * update switches on this string, so it must not be null, since switching on a null String
	 * throws NullPointerException; a value other than transparent, blue, black or white leaves
	 * both background holders cleared.
	 */
	private static String pref_widget_theme;
	private boolean pref_widget_wotd_footer;
	private Formatter formatter;
	/**
	 * Created anew on each update, so actions set by earlier updates do not accumulate on it.
	 */
	public static RemoteViews remote_views;
	/**
	 * Preference key under which update stores a day/hour:minute stamp, followed by the image name
	 * when images are downloaded.
	 */
	public final static String LAST_UPDATE = "LAST_UPDATE";

	public final static String WIDGET_DATA_KEY = "com.raltarex.WIDGET_DEX_WOTD_DATA_KEY";
	/**
	 * Extra holding widget ids; if it is present, onReceive handles the intent itself instead of
	 * passing it to the base class.
	 */
	public final static String WIDGET_IDS_KEY = "com.raltarex.WIDGET_DEX_WOTD_IDS_KEY";
	/**
	 * Shared-preferences flag that onEnabled sets to true and onDisabled sets to false.
	 */
	public final static String WIDGET_IS_ACTIVE_KEY = "com.raltarex.WIDGET_DEX_WOTD_IS_ACTIVE_KEY";

	/**
	 * Extra put on the launch intent that update builds, marking a start from a widget tap; the
	 * key and the value are the same string.
	 */
	public static final String WIDGET_WOTD_ACTION = "com.raltarex.WIDGET_WOTD";

	/**
	 * Refreshes preferences and locale, then puts the startup string on each given widget so it
	 * has content before the full render. A failure on one widget is reported and the loop goes
	 * on. An empty id array renders nothing and skips update.
	 */
	public void onUpdate(Context ctx, AppWidgetManager manager, int[] appWidgetIds) {
		final int n = appWidgetIds.length;
		Out.TAG = "DEX_WOTD_Widget";
		refreshDexPreferences(ctx);
		setLocalAuto(ctx);
		// Created here only if update has not made one yet; update always replaces it.
		if (remote_views == null) {
			remote_views = new RemoteViews(ctx.getPackageName(), R.layout.widget_wotd_layout);
		}
		for (int i = 0; i < n; i++) {
			int appWidgetId = appWidgetIds[i];
			remote_views.setTextViewText(R.id.tvWidgetWotdDefinition,
					Html.fromHtml(ctx.getResources().getString(R.string.widget_wotd_startup_text)));
			try {
				manager.updateAppWidget(appWidgetId, remote_views);
			} catch (Exception e) {
				e.printStackTrace();
				SendError.send(ctx, "onUpdate.for loop" + "\n<br>\n " + SendError.getStackTrace(e),
						UserAgentString.getUserAgent(ctx, "Android_DEX"));
			}
		}
		if (n > 0)
			update(ctx);
	}

	/**
	 * Renders the most recent word into a new RemoteViews and pushes it to all ids of this
	 * provider, not only those passed to onUpdate. A database failure is reported and leaves the
	 * word null, which falls back to the startup text.
	 */
	public void update(Context ctx) {
		DateUnpacked d = DateUtil.unpackDate();
		String updateStatus = d.day + "/" + d.hour + ":" + d.minute;
		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(ctx, DexWidgetProviderWotD.class));
		Bitmap roundedBackgroundBitmap = null;
		WordOfThe_DTO wordOfTheDay = null;
		refreshDexPreferences(ctx);
		try {
			DbWordOfTheDay db = new DbWordOfTheDay(ctx);
			wordOfTheDay = db.getMostRecentWordOfTheDay();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			SendError.send(ctx, e.toString(), UserAgentString.getUserAgent(ctx, "Android_DEX"));
		}
		// The second refresh picks up a language change made while the database was read; the
		// locale is reapplied only if the value changed or was null.
		String pref_language_before_update = pref_language;
		refreshDexPreferences(ctx);
		if (pref_language_before_update == null || pref_language_before_update.equals(pref_language) == false) {
			setLocalAuto(ctx);
		}
		remote_views = new RemoteViews(ctx.getPackageName(), R.layout.widget_wotd_layout);
		formatter = Common.readPreferencesIntoFormatter(ctx, Pref, true);
		// The widget theme replaces whatever theme the formatter read from preferences.
		formatter.getPreferences().setTheme(Themes.widget);
		final boolean roundedCorners = formatter.getPreferences().isWidgetWotDRoundedCorners();
		// Clear both background holders first. Because the host may keep the existing views, a
		// previous theme's background would otherwise stay under the new one.
		remote_views.setImageViewResource(R.id.ivWidgetWotdParent, 0);
		remote_views.setInt(R.id.layoutWidgetWotdParent, "setBackgroundResource", android.R.color.transparent);
		// With rounded corners the background is a drawable in the image holder; without them the
		// layout background gets a plain colour.
		switch (pref_widget_theme) {
			case "transparent":
				setTextAndArrowColor(ctx, android.R.color.white);
				break;
			case "blue":
				if (roundedCorners) {
					remote_views.setImageViewResource(R.id.ivWidgetWotdParent, R.drawable.round_rect_shape_blue);
				} else {
					remote_views.setInt(R.id.layoutWidgetWotdParent, "setBackgroundResource",
							R.color.widget_background_blue);
				}
				// Only the blue theme sets the formatter's highlight colour, to opaque white in
				// ARGB.
				formatter.getPreferences().setWidgetHighlightColor(0xffffffff);
				setTextAndArrowColor(ctx, android.R.color.white);
				break;
			case "black":
				if (roundedCorners) {
					remote_views.setImageViewResource(R.id.ivWidgetWotdParent, R.drawable.round_rect_shape_black);
				} else {
					remote_views.setInt(R.id.layoutWidgetWotdParent, "setBackgroundResource",
							R.color.widget_background_black);
				}
				setTextAndArrowColor(ctx, android.R.color.white);
				break;
			case "white":
				if (roundedCorners) {
					remote_views.setImageViewResource(R.id.ivWidgetWotdParent, R.drawable.round_rect_shape);
				} else {
					remote_views.setInt(R.id.layoutWidgetWotdParent, "setBackgroundResource",
							R.color.widget_background_white);
				}
				setTextAndArrowColor(ctx, android.R.color.black);
				break;
		}

		remote_views.setFloat(R.id.tvWidgetWotdDefinition, "setTextSize",
				formatter.getPreferences().getWidgetWotDFontSize());

		if (wordOfTheDay == null) {
			String wordOfTheWeekText = ctx.getResources().getString(R.string.widget_wotd_startup_text);
			remote_views.setTextViewText(R.id.tvWidgetWotdDefinition, Html.fromHtml(wordOfTheWeekText));
		} else {

			String definition = wordOfTheDay.definition;
			// Formats the stored definition for screen output; RemoteViews can carry the spans it
			// produces.
			SpannableString definitionSp = formatter.format(definition, null, null, Formatter.FORMAT_TO.SCREEN);
			remote_views.setTextViewText(R.id.tvWidgetWotdDefinition, definitionSp);

			if (formatter.getPreferences().getWotdShouldDownloadImages()) {
				
				String imageName = wordOfTheDay.imageName;
				
				updateStatus = updateStatus + " " + imageName;
				Bitmap image = null;
				// A null or empty name leaves image null, which clears the image view below.
				if (imageName != null && imageName.equals("") == false) {
					// When the name matches, the cached bitmap is used, and the image is loaded
					// again only if the earlier load produced null.
					if (cachedImageName != null && cachedImageName.equals(imageName)) {
						image = cachedBitmap;
						if (image == null) {
							image = WordOfThe_Base_Fragment.getImageFromLocalIfPossible(ctx, imageName);
						}
					} else {
						image = WordOfThe_Base_Fragment.getImageFromLocalIfPossible(ctx, imageName);
					}
				}
				// The cache is overwritten even with null, so a later update with the same name
				// retries the load.
				cachedBitmap = image;
				cachedImageName = imageName;
				// When no image is found, any bitmap set by an earlier update is cleared.
				if (image != null) {
					if (roundedCorners) {
						// A corner radius of 10 dp in pixels, passed to the helper that rounds
						// only the east-side corners.
						int dp1 = UiUtil.dp2px(ctx, 10);
						roundedBackgroundBitmap = UiUtil.getRoundedCornerBitmapOnlyEast(image, dp1);
						image = roundedBackgroundBitmap;
					}
					remote_views.setBitmap(R.id.ivWidgetWotdImage, "setImageBitmap", image);
				} else {
					remote_views.setImageViewResource(R.id.ivWidgetWotdImage, 0);
				}
			}
		}

		// refreshDexPreferences has normally set Pref earlier in this method; this guard still
		// ensures the write below has a helper.
		if (Pref == null) {
			Pref = new PreferencesHelper(ctx);
		}
		Pref.setPreference(LAST_UPDATE, updateStatus);

		// Builds the tap action: the app's launch intent on top of Dex_Main's parent stack,
		// attached to both the image and the definition.
		if (Pref != null) {
			PackageManager packageManager = ctx.getPackageManager();
			String packageName = ctx.getPackageName();
			Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
			launchIntent.putExtra(WIDGET_WOTD_ACTION, WIDGET_WOTD_ACTION);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
			stackBuilder.addParentStack(Dex_Main.class);
			stackBuilder.addNextIntent(launchIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every update reuse the same
			// PendingIntent and refresh its extras.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			remote_views.setOnClickPendingIntent(R.id.ivWidgetWotdImage, resultPendingIntent);
			remote_views.setOnClickPendingIntent(R.id.tvWidgetWotdDefinition, resultPendingIntent);

		}
		try {
			// Pushes to all ids in one call; a failure is reported and not rethrown.
			manager.updateAppWidget(appWidgetIds, remote_views);
		} catch (Exception e) {
			e.printStackTrace();
			SendError.send(ctx, "manager.updateAppWidge" + "\n<br>\n " + SendError.getStackTrace(e),
					UserAgentString.getUserAgent(ctx, "Android_DEX"));
		}
	}

	/**
	 * Draws the source onto a new ARGB_8888 bitmap of the target size through a scale matrix. For
	 * example, a 200x100 source scaled to 100x100 scales x by 0.5 and y by 1.0, so the aspect
	 * ratio is not kept.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
		Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

		Canvas scaledCanvas = new Canvas(scaledBitmap);

		Matrix matrix = new Matrix();

		matrix.setScale((float) newWidth / bitmapToScale.getWidth(), (float) newHeight / bitmapToScale.getHeight());

		scaledCanvas.drawBitmap(bitmapToScale, matrix, new Paint());

		return scaledBitmap;

	}

	/**
	 * Sets only the definition's text colour from a colour resource id; it must run after update
	 * has recreated remote_views.
	 */
	private void setTextAndArrowColor(Context ctx, int textColorId) {
		remote_views.setTextColor(R.id.tvWidgetWotdDefinition, ThemeUtil.getColor(ctx, textColorId));
	}

	/**
	 * Intents that carry WIDGET_IDS_KEY, such as those from callUpdateOnWidget, are handled here.
	 * Without a data extra they call onUpdate with the given ids; with one, the parcel is read and
	 * nothing is rendered. Any other intent goes to the base class, which dispatches the standard
	 * widget callbacks.
	 */
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Bundle extras = intent.getExtras();
		if (intent.hasExtra(WIDGET_IDS_KEY)) {
			int[] appWidgetIds = extras.getIntArray(WIDGET_IDS_KEY);
			if (intent.hasExtra(WIDGET_DATA_KEY)) {
				WordOfThe_DTO dataObject = intent.getExtras().getParcelable(WIDGET_DATA_KEY);
			} else {
				onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
			}
		} else {
			super.onReceive(context, intent);
		}
	}

	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Resolves a string resource by name through getResourceId; an unknown name surfaces as
	 * IllegalStateException.
	 */
	protected String getResourceString(Context ctx, String resourceName) {
		int resId = getResourceId(resourceName, ".R$string");
		String ret = ctx.getResources().getString(resId);
		return ret;
	}

	// Looks up a resource id by name through reflection on the generated R class
	private int getResourceId(String resourceName, String subclassName) {
		int resId;
		try {
			// With ".R$string" this resolves the nested class "com.raltarex.R$string".
			Class<?> subclass = Class.forName("com.raltarex" + subclassName);
			Field field = subclass.getField(resourceName);
			// Resource ids are static int fields, so the instance argument is null.
			resId = field.getInt(null);
		} catch (IllegalArgumentException | SecurityException | IllegalAccessException | NoSuchFieldException
				| ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return resId;
	}

	/**
	 * Applies the language that refreshDexPreferences read, so the refresh must run first for the
	 * value to be current.
	 */
	private void setLocalAuto(Context context) {
		if (Localization == null) {
			Localization = new LocalizationHelper(context);
		}
		Localization.setLocaleFromPreference(pref_language);
	}

	/**
	 * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to this provider with every current
	 * widget id; onReceive finds WIDGET_IDS_KEY and calls onUpdate.
	 */
	public static void callUpdateOnWidget(Context context) {

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, DexWidgetProviderWotD.class));

		Intent widgetBroadcastIntent = new Intent(context, DexWidgetProviderWotD.class);
		widgetBroadcastIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetBroadcastIntent.putExtra(WIDGET_IDS_KEY, ids);
		context.sendBroadcast(widgetBroadcastIntent);
	}

	/**
	 * Reads the language, theme and footer preferences. Their keys are string resources looked up
	 * by name, so a missing resource throws IllegalStateException.
	 */
	private void refreshDexPreferences(Context ctx) {
		if (Pref == null) {
			Pref = new PreferencesHelper(ctx);
		}
		String key_language = getResourceString(ctx, "language_key");
		pref_language = Pref.get(key_language);

		String key_widget_theme = getResourceString(ctx, "pref_widget_wotd_theme_key");
		pref_widget_theme = Pref.get(key_widget_theme);

		String key_widget_wotd_footer = getResourceString(ctx, "pref_widget_wotd_footer_key");
		pref_widget_wotd_footer = Pref.getBoolean(key_widget_wotd_footer);

	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		setWidgetActive(context, true);
	}

	@Override
	public void onDisabled(Context context) {
		setWidgetActive(context, false);
		super.onDisabled(context);

	}

	/**
	 * commit writes synchronously, so the flag is stored before the lifecycle callback returns.
	 */
	private void setWidgetActive(Context context, boolean setTrue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(WIDGET_IS_ACTIVE_KEY, setTrue);
		editor.commit();
	}
}
