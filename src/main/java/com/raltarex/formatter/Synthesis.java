/*
 * Static, stateless helpers for definitions from the synthesis source. isSynthesis detects such
 * definitions, removeSources and getDefinitionHeader clean and extract parts of their HTML, and
 * addEmailDefinitionPostfix appends a linked footer. configureWebViewAndLoadDefinition fills a CSS
 * template from resources with theme colours, the configured font and the shared formatter's font
 * size. It then wraps the cleaned definition in themed markup and loads it into a WebView with
 * JavaScript and a bridge object enabled. The formatter's theme must be a dark or light value
 * before rendering.
 */
package com.raltarex.formatter;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.selnerix.Debug;
import com.raltarex.DefinitionHolder;
import com.raltarex.DefinitionId;
import com.raltarex.library.R;
import com.raltarex.renderdefinition.JavaScriptInterface;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.theme.Themes;

import java.text.MessageFormat;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Synthesis {
    /**
     * True when the source id matches; otherwise true only when the source text contains the
     * localized dictionary name resource. A null source with any other id gives false.
     */
    public static boolean isSynthesis(Context context, DefinitionHolder definitionHolder) {
        if (definitionHolder.sourceId == DefinitionId.SINTEZA_ID)
            return true;
        if (null == definitionHolder.source) return false;
        if (definitionHolder.source.contains(context.getString(R.string.sinteza_dictionary)))
            return true;
        return false;
    }

    public static String removeSources(String html) {
        // The non-greedy groups stop at the first closing span, so each source badge is removed
        // along with its text; for example, '<span class="badge badge-source" x>A</span> def'
        // becomes ' def'.
        return html.replaceAll("(<span class=\"badge badge-source\".*?>)(.*?)(</span>)","");
    }

    /**
     * Adds two line breaks, then the postfix resource formatted by MessageFormat, with an anchor
     * that both shows and links the URL resource as argument {0}.
     */
    public static String addEmailDefinitionPostfix(Context context, String stringDefinition) {
        String url = context.getString(R.string.url_official_to_adrianvintu_com);
        String adrianvintuHref = "<a href='" + url + "'>" + url + "</a>";
        return stringDefinition +
                "<br><br>" + MessageFormat.format(context.getString(R.string.email_definition_postfix), adrianvintuHref);
    }

    public static String getDefinitionHeader(String form, String defaultValue) {
        String header = defaultValue;
        // Any failure, including a missing tree-heading element that makes get(0) throw, falls
        // back to defaultValue in the catch block.
        try {
            header = "";
            Document doc = Jsoup.parse(form);
            Elements ellWords = doc.getElementsByClass("tree-heading");
            header = ellWords.get(0).html();

            // Unwraps tonic-accent spans and keeps their text before the next pattern deletes
            // every remaining span with its content; reversing the two steps would drop the
            // accented letters.
            header = header.replaceAll("(<span class=\"tonic-accent\"*>)(.*?)(</span>)", "$2");
            header = header.replaceAll("(<span ([^>])*>)(.*?)(</span>)", "");
            header = header.replaceAll("(<div>)", "");
            header = header.replaceAll("(</div>)", "");
            header = header.trim();
            Debug.d(header);
            // Headwords on separate lines are trimmed and joined with ", ", and blank lines are
            // skipped; for example, "a\n \nb" becomes "a, b".
            if (header.contains("\n")) {
                String[] arrHeadwords = header.split("\n");
                header = "";
                for (String headword : arrHeadwords) {
                    if (headword.trim().length() > 0) {
                        if (header.length() > 0)
                            header += ", ";
                        header += headword.trim();
                    }
                }
            }
            Debug.d(header);
        } catch (Exception ex) {
            header = defaultValue;
            Debug.ex("Could not get word from getWordFromHtml: " + form.substring(Math.min(1, form.length()), Math.min(form.length(), 50)) + " defaultValue: " + defaultValue, ex);
        }
        return header;
    }

    public static void configureWebViewAndLoadDefinition(final WebView wv, String htmlDefinition,
                                                         JavaScriptInterface javaScriptInterface) {
        Context context = wv.getContext();
        wv.setVisibility(View.VISIBLE);
        String accentColor = ThemeUtil.colorToHex(ThemeUtil.getThemeAccentColor(context));
        String accentColorTextGrey = ThemeUtil.colorToHex(ThemeUtil.getColorTextGrey());
        String typefacePathForWeb = FontHelper.getTypefacePathForWeb(context);

        String font_face, font_family;
        // Generic CSS families are used directly as font-family, with a literal placeholder for
        // the face; any other value is treated as a font path and loaded under the family name
        // MyFont.
        switch (typefacePathForWeb) {
            case "monospace":
            case "sans-serif":
            case "serif":
                font_family = typefacePathForWeb;
                font_face = "typefacePath";
                break;
            default:
                font_face = typefacePathForWeb;
                font_family = "MyFont";
                break;
        }

        // Placeholders are filled by plain string replacement, so a placeholder missing from the
        // resource is simply left out, with no error.
        String template = context.getString(R.string.sinteza_web_style).replace("%ACCENT_COLOR%", accentColor).replace("%GREY_COLOR%", accentColorTextGrey);
        int fontSize = Common.getFormatter(context).getPreferences().getFontSize();
        template = template.replace("%FONT_SIZE%", String.valueOf(fontSize));
        // All sizes derive from the preference; for example, 16 gives 17 for h3, 14 for body and
        // 16 for definitions.
        template = template.replace("%FONT_SIZE_H3%", String.valueOf(fontSize + 1));
        template = template.replace("%FONT_SIZE_BODY%", String.valueOf(fontSize - 2));
        template = template.replace("%FONT_SIZE_DEFINITION%", String.valueOf(fontSize));
        template = template.replace("%FONT_FACE%", font_face);
        template = template.replace("%FONT_FAMILY%", font_family);
        template = template.replace("%1EM_MARGIN_LEFT%", ".5rem");
        template = template.replace("%BACKGROUND_COLOR%", "#" + ThemeUtil.colorToHex(ThemeUtil.getColorPrimary(context)));

        htmlDefinition = Synthesis.removeSources(htmlDefinition);
        String classTheme = "";
        Themes theme = Common.getFormatter(context).getPreferences().getTheme();
        // Only the four listed themes map to a CSS class; any other value throws, and a null theme
        // throws NullPointerException at the switch.
        switch (theme) {
            case dark:
            case dark_contrast:
                classTheme = "dark";
                break;
            case light:
            case light_contrast:
                classTheme = "light";
                break;
            default:
                throw new RuntimeException("configureWebViewAndLoadDefinition.Theme is not set!" + theme);
        }
        // The head, the filled style template and the script resources come before the body, so
        // their styles and scripts are in place before the definition markup.
        String html = "<html class=" + classTheme + ">" + context.getString(R.string.sinteza_web_head) + template + context.getString(R.string.sinteza_web_javascript) + "<body class=\"search\">" + htmlDefinition;
        wv.setWebChromeClient(new WebChromeClient());
        // Exposes javaScriptInterface to page scripts as the global object named android; the
        // bridge works only because JavaScript is enabled below.
        wv.addJavascriptInterface(javaScriptInterface, "android");

        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        // setSafeBrowsingEnabled exists only from API 26, which is why it is behind this version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }

        // Uses the same primary colour as the template's background placeholder.
        wv.setBackgroundColor(ThemeUtil.getColorPrimary(context));
        // The asset base URL makes relative references in the head and template resolve to files
        // under the app's assets folder.
        wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=utf-8", "UTF-8", null);
    }
}
