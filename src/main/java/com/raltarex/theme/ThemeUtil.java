/*
 * Applies and inspects app themes by mapping each Themes value to a style resource, a contrast
 * colour or a dialog style, and by reading colours back from the Context's current theme through
 * attribute resolution. restartIfThemeMismatch ties these together: it reads the preferred theme
 * from the formatter's preferences and compares the resolved edit-text and primary colours, with
 * alpha stripped, against fixed expected values. When they differ it offers an app restart, at
 * most once per ten seconds, using a timestamp kept in preferences. The other helpers recolour
 * views, buttons and shape backgrounds, load rounded images with Glide, and apply the preferred
 * font size and typeface to text views.
 */
package com.raltarex.theme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.selnerix.DateUtil;
import com.selnerix.Debug;
import com.selnerix.PreferencesHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.raltarex.SimpleAlert;
import com.raltarex.app.AppRestart;
import com.raltarex.formatter.Common;
import com.raltarex.library.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Date;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.Duration;

public class ThemeUtil {

    /**
     * Only the four non-widget themes map to a style, so Themes.widget reaches the default branch
     * and throws, and a null theme throws NullPointerException from the switch itself.
     */
    public static void setTheme(Context context, Themes theme) {
        switch (theme) {

            case light:
                context.setTheme(R.style.AppTheme);
                break;
            case light_contrast:
                context.setTheme(R.style.AppThemeContrast);
                break;

            case dark:
                context.setTheme(R.style.AppThemeDark);
                break;
            case dark_contrast:
                context.setTheme(R.style.AppThemeDarkContrast);
                break;
            default:
                throw new RuntimeException("setTheme.Theme is not set!" + theme);
        }
    }

    /**
     * Light themes get black and dark themes get white, so the highlight contrasts with the
     * background; widget throws.
     */
    public static int getAntiThemeHighlightColor(Themes theme) {
        int contrastColor;
        switch (theme) {
            case light:
            case light_contrast:
                contrastColor = Color.BLACK;
                break;
            case dark:
            case dark_contrast:
                contrastColor = Color.WHITE;
                break;
            default:
                throw new RuntimeException("getAntiThemeHighlightColor.Theme is not set!" + theme);
        }

        return contrastColor;
    }


    /**
     * Every handled theme gets the same 0.30 alpha, and only widget reaches the throwing default.
     */
    public static float getAntiThemeHighlightColorAlphaForShortcuts(Themes theme) {
        float alpha;
        switch (theme) {
            case light:
            case light_contrast:
            case dark:
            case dark_contrast:
                alpha = .30f;
                break;
            default:
                throw new RuntimeException("getAntiThemeHighlightColorAlphaForShortcuts.Theme is not set!" + theme);
        }

        return alpha;
    }


    public static int getColorTextGrey() {
        return Color.parseColor("#9197A3");
    }

    public static int getColor(Context context, int color) {
        return ContextCompat.getColor(context, color);
    }

    /**
     * Before API 26 this returns without changing anything. Otherwise the navigation bar takes the
     * theme's resolved colorPrimary, and the light-navigation-bar flag is set for light themes so
     * the bar's icons draw dark.
     */
    public static void setNavBarColor(Activity activity, Themes theme) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        // Any theme other than the two light ones, including widget, is treated as dark here.
        boolean darkTheme = true;
        if (theme == Themes.light || theme == Themes.light_contrast) {    //only for light themes
            darkTheme = false;
        }
        activity.getWindow().setNavigationBarColor(getColorPrimary(activity));

        View decor = activity.getWindow().getDecorView();
        if (darkTheme) {
            // Clearing or setting only this bit with a mask keeps every other system UI flag
            // already on the decor view.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * With resolveRefs true, references are followed to the final value, and typedValue.data then
     * holds the ARGB int of a colour attribute. If the current theme does not define the
     * attribute, the result is opaque black, and callers cannot tell this apart from a real black.
     */
    private static int getColorByAttr(Context context, int colorAttr) {
        TypedValue typedValue = new TypedValue();

        Resources.Theme theme = context.getTheme();
        boolean resolveAttribute = theme.resolveAttribute(colorAttr, typedValue, true);
        if (resolveAttribute) {
            return typedValue.data;
        }

        return Color.BLACK;
    }

    public static int getColorPrimary(Context context) {
        return getColorByAttr(context, R.attr.colorPrimary);
    }

    public static int getThemeAccentColor(Context context) {
        return getColorByAttr(context, R.attr.colorAccent);
    }

    public static int getColorEditTextColor(Context context) {
        return getColorByAttr(context, R.attr.editTextColor);
    }

    /**
     * Returns the theme's listDivider drawable, which may be null if the theme defines none; the
     * TypedArray is recycled only after the drawable has been read from it.
     */
    public static Drawable getDivider(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable d = a.getDrawable(0);
        a.recycle();
        return d;
    }

    /**
     * The view's background must already be a GradientDrawable, such as a shape drawable, or the
     * cast throws ClassCastException; width is in pixels.
     */
    public static void setStrokeColorForDrawableShape(View view, int width, int color) {
        GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground();
        gradientDrawable.setStroke(width, color);
    }

    public static void setBackgroundColorForDrawableShape(View view, int color) {
        GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground();
        gradientDrawable.setColor(color);
    }

    /**
     * The single state spec {0} matches every state, so the same colour is used as the tint
     * whatever state the view is in.
     */
    public static void setBackgroundTintList(View view, int color) {
        view.setBackgroundTintList(new ColorStateList(
                new int[][]{
                        new int[]{0}
                },
                new int[]{
                        color
                }
        ));
    }

    /**
     * This uses the same match-every-state list as setBackgroundTintList, so the stroke keeps one
     * colour whether the button is pressed, checked or disabled.
     */
    public static void setStrokeColor(MaterialButton materialButton, int color) {
        materialButton.setStrokeColor(new ColorStateList(
                new int[][]{
                        new int[]{0}
                },
                new int[]{
                        color
                }
        ));
    }

    public static void setBackgroundColorForDrawableShapeToPrimary(View view) {
        setBackgroundColorForDrawableShape(view, getColorPrimary(view.getContext()));
    }

    /**
     * Integer.toHexString of an opaque colour gives eight digits, and substring(2) drops the alpha
     * pair; for example 0xFF9197A3 gives "ff9197a3" and then "#9197a3".
     */
    public static String colorToHex(int color) {
        return "#" + Integer.toHexString(color).substring(2);
    }

    /**
     * Masks off the alpha byte so that colours can be compared by RGB only; for example 0xFF303030
     * becomes 0x303030.
     */
    public static int convertAttrColorToColor(int color) {
        return color & 0x00ffffff;
    }

    /**
     * Builds a diagnostic text in msg step by step and always shows it, in a restart dialog or in
     * a plain alert, except when the theme is unexpected, in which case it only logs and returns.
     */
    public static void restartIfThemeMismatch(final Context context) {
        Themes theme = Common.getFormatter(context).getPreferences().getTheme();
        String msg = "Theme: " + theme + "\n";

        msg += "Time is: " + DateUtil.formatForSql(new Date()) + "\n";
        int textColorActual = ThemeUtil.convertAttrColorToColor(ThemeUtil.getColorEditTextColor(context));
        int backgroundColorActual = ThemeUtil.convertAttrColorToColor(ThemeUtil.getColorPrimary(context));

        // expected colors are compared without the alpha channel
        int textColorExpected;
        int backgroundColorExpected;
        // The expected RGB values per theme are compared against the colours the context actually
        // resolved; widget has no expected pair and goes to the logging return.
        switch (theme) {
            case light:
                textColorExpected = 0x0004B6;
                backgroundColorExpected = 0xFFFFFF;
                break;
            case light_contrast:
                textColorExpected = 0x000000;
                backgroundColorExpected = 0xFFFFFF;
                break;
            case dark:
                textColorExpected = 0xFFFFFF;
                backgroundColorExpected = 0x303030;
                break;
            case dark_contrast:
                textColorExpected = 0xFFFFFF;
                backgroundColorExpected = 0x000000;
                break;
            default:
                String s = "restartIfThemeMismatch Unexpected theme: " + theme;
                Debug.ex(s, new Exception(s));
                return;
        }

        msg += "textColorActual: " + textColorActual + " textColorExpected: " + textColorExpected + "\n";
        msg += "backgroundColorActual: " + backgroundColorActual + " backgroundColorExpected: " + backgroundColorExpected + "\n";


        boolean shouldRestart = false;
        String message = null;
        if (textColorExpected != textColorActual) {
            message = "restartIfThemeMismatch: Will restart because textColorExpected != textColorActual(" + textColorExpected + " != " + textColorActual + ")";
            message += ". theme : " + theme;
        }
        // When both colours differ, this message replaces the text-colour one, so only the
        // background mismatch is reported.
        if (backgroundColorExpected != backgroundColorActual) {
            message = "restartIfThemeMismatch: Will restart because " + "backgroundColorExpected != backgroundColorActual(" + backgroundColorExpected + " != " + backgroundColorActual + ")";
            message += ". theme : " + theme;
        }

        if (message != null) {
            Debug.d(message);
            msg += message + "\n";
            // The preference holds the time of the last restart offer in SQL date format; when it
            // is missing or empty, the current time is stored and a restart is offered at once.
            PreferencesHelper helper = new PreferencesHelper(context);
            String prefDate = "restartIfThemeMismatch_last_date";
            String datePrStr = helper.get(prefDate);
            if (datePrStr == null || datePrStr.length() == 0) {
                helper.setPreference(prefDate, DateUtil.formatForSql(new Date()));
                msg += "shouldRestart because preference is empty" + "\n";
                shouldRestart = true;
            } else {
                final Date dateBef = DateUtil.formatFromSql(datePrStr);
                final Date dateNow = new Date();

                // Elapsed time is truncated to whole seconds; for example a gap of 9.8 s gives 9,
                // which falls under the 10-second limit.
                long seconds =  Duration.between(DateTimeUtils.toInstant(dateBef), DateTimeUtils.toInstant(dateNow)).toMillis() / 1000;

                msg += "dateBef: " + DateUtil.formatForSql(dateBef) + "\n";
                msg += "dateNow: " + DateUtil.formatForSql(dateNow) + "\n";
                msg += "secondsDifference: " + seconds + "\n";
                // An offer within 10 s of the previous one only shows the alert, and the stored
                // time is left unchanged, so the window is counted from the last offer made.
                if (seconds < 10) {
                    msg += "do nothing, secondsDifference: " + seconds + "\n";
                } else {
                    helper.setPreference(prefDate, DateUtil.formatForSql(new Date()));
                    shouldRestart = true;
                    msg += "shouldRestart because secondsDifference >= 10 (" + seconds + ")" + "\n";
                }
            }


            if (shouldRestart) {
                final AlertDialog dialog = createAlertDialog(context);
                dialog.setMessage(msg);
                // msg is reassigned above, so the anonymous listener needs this final copy of its
                // value.
                final String toastCopy = msg;
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Restart", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.dismiss();
                        // The dialog is dismissed before the restart, and the diagnostic text is
                        // handed to AppRestart with it.
                        AppRestart.restart(context, toastCopy);
                    }
                });

                dialog.show();
            } else {
                Debug.d("restartIfThemeMismatch: will not restart.");
                String msg2 = msg + "restartIfThemeMismatch: will not restart." ;
                SimpleAlert.showAlert(context, msg2);
            }
        } else {
            msg += "will not restart, no color differences";
            SimpleAlert.showAlert(context, msg);
        }
    }


    public static AlertDialog createAlertDialog(Context context) {
        return createAlertDialogBuilder(context).create();
    }

    /**
     * The dark dialog style is chosen for every theme except the two light ones, widget included;
     * wrapping the context makes the builder inflate its dialog with that style.
     */
    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        Themes theme = Common.getFormatter(context).getPreferences().getTheme();
        int style = theme != Themes.light && theme != Themes.light_contrast ? R.style.AlertDialogCustomDark
                : R.style.AlertDialogCustomLight;
        return new MaterialAlertDialogBuilder(new ContextThemeWrapper(context, style));
    }


    /**
     * Glide treats the Integer as a resource id to load; px is the corner radius in pixels.
     */
    public static void roundedCornersImage(Context context, Integer imageUrl, ImageView imageView, int px) {

        Glide.with(context)
                .load(imageUrl)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(px)))
                .into(imageView);
    }

    /**
     * TextView.setTextSize(float) reads the preferred size as scaled pixels (sp).
     */
    public static void setTextViewAppearance(Context context, TextView textView) {
        textView.setTextSize(Common.getFormatter(context).getPreferences().getFontSize());
        textView.setTypeface(Common.getFormatter(context).getPreferences().getFontFamilyTypeface());
    }
}
