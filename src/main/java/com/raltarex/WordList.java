/*
 * Shows one saved word-list HTML file, whose path comes from the "filePath" intent extra. It
 * offers two options menu actions on that file, email and delete. onCreate copies font and colour
 * settings from Formatter's static fields. It then shows the file in a WebView through a local
 * content URI, or a styled "no words" message when the file does not exist. The menu appears only
 * while the file exists, so deleting it swaps the screen to the empty message and hides the menu
 * on its next preparation.
 */
package com.raltarex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.selnerix.ActivityBase;
import com.selnerix.Out;
import com.selnerix.UserException;
import com.raltarex.app.Formatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class WordList extends ActivityBase {

    /**
     * Set once in onCreate from the intent extra. The menu, delete, email and getFile all read the
     * same file through it.
     */
    private String path;
    private WebView webView;
    private boolean shouldShowInvertedColors;
    private Typeface pref_font_family;
    private int pref_font_family_size;

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.MENU_ITEM_WORDLIST_EMAIL:
                emailAsk();
                break;
            case R.id.MENU_ITEM_WORDLIST_DELETE:
                delete();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing on every preparation lets the menu vanish once delete has removed the file.
        menu.clear();
        if (new File(path).exists()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.wordlist_menu, menu);
        }
        return true;
    }

    private void delete() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(Res.get(R.string.menu_item_wordlist_delete_ask_text));
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setTitle(Res.get(R.string.menu_item_wordlist_delete_ask_title));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, Res.get(R.string.global_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    new File(path).delete();
                    // The empty-list view replaces the WebView straight away, so the deleted file
                    // is no longer on screen.
                    setContentView(getViewForEmtyWordList());
                } catch (Exception e) {
                    e.printStackTrace();
                    Out.ex(e);
                    UserException uex = UEB.ex_unexpected(e, WordList.this);
                    UEB.showUserException(uex, WordList.this);
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Res.get(R.string.global_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void email(boolean asAttachment) {
        try {
            // "HH" is a 24-hour clock, so 14:05 and 02:05 appear as "14:05" and "02:05" in the
            // subject.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String date = sdf.format(new Date());
            Uri emailUri = Uri.parse("mailto:");
            Intent intent = new Intent(Intent.ACTION_SEND, emailUri);
            String subject = "DEX - " + Res.get(R.string.menu_item_wordlist) + " - " + date;
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (asAttachment) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                intent.setType("message/rfc822");
            } else {
                // In inline mode the body is the file as text with its first-line title removed,
                // turned into styled text for the mail app.
                String s = getFile(true);
                Spanned spanned = Html.fromHtml(s);
                intent.putExtra(Intent.EXTRA_TEXT, spanned);
                intent.setType("text/html");
            }
            startActivity(Intent.createChooser(intent, "Email:"));
        } catch (Exception e) {
            Out.ex(e);
            UserException uex = UEB.ex_unexpected(e, this);
            UEB.showUserException(uex, this);
        }
    }

    private void emailAsk() {
        AlertDialog.Builder aa = new AlertDialog.Builder(this);
        // Item 0 is preselected. Picking index 1 sends an attachment, and any other index sends
        // the body inline.
        aa.setSingleChoiceItems(R.array.mail_format_bylanguage, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                email(which == 1);
            }
        });
        AlertDialog dialog = aa.create();
        dialog.setTitle(R.string.menu_item_wordlist_email_as);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.show();
    }

    private View getViewForEmtyWordList() {

        int layoutId = R.layout.empty_scrollable;
        View empty_scrollable = getLayoutInflater().inflate(layoutId, null);
        TextView tv = (TextView) empty_scrollable.findViewById(R.id.tvMessage);
        String text = Res.get(R.string.wordlist_no_words_added);
        // The path fills placeholder {0} of the message resource, so the user sees where the list
        // is expected.
        text = MessageFormat.format(text, path);
        tv.setText(text);
        tv.setTextSize(pref_font_family_size);
        tv.setTypeface(pref_font_family);
        // Inverted mode gives black text on a white background. Otherwise the text is white and
        // the layout's own background is kept.
        if (shouldShowInvertedColors) {
            tv.setTextColor(Color.BLACK);
        } else {
            tv.setTextColor(Color.WHITE);
        }
        if (shouldShowInvertedColors) {
            tv.setBackgroundColor(Color.WHITE);
        }
        return empty_scrollable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.menu_item_wordlist);
        shouldShowInvertedColors = Formatter.shouldShowInvertedColors;
        pref_font_family = Formatter.pref_font_family;
        pref_font_family_size = Formatter.pref_font_family_size;
        Bundle extras = getIntent().getExtras();
        // The extras bundle and this key must be present, or new File(path) below fails with a
        // null pointer.
        path = extras.getString("filePath");
        Out.d("wv-path=" + path);
        if (new File(path).exists()) {
            webView = new WebView(this);
            // The file is loaded through the app's local-file content URI with the absolute path
            // appended, not as a direct file URL.
            webView.loadUrl("content://com.raltarex.localfile" + path);
            setContentView(webView);
        } else {
            setContentView(getViewForEmtyWordList());
        }
    }

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Reads the whole file line by line and puts the platform line separator after every line, the
     * last one included.
     */
    String getFile(boolean removeHeader) throws IOException {
        FileReader fileReader = new FileReader(path);  // Define en fichero del cual leerá
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        String line;
        StringBuilder sb = new StringBuilder(0xCC00);
        int lineIndex = 0;
        while ((line = bufferedReader.readLine()) != null) {
            // Only the first line is changed. For "<html><title>X</title><body>", it becomes
            // "<html><body>".
            if (removeHeader && lineIndex == 0) {
                lineIndex++;
                int f;
                f = line.indexOf("<title>");
                int t = line.indexOf("</title>");
                try {
                    // When "<title>" is absent, substring(0, -1) throws; the exception is printed
                    // and the line is kept whole.
                    line = line.substring(0, f) + line.substring(t + "</title>".length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sb.append(line);
            sb.append(LINE_SEPARATOR);
        }
        fileReader.close();
        return sb.toString();
    }
}
