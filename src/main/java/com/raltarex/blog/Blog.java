/*
 * Hosts the blog inside a WebView and routes every in-page link through one loader. onCreate
 * schedules the blog alarm service once; onViewCreated takes the articles page from remote config,
 * binds the views, wires the footer buttons and the web view client, and may show a tip dialog.
 * fillWebView opens the last stored blog page or the home page, and shouldOverrideUrlLoading sends
 * each link to loadUrl, which adds a Referer header and a dark-theme parameter to blog pages and
 * hands other links to an external app. setUserVisibleHint, onResume and onPause start and stop a
 * reading timer whose whole minutes add to the user's blog score and can open the stop-anxiety
 * sheet.
 */
package com.raltarex.blog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.raltarex.R;
import com.raltarex.animation.ButtonAnimation;
import com.raltarex.app.FragmentBase;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.formatter.Common;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.theme.Themes;
import com.raltarex.userstats.UserStats;
import com.torrazo.screens.Leaderboard;
import com.torrazo.stop_anxiety.StopAnxietySheet;
import com.torrazo.tracking.TrackingKey;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Blog extends FragmentBase {

  public static final String ARTICLE_DETAILS = "article_details.txt";
  private final static String PAGE_PREFIX_UNSECURE = "http://blog.example/";
  private final static String PAGE_PREFIX_SECURE = "https://blog.example/";
  /**
   * Not final, and static, so the non-blank remote-config value set in onViewCreated replaces it
   * for every instance in the process.
   */
  private static String PAGE_ARTICLES = "https://blog.example/articole/";
  private final static String HTTP_PREFIX = "http://";
  private final static String PAGE_HOME_UNSECURE = "http://blog.example/";
  private final static String PAGE_HOME_SECURE = "https://blog.example/";
  /**
   * Referer prefixes; loadUrl appends a page slug, a home marker or the stripped external URL to
   * them.
   */
  private final static String DEX_BLOG_REFERRER = "http://dex.blog";
  private final static String DEX_BLOG_REFERRER_FROM_MAIN = "http://dex.blog.main";
  private final static String DEX_BLOG_REFERRER_OUT = "http://dex.blog.out/";
  /**
   * A non-empty value marks the next blog load as coming from the main screen; loadUrl clears it
   * after one use.
   */
  public static final String PREFERENCE_NAVIGATE_FROM_MAIN_SCREEN_LINK = "PREFERENCE_NAVIGATE_FROM_MAIN_SCREEN_LINK";
  /**
   * Last blog page visited; fillWebView reopens it, and shouldOverrideUrlLoading reloads it after
   * handing an external link to another app.
   */
  public static final String PREFERENCE_LAST_NAVIGATED_BLOG_PAGE = "PREFERENCE_LAST_NAVIGATED_BLOG_PAGE";
  public static final String ARTICLE_DETAILS_OLD = "article_details_old.txt";

  private ImageView
      btnBlogShare,
      btnBlogBack,
      btnBlogArticles,
      btnBlogLeaderboard;
  private ProgressBar pbBlog;
  private Button btnBlogRetry;
  private Themes theme;
  private WebView wvBlog;
  private boolean pageFinishedRendering = false;
  private TextView tvBlogDownloadError;
  /**
   * Number of delayed retries fillWebView has made while the web view was still unbound; reset to
   * 0 once it exists.
   */
  private int fillWebViewCount = 0;
  /**
   * Bound to the looper of the thread that constructs the fragment; runs the fillWebView retries
   * and the delayed cache-mode step in loadUrl.
   */
  private final Handler handler = new Handler();
  private ICommunicationWithFragments iCommunicationWithFragments;
  /**
   * Last value given to setUserVisibleHint, so onResume and onPause time reading only while the
   * page is shown.
   */
  private boolean isVisibleToUser;
  MaterialButton btnStopAnxietyDownload;
  /**
   * Start of the current reading interval; null when none is running, which makes scoreTimerStop
   * do nothing.
   */
  Date timerDateStart;
  /**
   * Any loaded URL containing one of these article links shows the stop-anxiety button.
   */
  List<WebsiteLinkDto> websiteLinksList;

  @Nullable
  @Override
  public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_blog, container, false);
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // With readAgain set to true, defaults from the XML are applied on every creation but do not
    // overwrite values that already exist.
    PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, true);
    scheduleService();
  }

  /**
   * Schedules the alarm service only while the stored flag is unset, then sets the flag so later
   * creations skip it.
   */
  private void scheduleService()
  {
    if (Pref.getBoolean(R.string.pref_blog_services_started_once)) {
      return;
    }

    Blog_AlarmScheduler.scheduleService(getActivity());

    Pref.setPreferenceBool(R.string.pref_blog_services_started_once, true);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    if (getActivity() instanceof ICommunicationWithFragments) {
      this.iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
    }
    // A missing or blank remote value keeps the built-in articles page.
    String pageArticles = FirebaseRemoteConfig.getInstance().getString("DEX_BLOG_HOMEPAGE");
    if (pageArticles != null && pageArticles.trim().length() != 0) {
      PAGE_ARTICLES = pageArticles;
    }
    // The formatter is stored first because the title font and the theme below are read back from
    // it.
    Common.setFormatter(Common.readPreferencesIntoFormatter(getActivity(), Pref, true));
    ((TextView) getActivity().findViewById(R.id.tvBlogTitle)).setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
    theme = Common.getFormatter(getActivity()).getPreferences().getTheme();
    setNewPreferences();
    this.wvBlog = getActivity().findViewById(R.id.wvBlog);
    wvBlog.setBackgroundColor(Color.TRANSPARENT);
    this.pbBlog = getActivity().findViewById(R.id.pbBlog);
    pbBlog.getIndeterminateDrawable().setColorFilter(ThemeUtil.getThemeAccentColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
    this.tvBlogDownloadError = getActivity().findViewById(R.id.tvBlogDownloadError);
    this.btnBlogRetry = getActivity().findViewById(R.id.btnBlogRetry);
    this.btnBlogArticles = getActivity().findViewById(R.id.btnBlogArticles);
    this.btnBlogBack = getActivity().findViewById(R.id.btnBlogBack);
    this.btnBlogShare = getActivity().findViewById(R.id.btnBlogShare);
    this.btnBlogLeaderboard = getActivity().findViewById(R.id.btnBlogLeaderboard);
    this.btnStopAnxietyDownload = getActivity().findViewById(R.id.btnStopAnxietyDownload);

    WebsiteLink websiteLink = new WebsiteLink();
    // Built before configureWebView because every finished page load iterates this list.
    this.websiteLinksList = websiteLink.getWebsiteLinksList(getActivity(), this.iCommunicationWithFragments);
    configureFooter();

    configureWebView();

    showDialogIfPossible_Blog();
  }

  /**
   * Shows the tip only when the fragment is visible to the user, the user is not flagged as old
   * and has not opted out.
   */
  void showDialogIfPossible_Blog()
  {
    if (!getUserVisibleHint()) {
      return;
    }

    if (Pref.getBoolean(R.string.pref_is_old_user)) {
      return;
    }

    if (Pref.getBoolean(R.string.blog_preference_show_key)) {
      return;
    }

    final LinearLayout llAlertTip = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.alert_tip, null);
    final CheckBox cbxDoNotShowAgain = llAlertTip.findViewById(R.id.cbxDoNotShowAgain);
    TextView tvAlertTip = llAlertTip.findViewById(R.id.tv_alert_tip);
    Common.setPreferredTextSizeAndPreference(getActivity(), tvAlertTip);
    tvAlertTip.setText(R.string.blog_preference_text);
    ImageView alertTipBottom = llAlertTip.findViewById(R.id.iv_alert_tip_bottom);
    alertTipBottom.setVisibility(View.VISIBLE);
    alertTipBottom.setImageResource(R.drawable.select_copy_final2_500);

    AlertDialog alert = ThemeUtil.createAlertDialog(getActivity());
    alert.setView(llAlertTip);
    alert.setTitle(R.string.blog_title);
    alert.setCancelable(true);
    alert.setIcon(R.drawable.pri);
    // The close button, dismiss and cancel all store the checkbox state, so the opt-out is saved
    // however the dialog closes; leaving it unchecked shows the tip again next time.
    alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.global_dialog_close), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        Pref.setPreferenceBool(R.string.blog_preference_show_key, cbxDoNotShowAgain.isChecked());
      }
    });
    alert.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        Pref.setPreferenceBool(R.string.blog_preference_show_key, cbxDoNotShowAgain.isChecked());
      }
    });
    alert.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        Pref.setPreferenceBool(R.string.blog_preference_show_key, cbxDoNotShowAgain.isChecked());
      }
    });
    alert.show();
  }

  private void configureWebView()
  {
    wvBlog.setWebViewClient(new WebViewClient()
    {
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
      {
        toggleProgressBar(false);
        super.onReceivedError(view, request, error);
        setDarkThemeIfNeededForError(view);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        // Blog links other than share links are stored as the last page: a URL ending in a slash
        // as it stands, and a themed one with its query and trailing slash cut, so a path ending
        // post/?dex_theme=dark is stored ending post; a themed URL whose query is not cut to a
        // slash-ending path stores nothing.
        if (url != null && (url.contains(PAGE_PREFIX_UNSECURE) || url.contains(PAGE_PREFIX_SECURE)) && !url.contains("share=")) {
          if (url.endsWith("/")) {
            Pref.setPreference(PREFERENCE_LAST_NAVIGATED_BLOG_PAGE, url);
          }
          else if (url.contains("dex_theme")) {
            int indexOfQuestionMark = url.indexOf('?');
            String urlWithoutParams = indexOfQuestionMark > 0 ? url.substring(0, indexOfQuestionMark) : "";
            if (urlWithoutParams.endsWith("/")) {
              urlWithoutParams = urlWithoutParams.substring(0, urlWithoutParams.length() - 1);
              Pref.setPreference(PREFERENCE_LAST_NAVIGATED_BLOG_PAGE, urlWithoutParams);
            }
          }
        }
        // Each link goes through loadUrl; true means it is outside the blog and was not loaded
        // here.
        boolean isGoAction = loadUrl(url);

        if (isGoAction) {
          Uri uri = Uri.parse(url);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);

          // Allow user to choose the application
          Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.intent_open_choose_app));
          // Check if any application is present to handle the intent
          if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(chooser);
          }

          // Reloads the stored blog page after an external link; loadUrl returns at once if
          // nothing is stored.
          String uri1 = Pref.get(PREFERENCE_LAST_NAVIGATED_BLOG_PAGE);
          loadUrl(uri1);
        }

        // Always true, so the web view never follows a link itself and loadUrl decides every load.
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
        toggleProgressBar(true);
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
        toggleProgressBar(false);
        Blog.this.pageFinishedRendering = true;
        super.onPageFinished(view, url);
        // Recomputed for each finished page, so the button hides again on pages that don't match.
        showBtnStopAnxietyDownloadIfPossible(url);
      }
    });
    wvBlog.setWebChromeClient(new WebChromeClient());
    wvBlog.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    WebSettings webSettings = wvBlog.getSettings();

    webSettings.setPluginState(WebSettings.PluginState.ON);
    webSettings.setAllowFileAccess(true);

    // Cached content is used even when stale, and the network is used only when nothing is cached.
    webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDisplayZoomControls(false);
    webSettings.setSupportZoom(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);

    // Pages over HTTPS will not load any HTTP subresources.
    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

    webSettings.setJavaScriptEnabled(true);
    webSettings.setDefaultTextEncodingName("utf-8");
  }

  /**
   * Lower-case URL fragments, some spelled with and without diacritics, that show the stop-anxiety
   * button when found in a page URL.
   */
  final String[] apastiSynonyms = new String[] {"anxiet", "depres", "trebuie", "control", "panic", "emoti", "emoți", "relaț", "relat"};

  /**
   * Hides the button first, then shows it if the lower-cased URL contains any keyword or any known
   * article link; a null URL leaves it hidden.
   */
  private void showBtnStopAnxietyDownloadIfPossible(String url)
  {
    btnStopAnxietyDownload.setVisibility(View.GONE);
    if (url == null) {
      return;
    }
    url = url.toLowerCase(Locale.ROOT);

    for (String apastiSynonym : apastiSynonyms) {
      if (url.contains(apastiSynonym)) {
        btnStopAnxietyDownload.setVisibility(View.VISIBLE);
        break;
      }
    }

    for (WebsiteLinkDto websiteLink : websiteLinksList) {
      if (url.contains(websiteLink.articleLink.toLowerCase(Locale.ROOT))) {
        btnStopAnxietyDownload.setVisibility(View.VISIBLE);
        break;
      }
    }
  }

  void toggleProgressBar(final boolean show)
  {
    // Posted to the view's queue, so the change runs on the UI thread whichever thread calls this.
    pbBlog.post(() -> pbBlog.setVisibility(show ? View.VISIBLE : View.GONE));
  }

  /**
   * Only for the dark and dark-contrast themes, injects a script that makes the error page's body
   * text white so it stays readable on the transparent background.
   */
  private void setDarkThemeIfNeededForError(WebView view)
  {
    Themes theme = Common.getFormatter(getActivity()).getPreferences().getTheme();
    if (theme != Themes.dark && theme != Themes.dark_contrast) {
      return;
    }
    view.loadUrl("javascript:document.body.style.setProperty(" + "\"color\", \"white\");");
  }

  /**
   * While the web view is unbound, retries every 200 ms and gives up after 10 retries, about 2
   * seconds: the 11th call increments the count to 11 and returns.
   */
  public void fillWebView()
  {
    if (wvBlog == null) {
      // retry until the web view exists, giving up after 10 attempts
      if (++fillWebViewCount > 10) {
        return;
      }
      handler.postDelayed(new Runnable(){
        @Override
        public void run() {
          fillWebView();
        }
      }, 200);  //the time (in millis) to delay
      return;
    }
    fillWebViewCount = 0;
    String url1 = wvBlog.getUrl();
    // A page is already shown, so switching back to the fragment keeps it instead of reloading.
    if (url1 != null && url1.trim().length() > 0) {
      return;
    }
    // Prefers the stored last page, trimmed; with nothing stored, the secure home page is opened.
    String uri = Pref.get(PREFERENCE_LAST_NAVIGATED_BLOG_PAGE);
    if (uri != null && uri.length() > 0) {
      loadUrl(uri.trim());
    }
    else {
      loadUrl(PAGE_HOME_SECURE);
    }
  }

  private void configureFooter()
  {
    this.btnBlogShare.setColorFilter(ThemeUtil.getThemeAccentColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
    this.btnBlogBack.setColorFilter(ThemeUtil.getThemeAccentColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
    this.btnBlogArticles.setColorFilter(ThemeUtil.getThemeAccentColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
    this.btnBlogLeaderboard.setColorFilter(ThemeUtil.getThemeAccentColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
    this.btnBlogShare.setOnClickListener(ButtonAnimation.onStart(context -> {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      // The subject is the page title cut at the first occurrence of the fixed author suffix,
      // trying the dashed form first; a match at index 0 leaves the title as it is, and a null
      // title becomes empty.
      String title = wvBlog.getTitle();
      if (title == null) {
        title = "";
      }
      int iSeparator = title.indexOf(" – Jane Doe");
      if (iSeparator > 0) {
        title = title.substring(0, iSeparator);
      }
      int iSeparator2 = title.indexOf("Jane Doe");
      if (iSeparator2 > 0) {
        title = title.substring(0, iSeparator2);
      }

      shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
      shareIntent.putExtra(Intent.EXTRA_TEXT, wvBlog.getUrl());

      // Tracking is skipped when the host activity does not implement the communication interface.
      if (iCommunicationWithFragments != null) {
        iCommunicationWithFragments.trackEventBlogShare(wvBlog.getUrl());
      }
      startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.intent_share_choose_app)));

      // Adds to the user's share score after the chooser has been started.
      UserStats.increaseScoreShareBlog(getActivity(), global());
    }));

    this.btnBlogArticles.setOnClickListener(ButtonAnimation.onStart(context -> loadUrl(PAGE_ARTICLES)));

    this.btnBlogBack.setOnClickListener(ButtonAnimation.onStart(context -> wvBlog.goBack()));

    this.btnBlogLeaderboard.setVisibility(Leaderboard.iconVisibility(global()));
    this.btnBlogLeaderboard.setOnClickListener(ButtonAnimation.onStart(context -> {
      iCommunicationWithFragments.trackEventLeaderboard("Blog");
      Leaderboard.startActivity(context, "pri_article");
    }));

    ThemeUtil.setStrokeColor(btnStopAnxietyDownload, ThemeUtil.getThemeAccentColor(getActivity()));
    btnStopAnxietyDownload.setTextColor(ThemeUtil.getColorEditTextColor(getActivity()));
    ThemeUtil.setTextViewAppearance(getActivity(), btnStopAnxietyDownload);
    btnStopAnxietyDownload.setMaxLines(10);

    btnStopAnxietyDownload.setOnClickListener(view -> {
      global().trackingService.capture(TrackingKey.adStopAnxietyBlogShownFromArticle);
      Intent myIntent = new Intent(getActivity(), StopAnxietySheet.class);
      getActivity().startActivity(myIntent);
    });

    // Stays hidden until a page whose URL matches finishes loading.
    btnStopAnxietyDownload.setVisibility(View.GONE);
  }

  /**
   * Loads blog pages in the web view with a referer header; returns true for links outside the blog.
   */
  private boolean loadUrl(String url)
  {
    // Null or empty URLs are ignored and reported as handled, so the caller opens nothing
    // externally.
    if (url == null || url.length() <= 0) {
      return false;
    }
    // A URL containing neither blog prefix counts as external; the caller opens it in another app.
    if (!url.contains(PAGE_PREFIX_UNSECURE) && !url.contains(PAGE_PREFIX_SECURE)) {
      return true;
    }
    String referer;
    // The two home pages get a fixed marker telling the plain and the secure home apart.
    if (url.equals(PAGE_HOME_UNSECURE) || url.equals(PAGE_HOME_SECURE)) {
      if (url.equals(PAGE_HOME_UNSECURE)) {
        referer = DEX_BLOG_REFERRER + "/home_u";
      }
      else {
        referer = DEX_BLOG_REFERRER + "/home_s";
      }
    }
    else {
      if (url.startsWith(PAGE_PREFIX_UNSECURE) || url.startsWith(PAGE_PREFIX_SECURE)) {
        // The slug is the path after the prefix with any query and one trailing slash removed, so
        // a URL ending post/?a=1 gives the referer prefix followed by /post.
        String pageTitle = url.substring(url.startsWith(PAGE_PREFIX_UNSECURE) ? PAGE_PREFIX_UNSECURE.length() : PAGE_PREFIX_SECURE.length());
        int iTag = pageTitle.indexOf('?');
        if (iTag > 0) {
          pageTitle = pageTitle.substring(0, iTag);
        }
        if (pageTitle.endsWith("/")) {
          pageTitle = pageTitle.substring(0, pageTitle.length() - 1);
        }
        // The main-screen flag is read once and cleared, so only the first load after it was set
        // gets the main-screen prefix.
        String nav = Pref.get(Blog.PREFERENCE_NAVIGATE_FROM_MAIN_SCREEN_LINK);
        String prefix;
        if (nav != null && nav.length() > 0) {
          Pref.setPreference(Blog.PREFERENCE_NAVIGATE_FROM_MAIN_SCREEN_LINK, "");
          prefix = DEX_BLOG_REFERRER_FROM_MAIN;
        }
        else {
          prefix = DEX_BLOG_REFERRER;
        }
        referer = prefix + "/" + pageTitle;
        // Only pages that start with a blog prefix get the theme parameter.
        url = modifyUrlWithThemeIfNeeded(url);
      }
      else {
        // Reached when the prefix appears later in the URL; the referer is the out prefix plus the
        // URL without its scheme.
        referer = DEX_BLOG_REFERRER_OUT + url.replace(HTTP_PREFIX, "").replace("https://", "");
      }
    }
    Map<String, String> extraHeaders = new HashMap<>();
    extraHeaders.put("Referer", referer);
    wvBlog.loadUrl(url, extraHeaders);

    // Three seconds after each load, the cache mode is set again to cache-else-network on the
    // handler's thread.
    handler.postDelayed(new Runnable(){
      @Override
      public void run() {
        wvBlog.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
      }
    }, 3000);  //the time (in millis) to delay

    // False tells the caller the page was loaded here.
    return false;
  }

  /**
   * Appends the theme for dark themes only, and never twice: a URL ending post/ becomes
   * post/?dex_theme=dark, and one ending ?a=1 becomes ?a=1&dex_theme=dark_contrast under the
   * contrast theme.
   */
  private String modifyUrlWithThemeIfNeeded(String url)
  {
    Themes theme = Common.getFormatter(getActivity()).getPreferences().getTheme();
    if (theme != Themes.dark && theme != Themes.dark_contrast) {
      return url;
    }
    if (url.contains("dex_theme")) {
      return url;
    }
    if (url.contains("?")) {
      url += "&";
    }
    else {
      url += "?";
    }
    url += "dex_theme=";
    String cssThemeName;
    if (theme == Themes.dark) {
      cssThemeName = "dark";
    }
    else {
      cssThemeName = "dark_contrast";
    }
    url += cssThemeName;
    return url;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    if (this.isVisibleToUser) {
      scoreTimerStart("resume");
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    if (isVisibleToUser) {
      scoreTimerStop("pause");
    }
  }

  /**
   * Drives the reading timer from visibility: becoming visible restarts the interval, and becoming
   * hidden ends and scores it.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);
    this.isVisibleToUser = isVisibleToUser;

    if (isVisibleToUser) {
      scoreTimerStart("setUserVisibleHint " + isVisibleToUser);
    }
    else {
      scoreTimerStop("setUserVisibleHint " + isVisibleToUser);
    }
  }

  /**
   * Converts the interval to whole minutes by truncation, so 150000 ms gives 2 and 59 s gives 0;
   * the start is cleared first, so a second stop adds nothing.
   */
  private void scoreTimerStop(final String stoppedFrom)
  {
    if (timerDateStart == null) {
      return;
    }
    Date now = new Date();
    long dateDifferenceMs = now.getTime() - timerDateStart.getTime();
    timerDateStart = null;
    long dateDifference = dateDifferenceMs / 1000 / 60;
    UserStats.increaseScoreBlog(getActivity(), global(), (int) dateDifference);

    showAdStopAnxietyIfPossible(dateDifference);
  }

  /**
   * Opens the sheet only after at least one minute was read, if it hasn't been shown before and
   * the local blog score balance exceeds 10.
   */
  private void showAdStopAnxietyIfPossible(long dateDifference)
  {
    if (dateDifference <= 0) {
      return;
    }
    if (Pref.getBoolean(R.string.stop_anxiety_sheet_shown_key)) {
      return;
    }
    if (global().scoreDatabase.getLocalBalance("scoreBlog") <= 10) {
      return;
    }
    global().trackingService.capture(TrackingKey.adStopAnxietyBlogShownFromMinutes);
    Intent myIntent = new Intent(getActivity(), StopAnxietySheet.class);
    getActivity().startActivity(myIntent);
  }

  /**
   * Overwrites any running start, so time read before a repeated start is never scored.
   */
  private void scoreTimerStart(final String touchedFrom)
  {
    timerDateStart = new Date();
  }

  private void setNewPreferences()
  {
  }
}
