/*
 * Fragment base that adds keyboard control, word-list file appends, title and user-agent helpers
 * and a database file check to FragmentBase, whose Pref and UEB it uses. onCreate gets the input
 * method service and sets up an UpdateCheckerHelper with two resource ids. If the service is
 * missing, the keyboard methods do nothing or log, and keyboardHide also does nothing until
 * etSearchWord is set.
 */
package com.raltarex;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.selnerix.ApplicationVersion;
import com.selnerix.Out;
import com.selnerix.UpdateCheckerHelper;
import com.selnerix.UserAgentString;
import com.selnerix.UserException;
import com.selnerix.versiondependentvariables.VersionDependentVariablesSerialization;
import com.raltarex.app.FragmentBase;
import com.raltarex.autocompletetextview.DexAutoCompleteTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

public class Dex_ActivityBase extends FragmentBase {

    private boolean btnSwipeRightIsDisabled;
    private boolean btnSwipeLeftIsDisabled;

    /**
     * Package-visible; keyboardHide uses its window token.
     */
    DexAutoCompleteTextView etSearchWord;
    private InputMethodManager inputMethodManager = null;
    private String userAgent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The checker gets its preference key and version-file URL ids as fields after it is
        // constructed.
        updateChecker = new UpdateCheckerHelper(getActivity(), Pref);
        updateChecker.r_string_pref_updates_last_update_date_key = R.string.pref_updates_last_update_date_key;
        updateChecker.r_string_update_url_version_file = R.string.update_url_version_file;
    }

    @Override
    public void onStart(){
        super.onStart();
        Out.d( "in onStart() "+getClass().getSimpleName()+" Dex_ActivityBase");
    }

    /**
     * A missing or empty first_time_install value counts as a first install, because of the empty
     * default.
     */
    protected boolean isFirstTimeInstall() {
        return Pref.get(R.string.first_time_install_key, "").equals("");
    }

    private void showSwipeLeftRight() {
        // Hides the keyboard before showing the swipe tutorial as a long toast.
        keyboardHide();
        Toast.makeText(getActivity(), R.string.swipe_tutorial_text, Toast.LENGTH_LONG).show();
    }

    private void setFlagDoNotShowAgain(CheckBox checkBox, int keyResId) {
        VersionDependentVariablesSerialization.setDoNotShow(getActivity(), keyResId, checkBox.isChecked());
    }

    public void keyboardHide() {
        if (inputMethodManager != null && etSearchWord != null) {
            inputMethodManager.hideSoftInputFromWindow(etSearchWord.getWindowToken(), 0);
        }
    }

    /**
     * The manager is only checked for null; the window itself is told to keep the soft input
     * visible.
     */
    public void keyboardShow() {
        if (inputMethodManager != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            Out.d( "showKeyboard inputMethodManager == null");
        }
    }

    void keyboardToggle() {
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } else {
            Out.d( "keyboardToggle inputMethodManager == null");
        }
    }

    /**
     * Appends a word to the file whose path is stored in preferences, opening it in append mode.
     * If the file did not exist beforehand, a header is written first from the
     * word_list_meta_and_text template, with the URL given as plain text and as an HTML link. Each
     * word is preceded by CRLF, so adding "casa" appends "\r\ncasa". Each failure closes the
     * stream and throws a user exception built by UEB.
     */
    protected void addToWordList_Old(final String word) {
        // append the word to the word list file
        final String wordListFilePath = Pref.get(R.string.word_list_location_key);
        File wordListFileObj = new File(wordListFilePath);
        final boolean wordListFileExists = wordListFileObj.exists();
        byte[] source = null;
        FileOutputStream fout = null;
        String wordListMessage;

        try {
            fout = new FileOutputStream(wordListFilePath, true);
        } catch (final FileNotFoundException e) {
            throw UEB.ex_wordlist_file_io(wordListFilePath, e, getActivity());
        } catch (final SecurityException e) {
            throw UEB.ex_wordlist_file_security(wordListFilePath, e, getActivity());
        }
        // Attempt to write word list header
        if (!wordListFileExists) {// first word to be added
            String urlText = getResources().getString(R.string.url_official_to_adrianvintu_com);
            String url = "<a href=\"" + urlText + "\">" + urlText + "</a>";
            wordListMessage = MessageFormat.format(getResources().getString(R.string.word_list_meta_and_text), urlText, url);
            // getBytes encodes with the platform default charset.
            source = wordListMessage.getBytes();
            try {
                fout.write(source, 0, source.length);
            } catch (final IOException e) {
                // Close errors are ignored so that the write failure is the one reported.
                try { fout.close(); } catch (final IOException ignored) { }
                throw UEB.ex_wordlist_file_write_io(wordListFilePath, e, getActivity());
            }
        }
        // write data (one word)
        source = ("\r\n" + word).getBytes();
        try {
            fout.write(source, 0, source.length);
        } catch (final IOException e) {
            try { fout.close(); } catch (final IOException ignored) { }
            throw UEB.ex_wordlist_file_write_io(wordListFilePath, e, getActivity());
        }
        try {
            fout.close();
        } catch (final IOException e) {
            throw UEB.ex_wordlist_file_write_close(wordListFilePath, e, getActivity());
        }
    }

    void setTitleStatic() {
        String title = getResources().getString(R.string.app_name) + " " + ApplicationVersion.getVersionName(getActivity());
        getActivity().setTitle(title);
    }

    /**
     * Computed once per fragment and cached; null means not yet computed.
     */
    String getUserAgentCached() {
        if (userAgent != null) {
            return userAgent;
        }
        String packageName = "Android_DEX";
        userAgent = UserAgentString.getUserAgent(getActivity(), packageName);
        return userAgent;
    }

    void showUserException(UserException e) {
        UEB.showUserException(getActivity(), global(), e);
    }

    /**
     * For example, "pre- dex" becomes "predex"; null is returned unchanged.
     */
    protected String cleanWordForSearchRemoveMinusAndSpace(final String word) {
        if (word == null) {
            return null;
        } else {
            return word.replace("-", "").replace(" ", "");
        }
    }

    /**
     * Checks only that the path stored under dict_location_key exists, not that it holds a
     * database; a missing file is logged.
     */
    boolean existsDatabase() {
        String database_location = Pref.get(R.string.dict_location_key);
        boolean databaseFileExists = new File(database_location).exists();
        if (!databaseFileExists) {
            Out.d("databaseFileExists = false  dict_location_key = " + database_location);
        }
        return databaseFileExists;
    }

    UpdateCheckerHelper updateChecker;

}
