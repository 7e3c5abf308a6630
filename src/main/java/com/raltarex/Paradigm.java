/*
 * Shows the inflection table for the word passed in the launching intent. Remote config supplies a
 * server index and a URL template, and both must be read before the first load. Index 2 downloads
 * the page on a worker thread with OkHttp, keeps selected sections with Jsoup, wraps them in a
 * styled HTML page and hands that to the WebView on the main thread. Any other index lets the
 * WebView load the templated URL directly. A progress bar and an error panel with a retry button
 * reflect each attempt, and a tip dialog can appear once per install.
 */
package com.raltarex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selnerix.NetUtils;
import com.selnerix.PreferencesHelper;
import com.selnerix.UserAgentString;
import com.raltarex.app.AppCompatActivityBase;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.FontHelper;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.theme.Themes;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Paradigm extends AppCompatActivityBase {
    public static final String INTENT_WORD = "WORD";
    /**
     * Static, so it is shared by every instance of this activity and overwritten on each onCreate;
     * it holds a MessageFormat template whose {0} receives the word.
     */
    public static String URL_CursorForDParadigmFromWeb1_fallback;
    private final Handler handler = new Handler();
    private LinearLayout llParadigmDownloadError;
    private TextView tvParadigmDownloadError;
    private Button btnParadigmRetry;
    private ProgressBar pbParadigm;
    private WebView wvParadigm;
    /**
     * Read from remote config as a long and narrowed to int; the value 2 selects the background
     * download path in loadParadigm.
     */
    private int DEX_REMOTE_SERVER_INDEX;
    private String WORD;
    private String PAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preferences and formatter must exist before the theme is chosen, and the theme must
        // be set before super.onCreate so it applies to the inflated layout.
        if (Pref == null) Pref = new PreferencesHelper(this);
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));
        ThemeUtil.setTheme(this, Common.getFormatter(this).getPreferences().getTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paradigm);

        TextView header = (TextView) findViewById(R.id.tvParadigmTitle);
        header.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        llParadigmDownloadError = (LinearLayout) findViewById(R.id.llParadigmDownloadError);
        tvParadigmDownloadError = (TextView) findViewById(R.id.tvParadigmDownloadError);
        btnParadigmRetry = (Button) findViewById(R.id.btnParadigmRetry);
        wvParadigm = (WebView) findViewById(R.id.wvParadigm);
        pbParadigm = (ProgressBar) findViewById(R.id.pbParadigm);
        pbParadigm.getIndeterminateDrawable().setColorFilter(ThemeUtil.getThemeAccentColor(this), PorterDuff.Mode.SRC_ATOP);
        Intent mainIntent = getIntent();
        // May be null if the launching intent carries no such extra; it is later formatted into
        // the URL as it stands.
        WORD = mainIntent.getStringExtra(INTENT_WORD);

        configureFooter();

        configureWebView();

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Both remote config values must be read before loadParadigm below, which depends on the
        // index and the template.
        DEX_REMOTE_SERVER_INDEX = (int) firebaseRemoteConfig.getLong("DEX_REMOTE_SERVER_INDEX");
        URL_CursorForDParadigmFromWeb1_fallback = firebaseRemoteConfig.getString("DEX_REMOTE_SERVER_PARADIGM_" + DEX_REMOTE_SERVER_INDEX);

        loadParadigm(this);
        showDialogIfPossible_Paradigm();
    }

    /**
     * Shows the paradigm tip unless the user is marked as an old user or has already ticked "do
     * not show again".
     */
    void showDialogIfPossible_Paradigm() {
        if (Pref.getBoolean(R.string.pref_is_old_user)) return;
        if (Pref.getBoolean(R.string.paradigm_preference_show_key)) return;

        View checkBoxView = getLayoutInflater().inflate(R.layout.alert_tip, null);
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.cbxDoNotShowAgain);
        TextView tip = (TextView) checkBoxView.findViewById(R.id.tv_alert_tip);
        Common.setPreferredTextSizeAndPreference(this, tip);
        tip.setText(R.string.paradigm_preference_text);

        AlertDialog alertDialog = ThemeUtil.createAlertDialog(this);
        alertDialog.setView(checkBoxView);
        alertDialog.setTitle(R.string.paradigm_title);
        alertDialog.setCancelable(true);
        alertDialog.setIcon(R.mipmap.ic_launcher_round);

        // The button, dismiss and cancel handlers all store the checkbox state, so leaving it
        // unticked writes false and the tip returns next time.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.global_dialog_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Pref.setPreferenceBool(R.string.paradigm_preference_show_key, checkBox.isChecked());
                    }
                });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Pref.setPreferenceBool(R.string.paradigm_preference_show_key, checkBox.isChecked());
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Pref.setPreferenceBool(R.string.paradigm_preference_show_key, checkBox.isChecked());
            }
        });
        alertDialog.show();
    }

    /**
     * Starts one load attempt: it checks connectivity, resets the error panel, then either fetches
     * and builds the page itself or delegates the whole load to the WebView. The retry button
     * calls it again.
     */
    private void loadParadigm(final Context context) {
        // With no connection it shows the retry panel at once instead of starting a request.
        if (!NetUtils.isConnected(this)) {
            toggleProgressBar(false);
            showErrorMessage(context, R.string.no_internet_retry, null);
            return;
        }
        clearErrorMessage();
        toggleProgressBar(true);

        if (DEX_REMOTE_SERVER_INDEX == 2) {
            // A fresh single-thread executor is made per attempt, so retries do not queue behind
            // an earlier request.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                Handler UiThreadHandler = new Handler(Looper.getMainLooper());
                try {
                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(40, TimeUnit.SECONDS)
                            .readTimeout(40, TimeUnit.SECONDS)
                            .build();
                    String remoteURL = URL_CursorForDParadigmFromWeb1_fallback;
                    // MessageFormat puts the word into {0}; for example a template ending in
                    // "/{0}" with the word "casa" ends in "/casa". Single quotes in the template
                    // are treated as quoting by MessageFormat.
                    remoteURL = MessageFormat.format(remoteURL, WORD);
                    Request request = new Request.Builder()
                            .header("User-Agent", UserAgentString.getUserAgent(getApplicationContext(), "Android_DEX"))
                            .url(remoteURL)
                            .build();
                    // The call goes through the Firebase Performance wrapper so it is traced. Any
                    // status other than 200 is turned into an exception, which the catch below
                    // reports on the UI thread.
                    Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                    if (response.code() != 200) {
                        response.close();
                        throw new RuntimeException("response.code = " + response.code());
                    }
                    String html = response.body().string();
                    response.body().close();
                    String PARADIGM = "";
                    // Three fixed substrings are replaced in the raw HTML before parsing, which
                    // removes an empty morphology list and turns two hex colours into rgb() form.
                    Document doc = Jsoup.parse(html
                            .replace("<ul class=\"lexemeMorphology\"> </ul>", "")
                            .replace("#ffffff", "rgb(255, 255, 255)")
                            .replace("#1e83c2", "rgb(30, 131, 194)"));
                    // Each element with class paradigmDiv is appended in page order, with anchor
                    // tags rewritten as span tags so the entries are not links inside the WebView.
                    Elements elements = doc.getElementsByClass("paradigmDiv");
                    for (Element element : elements) {
                        PARADIGM += element.outerHtml()
                                .replace("</a>", "</span>")
                                .replace("<a href=", "<span href=")
                                .replace("(<a class=\"paradigmLink\"(.|\\n)*\\/a>)", "")
                                .replace(" sau gre\u0219it\u0103 \u2013 ", "") // mazare sau greșită – mazăre
                                .replace("(arată)", "")
                        ;
                    }
                    // Only the first legend of each kind is kept; the regex strips its toggle link
                    // and every en dash is removed.
                    elements = doc.getElementsByClass("notRecommendedLegend");
                    if (elements.size() > 0) {
                        PARADIGM += elements.get(0).outerHtml().replaceAll("(<a id=\"toggleNotRecommended\"(.|\\n)*\\/a>)", "").replace("–", "");
                    }
                    elements = doc.getElementsByClass("elisionLegend");
                    if (elements.size() > 0) {
                        PARADIGM += elements.get(0).outerHtml().replaceAll("(<a id=\"toggleElision\"(.|\\n)*\\/a>)", "").replace("–", "");
                    }
                    String typefacePath = FontHelper.getTypefacePathForWeb(context);
                    String fontname = "MyFont";
                    // If the font helper returns a generic CSS family, that name is used directly
                    // as font-family. Otherwise the family stays MyFont and @font-face loads from
                    // the returned path.
                    switch (typefacePath) {
                        case "serif":
                        case "sans-serif":
                        case "monospace":
                            fontname = typefacePath;
                            typefacePath = "typefacePath";
                            break;
                    }

                    // The body font size is the preferred size minus 2, so a preference of 18
                    // gives "16px". The background is transparent so the WebView colour shows
                    // through.
                    PAGE = "<html><head ><meta http -equiv = 'Content-Type'" +
                            " content = 'text/html; charset=UTF-8' ><meta name = 'viewport'" +
                            " content = 'width=device-width, initial-scale=1.0' ><link" +
                            " href = 'https://dexonline.ro/css/paradigm.css'" +
                            " rel = 'stylesheet' type = 'text/css' ><link" +
                            " href = 'https://dexservices.example/stiluri.css'" +
                            " rel = 'stylesheet' type = 'text/css' ><link" +
                            " href=\"https://dexonline.ro/css/bootstrap.min.css\" rel=\"stylesheet\"" +
                            " type=\"text/css\">" +
                            ("\n" +
                            "<style>\n" +
                            "body {\n" +
                            "background-color:transparent;" +
                            "\t\t\t\t\tfont-family: %FONT_FAMILY%;\n" +
                            "\t\t\t\t\tfont-size: %FONT_SIZE_BODY%;          \n" +
                            "\t\t\t\t\tline-height: 1.6;\n" +
                            "\t\t\t\t}\n" +
                            "\t\t\t\t@font-face {\n" +
                            "\t\t\t\t\tfont-family: MyFont;\n" +
                            "\t\t\t\t\tsrc: url(\"%FONT_FACE%\")\n" +
                            "\t\t\t\t}\n" +
                            "  \t\t" +
                            "</style>\n").replace("%FONT_FACE%", typefacePath).replace("%FONT_FAMILY%", fontname)
                            .replace("%FONT_SIZE_BODY%", (Common.getFormatter(this).getPreferences().getFontSize() - 2) + "px") +

                            "<link href = 'https://fonts.googleapis.com/css?family=Open+Sans:400,b,i,bi'" +
                            " rel = 'stylesheet' type = 'text/css' ></head ><body>";
                    PAGE += PARADIGM;
                    Themes theme = Common.getFormatter(this).getPreferences().getTheme();
                    // For dark themes a theme-named stylesheet, built from the enum value such as
                    // "dark", is inserted before the bootstrap link. The search string must match
                    // the bootstrap link written above exactly, or nothing is inserted.
                    if (theme == Themes.dark || theme == Themes.dark_contrast) {
                        String darkCssUrl = "<link href='https://dexservices.example/" + theme + ".css' rel='stylesheet' type='text/css'>";
                        PAGE = PAGE.replace("<link href=\"https://dexonline.ro/css/bootstrap.min.css\" rel=\"stylesheet\" type=\"text/css\">",
                                darkCssUrl + "\n<link href=\"https://dexonline.ro/css/bootstrap.min.css\" rel=\"stylesheet\" type=\"text/css\">");
                    }
                    // Update UI.
                    String finalPage;
                    finalPage = PAGE;
                    // WebView must be used on the main thread, so the finished page is posted
                    // there. The progress bar is hidden later by onPageFinished.
                    UiThreadHandler.post(() -> {
                        // The asset base URL lets a relative font path from the font helper
                        // resolve against the app's bundled assets.
                        wvParadigm.loadDataWithBaseURL("file:///android_asset/", finalPage, "text/html", "UTF-8", null);
                    });
                } catch (Exception ex) {
                    // Any failure, including the non-200 case, hides the spinner and shows the
                    // exception text under the generic message, with a retry button.
                    UiThreadHandler.post(() -> {
                        toggleProgressBar(false);
                        showErrorMessage(context, R.string.ex_unexpected, ex);
                    });
                }
            });
            // shutdown lets the submitted task finish and then lets the thread end; it does not
            // cancel the request.
            executor.shutdown();
        } else {
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", "https://dex.android.paradigm");

            // In this path the WebView does the request itself, sending the Referer header, and
            // its client callbacks drive the progress bar and error panel.
            String paradigmLink = MessageFormat.format(URL_CursorForDParadigmFromWeb1_fallback, WORD);
            paradigmLink = modifyUrlWithThemeIfNeeded(paradigmLink);
            wvParadigm.loadUrl(paradigmLink, headers);
        }
    }

    /**
     * Appends the dark theme name as an extra query parameter. The "&" assumes the URL already has
     * a query string, for example "...?w=casa" becomes "...?w=casa&dex_theme=dark".
     */
    private String modifyUrlWithThemeIfNeeded(String url) {
        Themes theme = Common.getFormatter(this).getPreferences().getTheme();
        if (theme == Themes.dark || theme == Themes.dark_contrast) {
            String themeParam = theme == Themes.dark ? "dark" : "dark_contrast";
            return url + "&dex_theme=" + themeParam;
        }
        return url;
    }


    /**
     * Hides the error panel and brings the WebView back before a new attempt starts.
     */
    private void clearErrorMessage() {
        llParadigmDownloadError.setVisibility(View.GONE);
        wvParadigm.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the WebView with the error panel, styled with the user's font size and family. If
     * an exception is given, its text follows the message after a blank line.
     */
    private void showErrorMessage(final Context context, final int messageResId, final Exception ex) {
        wvParadigm.setVisibility(View.GONE);
        tvParadigmDownloadError.setText(messageResId);
        if (ex != null) {
            tvParadigmDownloadError.setText(tvParadigmDownloadError.getText() + "\n\n" + ex);
        }
        tvParadigmDownloadError.setTextSize(Common.getFormatter(this).getPreferences().getFontSize());
        tvParadigmDownloadError.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface());
        // The listener is replaced on each call, so one click starts exactly one new attempt with
        // the same context.
        btnParadigmRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.game_scale_down_and_up_fill_after);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        btnParadigmRetry.clearAnimation();
                    }
                });
                v.startAnimation(animation);
                // The new load starts at once and does not wait for the press animation to end.
                loadParadigm(context);
            }
        });
        tvParadigmDownloadError.setVisibility(View.VISIBLE);
        btnParadigmRetry.setVisibility(View.VISIBLE);
        llParadigmDownloadError.setVisibility(View.VISIBLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        // These callbacks cover the direct URL path and the HTML loaded from the worker thread
        // alike; each page start shows the spinner and each finish hides it.
        wvParadigm.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                toggleProgressBar(false);
                showErrorMessage(view.getContext(), R.string.no_internet_retry, null);
                // Loading a blank page clears any partial content, and its own start and finish
                // callbacks toggle the spinner again.
                view.loadUrl("about:blank");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                toggleProgressBar(true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                toggleProgressBar(false);
                super.onPageFinished(view, url);
            }
        });
        wvParadigm.setWebChromeClient(new WebChromeClient() {
        });
        wvParadigm.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        wvParadigm.getSettings().setAllowFileAccess(true);
        wvParadigm.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wvParadigm.getSettings().setJavaScriptEnabled(true);
        wvParadigm.getSettings().setDefaultTextEncodingName("utf-8");
        // 190 is a percentage, so content starts at nearly twice its natural size; zoom stays
        // available through pinch gestures without on-screen controls.
        wvParadigm.setInitialScale(190);
        wvParadigm.getSettings().setBuiltInZoomControls(true);
        wvParadigm.getSettings().setDisplayZoomControls(false);
        wvParadigm.getSettings().setSupportZoom(true);
        wvParadigm.getSettings().setLoadWithOverviewMode(true);
        wvParadigm.getSettings().setUseWideViewPort(true);
        wvParadigm.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Posting through the view lets callers on any thread, including the worker thread, change
     * visibility safely on the main thread, in the order of the calls.
     */
    private void toggleProgressBar(final boolean enabled) {
        pbParadigm.post(() -> pbParadigm.setVisibility(enabled ? View.VISIBLE : View.GONE));
    }

    private void configureFooter() {
    }
}
