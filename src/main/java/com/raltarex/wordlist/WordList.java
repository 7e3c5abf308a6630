/*
 * Fragment showing the saved word list, with buttons to delete it all, email it, toggle its sort
 * order and open a leaderboard. The sort order is stored in preferences under word_list_sort_key,
 * and a null value counts as alphabetical. That order is read both when toggling and when
 * exporting. Exporting builds one HTML string from the word-list cursor, formatted by the shared
 * Formatter. emailAsk lets the user pick a mode: mode 0 sends the HTML as the email body, and mode
 * 1 writes it to a file and attaches it through a FileProvider content URI. getFile reads a file
 * back into one string and can strip the title from its first line.
 */
package com.raltarex.wordlist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.selnerix.FileUtil;
import com.selnerix.Out;
import com.selnerix.UserException;
import com.raltarex.R;
import com.raltarex.UEB;
import com.raltarex.animation.ButtonAnimation;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.Formatter;
import com.raltarex.theme.ThemeUtil;
import com.torrazo.screens.Leaderboard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * This class inflates a layout for the content fragment's view.
 */
public class WordList extends WordList_ListView {

    /**
     * Stored preference values compared by toggleSorting and exportWordListToHtml; changing them
     * breaks matching against values already saved.
     */
    public static final String word_list_sort_key_alphabetically = "alphabetically";
    public static final String word_list_sort_key_date = "date";

    /**
     * Appended after each line read by getFile, so its output uses the platform separator whatever
     * the file contained.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public ICommunicationWithFragments iCommunicationWithFragments;
    protected boolean needsExportOfOldList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wordlist, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity must implement ICommunicationWithFragments, or this cast throws a
        // ClassCastException.
        iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();

        // Refreshes the shared formatter from preferences before the cached typeface is read two
        // lines below.
        Formatter f = Common.readPreferencesIntoFormatter(getActivity(), Pref, true);
        Common.setFormatter(f);

        TextView tvWordListTitle = (TextView) getActivity().findViewById(R.id.tvWordListTitle);
        Typeface fontFamilyTypeface = Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(); // get the cached value (in formatter)
        tvWordListTitle.setTypeface(fontFamilyTypeface, Typeface.BOLD);

        // set the event
        setButtonOnClickListener();
    }

    private void setButtonOnClickListener() {
        // Tints each button with the theme accent color read from the shared formatter.
        btnWordListDelete.setColorFilter(Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor());
        btnWordListSendAll.setColorFilter(Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor());
        btnWordListSort.setColorFilter(Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor());
        btnWordlistLeaderboard.setColorFilter(Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor());

        // Each action runs through ButtonAnimation.onStart, which supplies the context used by the
        // leaderboard lambda.
        btnWordListDelete.setOnClickListener(ButtonAnimation.onStart(context -> delete()));
        btnWordListSendAll.setOnClickListener(ButtonAnimation.onStart(context -> emailAsk()));
        btnWordListSort.setOnClickListener(ButtonAnimation.onStart(context -> toggleSorting()));
        btnWordlistLeaderboard.setOnClickListener(ButtonAnimation.onStart(context -> {
            iCommunicationWithFragments.trackEventLeaderboard("Favorite");
            Leaderboard.startActivity(context, "wordlist");
        }));
    }

    private void toggleSorting() {
        String sort_order_value = Pref.get(R.string.word_list_sort_key);
        // A null or "alphabetically" value switches to "date", and "date" switches back. Any other
        // stored value is left as is and only a toast is shown.
        if (sort_order_value == null || sort_order_value.compareTo(word_list_sort_key_alphabetically) == 0) {
            Pref.setPreference(R.string.word_list_sort_key, word_list_sort_key_date);

            Toast.makeText(getActivity(), R.string.word_list_sort_by_date, Toast.LENGTH_SHORT).show();

        } else if (sort_order_value.compareTo(word_list_sort_key_date) == 0) {
            Pref.setPreference(R.string.word_list_sort_key, word_list_sort_key_alphabetically);

            Toast.makeText(getActivity(), R.string.word_list_sort_alphabetically, Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(getActivity(), "How are we sorting? - Please send email to developer!", Toast.LENGTH_SHORT).show();
        }
        // Redraws the list so the new order shows at once.
        fillList();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Menu entries reuse the same delete and email flows as the buttons.
            case R.id.MENU_ITEM_WORDLIST_DELETE:
                delete();
                return true;
            case R.id.MENU_ITEM_WORDLIST_EMAIL:
                emailAsk();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Removes every item, so this fragment shows no options menu of its own.
        menu.clear();

    }


    private void delete() {
        final AlertDialog dialog = ThemeUtil.createAlertDialog(getActivity());

        dialog.setMessage(getResources().getString(R.string.menu_item_wordlist_delete_ask_text));
        dialog.setIconAttribute(android.R.attr.alertDialogIcon);
        dialog.setTitle(getResources().getString(R.string.menu_item_wordlist_delete_ask_title));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.global_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dia, int whichButton) {
                try {
                    // Only the Yes button deletes; afterwards the list is refilled so it shows
                    // empty, and any failure is logged and shown as a user error.
                    dbWordList.deleteAll(getActivity(), true);
                    fillList();

                } catch (Exception e) {
                    e.printStackTrace();
                    Out.ex(e);
                    UserException ue = UEB.ex_unexpected(e, getActivity());
                    UEB.showUserException(getActivity(), global(), ue);
                }
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.global_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dia, int whichButton) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    private void email(int emailMode) {

        try {
            // hh is the 12-hour field with no AM/PM marker, so 14:30 is written as 02:30.
            String actualDate = new SimpleDateFormat("yyyy-MM-dd hh:mm").format(new Date());

            Uri uri = Uri.parse("mailto:");
            Intent emailClientIntent = new Intent(Intent.ACTION_SEND, uri);

            String subject = "DEX - " + getResources().getString(
                    R.string.menu_item_wordlist) + " - " + actualDate;
            emailClientIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            String wordListDestination = Pref.get(R.string.word_list_location_key);


            // emailMode is the index picked in emailAsk; any value other than 0 or 1 does nothing.
            switch (emailMode) {
                case 0: // body - mode
                    // false leaves the title placeholder empty, so the body email carries no title
                    // text.
                    String text = exportWordListToHtml(false);
                    emailClientIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
                    emailClientIntent.setType("text/html");
                    startActivity(Intent.createChooser(emailClientIntent, "Email:")); // send the intent
                    break;
                case 1: // attachment - mode

                    // The body text holds only the header, while the full list goes in the
                    // attached file, which is built with the title included.
                    text = exportWordListToHtmlHeader(false);
                    emailClientIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
                    File file = writeToFile(exportWordListToHtml(true));
                    Context context = getActivity();
                    // A content URI from the app's FileProvider authority lets other apps read the
                    // file without direct file access.
                    Uri contentUri = FileProvider.getUriForFile(getActivity(), context.getString(R.string.file_provider_authority), file);
                    emailClientIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    emailClientIntent.setType("message/rfc822");

                    Intent openInChooser = Intent.createChooser(emailClientIntent, "Email:");

                    // Every app that can handle the chooser intent is granted read and write
                    // access to the URI before the chooser opens.
                    List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(openInChooser, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfo) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getActivity().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    startActivity(openInChooser);
                    break;
            }
        } catch (Exception e) {

            Out.ex(e);
            UserException ue = UEB.ex_unexpected(e, getActivity());
            UEB.showUserException(getActivity(), global(), ue);
        }
    }


    private String exportWordListToHtmlHeader(boolean removeTitle) {
        String urlOfficialDexSite = getResources().getString(R.string.url_official_to_adrianvintu_com);
        String officialSiteLink = "<a href=\"" + urlOfficialDexSite + "\">" + urlOfficialDexSite + "</a>";
        // true formats the title resource with the site URL; false uses an empty title.
        String title = removeTitle ? MessageFormat.format(getResources().getString(R.string.word_list_meta_and_text_title), urlOfficialDexSite) : "";
        // MessageFormat fills the first placeholder with the title and the second with the link
        // markup.
        String htmlContent = MessageFormat.format(getResources().getString(R.string.word_list_meta_and_text), title, officialSiteLink);
        return htmlContent;
    }

    private String exportWordListToHtml(boolean removeTitle) {
        // refresh the output formatter from the preferences
        Formatter f = Common.readPreferencesIntoFormatter(getActivity(), Pref, true);
        Common.setFormatter(f);

        Cursor cursor;
        String sort_order_value = Pref.get(R.string.word_list_sort_key);
        // Same order rule as toggleSorting: null or "alphabetically" reads the alphabetical
        // cursor, and anything else reads by date.
        if (sort_order_value == null || sort_order_value.compareTo(word_list_sort_key_alphabetically) == 0) {
            cursor = dbWordList.getCursorSortAlphabetically();
        } else {
            cursor = dbWordList.getCursorSortByDate();
        }
        String line = "";
        try {
            while (cursor.moveToNext()) {
                String definition_db_text = cursor.getString(cursor.getColumnIndexOrThrow("definition_db_text"));
                String source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
                // Appends one formatted HTML fragment per row in cursor order; with no rows the
                // list part stays empty.
                line = line + Common.getFormatter(getActivity()).format(definition_db_text, null, source, Formatter.FORMAT_TO.HTML);
            }
        } finally {
            // In finally so the cursor closes even when a column lookup or the formatter throws.
            cursor.close();
        }

        String htmlContent = exportWordListToHtmlHeader(removeTitle);

        // Result is header, a line break, the definitions, then closing body and html tags.
        htmlContent = (htmlContent + "<br>" + line);

        htmlContent = htmlContent + "</body></html>";

        return htmlContent;
    }

    private File writeToFile(String txt) throws IOException {
        Context context = getActivity();
        // Name is fixed from a string resource, so each export overwrites the previous file in the
        // root folder.
        String filename = context.getString(R.string.menu_item_wordlist) + ".html";
        File destination;
        File root = FileUtil.getRootPath(context);
        destination = new File(root, filename);

        FileWriter writer = new FileWriter(destination);
        writer.write(txt);
        writer.close();
        Out.d(filename + " path = " + destination.getAbsolutePath());
        return destination;
    }


    private void emailAsk() {

        final AlertDialog.Builder dialog = ThemeUtil.createAlertDialogBuilder(getActivity());

        // Item 0 starts preselected; tapping any item closes the dialog and sends at once with
        // that item's index as the mode.
        dialog.setSingleChoiceItems(R.array.mail_format_bylanguage_compat, 0,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        email(i);
                    }
                });


        AlertDialog alert = dialog.create();
        alert.setTitle(R.string.menu_item_wordlist_email_as);
        alert.show();
    }


    /**
     * Reads the whole file, adding a separator after every line. With removeTitle, the first line
     * loses everything from "<title>" through "</title>" (8 characters), e.g.
     * "<html><title>T</title><body>" becomes "<html><body>".
     */
    String getFile(boolean removeTitle, String absolutePath) throws IOException {
        int line_number = 0;
        FileReader fa = null;
        BufferedReader br = null;

        // Initial capacity of 52 * 1024 characters only presizes the buffer; longer files still
        // grow it.
        StringBuilder sb = new StringBuilder(52 * 1024);

        fa = new FileReader(absolutePath);

        br = new BufferedReader(fa);

        String line = "";
        while ((line = br.readLine()) != null) {

            if (removeTitle && line_number == 0) {
                line_number++;
                int title_start_index = line.indexOf("<title>");
                int title_end_index = line.indexOf("</title>");
                int length = title_end_index + 8;
                try {
                    // When "<title>" is missing, substring(0, -1) throws; the exception is printed
                    // and the line is kept unchanged.
                    line = line.substring(0, title_start_index) + line.substring(length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            sb.append(line);
            sb.append(LINE_SEPARATOR);
        }

        fa.close();

        return sb.toString();
    }

}
