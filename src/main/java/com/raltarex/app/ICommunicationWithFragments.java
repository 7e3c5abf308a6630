/*
 * Contract a hosting activity offers its fragments: navigation to the main dictionary screen,
 * scores and resets for the two games, search type, widgets and shortcuts, text-to-speech,
 * back-press handling and permission requests, on top of remote config, the shared Global and
 * event tracking.
 */
package com.raltarex.app;

import android.app.Activity;
import android.content.Context;

import com.raltarex.definitions_download.SearchType;

public interface ICommunicationWithFragments extends IRemoteConfig, IGlobal, ITrackEvents
{
    Activity getActivity();

    void showDialogIfPossible_RateApp();

    void gotoDexFromFragment();
    void gotoDexAndSearchWordFromFragment(String wordToSearch);

    long getScoreMoara();
    long getScoreSpanzuratoare();

    void resetMoara();
    void resetSpanzuratoarea();

    /**
     * Same signatures as in IRemoteConfig, so one implementation satisfies both.
     */
    long remoteConfigGetLong(String name);
    String remoteConfigGetString(String name);

    void setSearchType(SearchType searchType);
    SearchType getSearchType();

    void setMicrophoneHomeScreenShortcut(Context context);
    void widgetProviderCallUpdateOnWidget(Context context);
    void widgetProviderWotDCallUpdateOnWidget(Context context);

    boolean textToSpeech(String textToSpeech);
    void textToSpeechStop();

    void setOnBackPressedListener(Runnable onBackPressedListener);
    Runnable getOnBackPressedListener();

    boolean permissionsHasReadWriteExternal(Context context);
    void permissionsRequestReadWriteExternal(Activity activity, boolean write);

    void permissionsRequestNotifications(Activity activity, boolean showMessage);

    boolean showDebugInformation();
}
