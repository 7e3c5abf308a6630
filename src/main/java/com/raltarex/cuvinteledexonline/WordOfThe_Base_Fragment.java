/*
 * Shows a list of downloaded word entries, backed by a local database, and grows it on demand from
 * a web service. A concrete subclass supplies the layout, the database, the download link and
 * whether entries are daily or monthly. On view creation the fragment wires the views, then
 * fillList opens the database, copies its rows into DefinitionHolder objects and hands them to a
 * WordOfThe_Adapter. When the list is empty, or the footer buttons ask for it, a
 * DownloadWordOfTheDay task fetches markup, parses each wotd element, stores the entries and
 * appends those not yet shown. listOfDefinitionsGlobal is the list shared by the adapter, the
 * merge step and the delete step.
 */
package com.raltarex.cuvinteledexonline;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.selnerix.FileUtil;
import com.selnerix.NetUtils;
import com.selnerix.Out;
import com.selnerix.UserException;
import com.raltarex.DefinitionHolder;
import com.raltarex.UEB;
import com.raltarex.abbreviations.AbbreviationsDialog;
import com.raltarex.app.FragmentBase;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.Formatter;
import com.raltarex.library.cuvinteledexonline.R;
import com.raltarex.renderdefinition.Position;
import com.raltarex.renderdefinition.SetViewValueForDefinition;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.theme.Themes;
import com.raltarex.wordtouch.WordTouched;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class WordOfThe_Base_Fragment extends FragmentBase implements ISetViewValueForWordOfThe_, IShowErrorMessage {


    private static final Pattern CHAR_DASH = Pattern.compile("['\\p{L}\\p{M}\\p{N}]+");
    private static final int MAX_IMAGE_WIDTH_HEIGHT = 200;
    private String userAgent;

    private ListView list;
    private View rootView;

    /**
     * Replaced, after the previous instance is closed, each time fillList runs, and closed again
     * in onDestroy.
     */
    protected DbWordOfThe_Base dbWordOfTheDay;
    private String jsoup;
    /**
     * Rebuilt on every cursor read by buildListOfDefinitionsFromCursor, and the same object is
     * then handed to the adapter.
     */
    protected List<DefinitionHolder> listODefinitionHolder;
    private WordOfThe_Adapter listAdapter;
    private TextView tvWordOfThe_MessageToUser;
    private ProgressBar pbWordOfTheDay;
    private ICommunicationWithFragments iCommunicationWithFragments;
    private Themes theme;
    private AbbreviationsDialog instanceAbbreviationsDialog;
    private WordOfThe_Base_ContextMenu instanceWordOfThe_Base_ContextMenu;
    private WordTouched instance_WordTouched;
    private SetViewValueForDefinition setViewValueForDefinition;
    private ImageView btnWordOfThe_More;
    private ImageView btnWordOfThe_Delete;
    /**
     * Set while a footer button's press animation runs, so repeated taps before onAnimationEnd are
     * ignored.
     */
    private boolean btnWordOfThe_MoreIsDisabled;
    private boolean btnWordOfThe_DeleteIsDisabled;
    /**
     * The list given to the current adapter; updateGuiForNewWords appends to it and askDeleteWot_
     * and deleteAllWords walk it.
     */
    private List<DefinitionHolder> listOfDefinitionsGlobal;


    abstract String getWot_StaticLink();

    /**
     * Base address for downloads; DownloadWordOfTheDay appends year, month and day query
     * parameters when it is given a date.
     */
    abstract String getWot_DatabaseLink();

    /**
     * Layout inflated by onCreateView; it must contain every view id that onViewCreated looks up.
     */
    abstract int getMainLayout();


    /**
     * Called after each adapter rebuild and after new entries are appended to the list.
     */
    abstract void showDialogIfPossible_WotMSparse();


    /**
     * Called by each fillList run to get a fresh database for the current activity.
     */
    abstract DbWordOfThe_Base getDbWordOfThe_Base(Context context);

    /**
     * Decides whether duplicate detection also compares the day, and whether the end-of-archive
     * check in the "more" button applies.
     */
    abstract boolean isWordOfTheDay();


    /**
     * Gates both the per-item DownloadImage tasks and the extra note in the download toast.
     */
    abstract boolean shouldDownloadImages();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getMainLayout(), container, false);
        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instanceWordOfThe_Base_ContextMenu = new WordOfThe_Base_ContextMenu(global());
        // With readAgain set to true the defaults in the preferences XML are applied again, but
        // values the user has already set are kept.
        PreferenceManager.setDefaultValues(this.getActivity(), R.xml.preferences, true);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof ICommunicationWithFragments) {
            iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
        }
        // The formatter is reloaded from preferences before the theme is read from it on the next
        // line, so the theme reflects current settings.
        Common.setFormatter(Common.readPreferencesIntoFormatter(getActivity(), Pref, true));
        theme = Common.getFormatter(this.getActivity()).getPreferences().getTheme();
        instanceAbbreviationsDialog = new AbbreviationsDialog(this.getActivity(), iCommunicationWithFragments);
        instance_WordTouched = new WordTouched(instanceAbbreviationsDialog);
        list = (ListView) findView(R.id.lvWordOfThe_);
        btnWordOfThe_More = (ImageView) findView(R.id.btnWordOfThe_More);
        btnWordOfThe_Delete = (ImageView) findView(R.id.btnWordOfThe_Delete);
        pbWordOfTheDay = (ProgressBar) findView(R.id.pbWordOfThe_);
        tvWordOfThe_MessageToUser = (TextView) findView(R.id.tvWordOfThe_MessageToUser);
        // Must run after the list and progress bar are found, because both are passed into the
        // renderer; configureFooter must precede fillList because an empty list may start a
        // download at once.
        initializeValueForDefinition();
        configureFooter();
        fillList();
        scheduleService();
    }

    private View findView(int resId) {
        return rootView.findViewById(resId);
    }

    private void initializeValueForDefinition() {
        // Row taps inside a rendered definition go to the context menu helper, which gets the live
        // adapter, not a copy of its items.
        setViewValueForDefinition = new SetViewValueForDefinition_WordOfThe_(this.getActivity(), iCommunicationWithFragments, list, new View.OnClickListener() {
            public void onClick(View v) {
                instanceWordOfThe_Base_ContextMenu.onSelection(iCommunicationWithFragments, listAdapter, v, isWordOfTheDay());
            }
        }, isWordOfTheDay(), shouldDownloadImages(), pbWordOfTheDay, this);
    }

    private void scheduleService() {
        // The alarm is scheduled only once per install: the flag stays true after the first run,
        // so later views skip it.
        if (Pref.getBoolean(R.string.pref_wot_services_started_once)) {
            return;
        }
        WordOfThe_AlarmScheduler.scheduleService(this.getActivity());
        Pref.setPreferenceBool(R.string.pref_wot_services_started_once, true);
    }


    void fillList() {
        // Rebuilds the whole list: reloads the formatter, swaps the database for a fresh one,
        // reads all rows, then sets list behaviour.
        initializeInstanceVariables();
        Common.setFormatter(Common.readPreferencesIntoFormatter(getActivity(), Pref, true));

        if (dbWordOfTheDay != null) {
            // Closing first keeps a previous database handle from staying open when fillList is
            // called again.
            dbWordOfTheDay.close();
        }
        dbWordOfTheDay = getDbWordOfThe_Base(this.getActivity());
        search();
        configureList();
    }


    private void search() {
        // Any failure to get a cursor is shown to the user as a UserException and leaves the
        // previous adapter untouched, so no download is attempted.
        Cursor cursor;
        try {
            cursor = this.dbWordOfTheDay.getCursor();
        } catch (UserException userException) {
            showUserException(userException);
            return;
        } catch (SQLException e) {
            UserException sql = UEB.ex_unexpected_sql(e, this.getActivity());
            showUserException(sql);
            return;
        } catch (Exception e) {
            UserException ue = UEB.ex_unexpected(e, this.getActivity());
            showUserException(ue);
            return;
        }
        initAdapter(cursor);
        // Closing here is done only after buildListOfDefinitionsFromCursor has read every row into
        // memory, so the adapter does not depend on the cursor.
        cursor.close();
    }


    private void TryToDownloadWordOfTheDay() {
        new DownloadWordOfTheDay().execute();
    }

    /**
     * Parse or database errors are caught here and reported with the download exception; the
     * method returns false in every path.
     */
    private boolean createEntriesFromJsoup(String html, Exception e) {
        try {

            ArrayList<DefinitionHolder> listOfNewItems = readFromJsoupIntoArrayListAndAddToDatabase(html, dbWordOfTheDay);

            updateGuiForNewWords(listOfNewItems, e);

        } catch (Exception ex) {
            ex.printStackTrace();
            showErrorMessage(R.string.unexpected_exception_retry, e);
        }
        return false;
    }

    /**
     * Turns the downloaded markup into entries, writes all of them to the database in one
     * insertUpdate call and returns them in document order.
     */
    public static ArrayList<DefinitionHolder> readFromJsoupIntoArrayListAndAddToDatabase(String html, DbWordOfThe_Base dbWordOfTheDay) {
        Elements xmlElements;
        Document doc;
        ArrayList<DefinitionHolder> listOfNewItems = new ArrayList<DefinitionHolder>();
        doc = Jsoup.parse(html);
        // Every wotd element becomes one entry; markup with no such element, such as the empty
        // string set on download failure, gives an empty list.
        xmlElements = doc.select("wotd");

        for (Element xmlInstance : xmlElements) {
            // Each child is read with first(), so an element missing any of these tags throws, and
            // a non-numeric year, month or day throws NumberFormatException;
            // createEntriesFromJsoup catches both.
            int year = Integer.parseInt(xmlInstance.select("year").first().text());
            int month = Integer.parseInt(xmlInstance.select("month").first().text());
            int day = Integer.parseInt(xmlInstance.select("day").first().text());
            String word = xmlInstance.select("word").first().text();
            // The stored source is the source2 text prefixed with an underscore, for example "abc"
            // is saved as "_abc".
            String source = "_" + xmlInstance.select("source2").first().text();
            String definition = xmlInstance.select("definition").first().text();
            String description = xmlInstance.select("description").first().text();
            String image_src_dexonline = xmlInstance.select("imagesrcdexonline").first().text();
            String image_name = Formatter.cleanWordForSearch(xmlInstance.select("imagename").first().text(), true);
            String image_copy_link = xmlInstance.select("imgCopyLink").first().text();
            String image_copy_name = xmlInstance.select("imgCopyName").first().text();
            long curentTime = System.currentTimeMillis();
            // The id is -1 for new entries, and each entry is stamped with the current time in
            // milliseconds.
            DefinitionHolder wot = new DefinitionHolder(curentTime, word, definition, description, -1L, source, year, month, day,
                    image_src_dexonline, image_name, image_copy_link, image_copy_name);
            listOfNewItems.add(wot);

        }
        dbWordOfTheDay.insertUpdate(listOfNewItems);

        return listOfNewItems;
    }


    /**
     * Merges freshly downloaded entries into the screen, or reports an error when none were
     * parsed.
     */
    private void updateGuiForNewWords(ArrayList<DefinitionHolder> listOfNewItems, Exception e) {
        int wordsThatWereAlreadyInGui = 0;
        // Images are requested for every parsed entry before duplicates are dropped below, so
        // entries already shown also get an image task.
        DownloadImageBatch(listOfNewItems);
        if (listOfNewItems != null && listOfNewItems.size() > 0) {
            clearErrorMessage();

            // With nothing shown yet the list is simply reread from the database, which now holds
            // the new rows.
            if (listAdapter == null || listAdapter.getCount() == 0) {

                search();
                wordsThatWereAlreadyInGui = listOfDefinitionsGlobal == null ? 0 : listOfDefinitionsGlobal.size();

            } else {

                // drop downloaded items that are already shown
                Iterator<DefinitionHolder> gIterator = listOfDefinitionsGlobal.iterator();
                // For each shown entry the new items are scanned from the end so removals do not
                // skip an index. Example for daily entries: shown 2020-5-3, new 2020-5-3 and
                // 2020-5-4, only 2020-5-3 is removed; for monthly entries year and month alone
                // match.
                while (gIterator.hasNext()) {

                    DefinitionHolder global = gIterator.next();

                    for (int i = listOfNewItems.size() - 1; i >= 0; i--) {
                        DefinitionHolder item = listOfNewItems.get(i);
                        if (global.year == item.year && global.month == item.month) {
                            if ((isWordOfTheDay() && global.day == item.day) || (!isWordOfTheDay())) {
                                listOfNewItems.remove(i);
                            }

                        }
                    }

                }
                wordsThatWereAlreadyInGui = listOfNewItems.size();

                // Appending to the list the adapter was built with, then notifying, shows the new
                // items without rebuilding the adapter.
                listOfDefinitionsGlobal.addAll(listOfNewItems);
                listAdapter.notifyDataSetChanged();

                showDialogIfPossible_WotMSparse();

            }
            list.setEnabled(true);


            // The count is the number left after duplicates were removed, or the number parsed
            // when the list had been empty.
            String message = listOfNewItems.size() + " " + getString(R.string.wot_items_downloaded);
            if (shouldDownloadImages() && wordsThatWereAlreadyInGui > 0)
                message += " " + getString(R.string.wot_imaged_to_be_downloaded_soon);


            Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
            toast.show();
        } else {
            showErrorMessage(R.string.unexpected_exception_retry, e);
        }

    }

    /**
     * Starts one DownloadImage task per entry, each given this fragment for progress and error
     * reporting.
     */
    private void DownloadImageBatch(ArrayList<DefinitionHolder> listOfNewItems) {
        if (!shouldDownloadImages()) return;
        Iterator<DefinitionHolder> iterator = listOfNewItems.iterator();
        while (iterator.hasNext()) {
            DefinitionHolder item = iterator.next();
            new DownloadImage(this.getActivity(), pbWordOfTheDay, this, item).execute();
        }

    }

    // converts HTML entities and tags into the database text markup
    private String HtmlToDbText(String definition_db_text) {
        // Order matters: "&lt;" is turned into "<" before the tag patterns run, so an escaped
        // "&lt;b>" also ends up as "@". "$" is escaped in the replacement because a bare "$"
        // refers to a regex group.
        return definition_db_text.replaceAll("(&#x2013;)", "-")
                .replaceAll("(&#x2666;?)", "**")
                .replaceAll("(&#x25ca;?)", "*")
                .replaceAll("(&lt;)", "<")
                .replaceAll("(<b>)", "@")
                .replaceAll("(<\\/b>)", "@")
                .replaceAll("(<i>)", "\\$")
                .replaceAll("(<\\/i>)", "\\$")
                .replaceAll("(<sup>)", "^")
                .replaceAll("(<\\/sup>)", "")
                .replaceAll("(<abbr ([^>])*>)", "")
                .replaceAll("(<\\/abbr>)", "");
    }


    /**
     * Hides the message view; the list itself is left as it is.
     */
    private void clearErrorMessage() {
        tvWordOfThe_MessageToUser.setVisibility(View.GONE);
    }

    public void showErrorMessage(int userMessage, Exception e) {
        showErrorMessage(getActivity().getString(userMessage), e);
    }

    /**
     * Posts to the UI thread so callers that are not on it can use this, and applies the user's
     * font size and typeface to the message.
     */
    public void showErrorMessage(final String userMessage, Exception e) {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                tvWordOfThe_MessageToUser.setText(userMessage);
                tvWordOfThe_MessageToUser.setTextSize(Common.getFormatter(getActivity()).getPreferences().getFontSize());
                tvWordOfThe_MessageToUser.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
                tvWordOfThe_MessageToUser.setVisibility(View.VISIBLE);

            }
        });
    }


    /**
     * Replaces the adapter with the rows just read and allows a download when they are empty.
     */
    private void initAdapter(Cursor cursor) {

        List<DefinitionHolder> listOfDefinitions = buildListOfDefinitionsFromCursor(cursor);


        reinitializeListAdapter(listOfDefinitions, true);


    }

    private List<DefinitionHolder> buildListOfDefinitionsFromCursor(Cursor cursor) {
        listODefinitionHolder = new ArrayList<DefinitionHolder>();
        // A null cursor yields an empty list, which the adapter step then treats as a reason to
        // download.
        if (cursor == null) return listODefinitionHolder;
        // Columns are looked up by name with getColumnIndexOrThrow, so a missing column throws
        // IllegalArgumentException rather than reading a wrong index.
        while (cursor.moveToNext()) {
            DefinitionHolder row = new DefinitionHolder();
            row.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            row.definition = cursor.getString(cursor.getColumnIndexOrThrow("definition_db_text"));
            row.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            row.source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
            row.word = cursor.getString(cursor.getColumnIndexOrThrow("word_with_dia"));
            row.image_src_dexonline = cursor.getString(cursor.getColumnIndexOrThrow("image_src_dexonline"));
            row.image_name = cursor.getString(cursor.getColumnIndexOrThrow("image_name"));
            row.image_copy_link = cursor.getString(cursor.getColumnIndexOrThrow("image_copy_link"));
            row.image_copy_name = cursor.getString(cursor.getColumnIndexOrThrow("image_copy_name"));
            int year = cursor.getInt(cursor.getColumnIndexOrThrow("year"));
            int month = cursor.getInt(cursor.getColumnIndexOrThrow("month"));
            int day = cursor.getInt(cursor.getColumnIndexOrThrow("day"));
            row.year = year;
            row.month = month;
            row.day = day;
            listODefinitionHolder.add(row);
        }

        removeDuplicates(listODefinitionHolder);

        return listODefinitionHolder;
    }


    // drops consecutive entries with the same word and description
    private void removeDuplicates(List<DefinitionHolder> listODefinitionHolder) {
        // Walks from the end comparing each entry with the one before it; removing the later one
        // keeps indices below it valid. Example: [A, A, B] checks B against A, then A against A
        // and removes index 1, giving [A, B]. Word and description must be non-null, since equals
        // is called on them.
        for (int i = listODefinitionHolder.size() - 1; i > 0; i--) {
            DefinitionHolder prev = listODefinitionHolder.get(i);
            DefinitionHolder next = listODefinitionHolder.get(i - 1);
            boolean wordEquals = prev.word.equals(next.word);
            boolean descriptionEquals = prev.description.equals(next.description);
            if (wordEquals && descriptionEquals) {
                listODefinitionHolder.remove(i);
            }
        }
    }

    /**
     * The second argument lets deleteAllWords show an empty list without starting a download right
     * away.
     */
    private void reinitializeListAdapter(List<DefinitionHolder> listOfDefinitions, boolean shouldDownloadFromWebIfEmptyList) {
        // Keeps the list that is passed to the adapter so later merges and deletions work on it.
        listOfDefinitionsGlobal = listOfDefinitions;
        listAdapter = new WordOfThe_Adapter(this.getActivity(), R.layout.layout_list_word_of_the_common, listOfDefinitions, WordOfThe_Base_Fragment.this);
        list.setAdapter(listAdapter);
        if (shouldDownloadFromWebIfEmptyList)
            if (listOfDefinitions == null || listOfDefinitions.size() == 0)
                showNoInternetMessageIfNeededOrStartDownload();
        showDialogIfPossible_WotMSparse();
    }

    /**
     * Offline, only the message is shown; online, a download starts if the adapter is still empty.
     */
    private void showNoInternetMessageIfNeededOrStartDownload() {

        if (!NetUtils.isConnected(this.getActivity())) {
            showErrorMessage(R.string.wot_no_internet, null);
        } else {
            clearErrorMessage();
            if (listAdapter.getCount() == 0)
                TryToDownloadWordOfTheDay();
        }
    }

    private void setTextViewAppearance(TextView tv) {
        tv.setTextSize(Common.getFormatter(getActivity()).getPreferences().getFontSize());
        tv.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
    }


    /**
     * Converts density-independent pixels to pixels, rounding to nearest: at density 1.5, 3 dp
     * gives 3 * 1.5 + 0.5 = 5.0, so 5 px.
     */
    private int dp2px(int dp) {
        float scale = this.getActivity().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }


    /**
     * Single choice mode and focus settings let a row be selected, and the list is registered so
     * rows open a context menu.
     */
    private void configureList() {

        list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        list.setClickable(true);
        list.setFocusable(true);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setFocusableInTouchMode(true);
        registerForContextMenu(list);
        list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoT) {
                try {
                    // The position comes from the adapter context menu info; any failure is logged
                    // and shown as an unexpected error.
                    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoT;
                    DefinitionHolder selectedItem = listAdapter.getItem(menuInfo.position);

                } catch (Exception e) {
                    Out.ex(e);
                    UserException ue = UEB.ex_unexpected(e, WordOfThe_Base_Fragment.this.getActivity());
                    UEB.showUserException(WordOfThe_Base_Fragment.this.getActivity(), global(), ue);
                }

            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                try {
                    // A plain tap opens the same context menu as a long press on the tapped row.
                    getActivity().openContextMenu(v);
                } catch (Exception e) {
                    e.printStackTrace();
                    Out.ex(e);
                }
            }
        });
    }


    public void customLoadMoreDataFromApi(int offset) {
        Toast.makeText(getActivity(), String.valueOf(offset), Toast.LENGTH_SHORT).show();
    }


    /**
     * Called by the adapter for each row; the position is wrapped in a Position and rendering is
     * delegated to the shared definition renderer.
     */
    public void setViewValueForWordOfThe_(int position, View row, DefinitionHolder item) {
        Position p = new Position();
        p.position = position;
        setViewValueForDefinition.setViewValueForDefinition(p, row, item);
    }


    /**
     * Looks up an image file by name in the app files folder and decodes it; a missing or
     * zero-length file returns null.
     */
    public static Bitmap getImageFromLocalIfPossible(Context context, String image_name) {
        String imagePath = CuvinteCommon.getFilesFolder(context) + "/" + image_name;
        File file = new File(imagePath);
        if (file.exists() && file.length() > 0)
            return BitmapFactory.decodeFile(imagePath);
        else
            return null;
    }

    protected void showUserException(UserException ue) {
        UEB.showUserException(getActivity(), global(), ue);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Releases the database opened by the last fillList run.
        if (dbWordOfTheDay != null)
            dbWordOfTheDay.close();
        Out.d("in onDestroy()");
        super.onDestroy();
    }


    /**
     * Without a DateDTO the default link is fetched. With one, year, month and day are appended as
     * query parameters. The response is kept in the task's field html and any failure in exception, and
     * both are handed to onPostExecute on the UI thread.
     */
    private class DownloadWordOfTheDay extends AsyncTask<DateDTO, Void, Void> {
        /**
         * Set in the background when the request fails; it is passed to the error message when no
         * entries come out of the markup.
         */
        Exception exception;
        String html;

        @Override
        protected Void doInBackground(DateDTO... params) {
            try {
                String address = getWot_DatabaseLink();
                // An execute call without arguments gives an empty params array, so date is null
                // and the plain link is used.
                DateDTO date = params != null && params.length > 0 ? params[0] : null;
                if (date != null) {
                    address += "?year=" + date.year + "&month=" + date.month + "&day=" + date.day;
                }
                // The request uses the cached user agent and a 10000 ms timeout; on any exception
                // html becomes the empty string so parsing yields nothing.
                html = Jsoup.connect(address).userAgent(CuvinteCommon.getUserAgentCached(getActivity())).timeout(10000).get().toString();
            } catch (Exception e) {
                e.printStackTrace();
                Out.ex(e);
                exception = e;
                html = "";
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // When offline the task is cancelled before it starts work; AsyncTask then calls
            // onCancelled instead of onPostExecute, so no parse runs.
            if (!NetUtils.isConnected(WordOfThe_Base_Fragment.this.getActivity())) {
                showErrorMessage(R.string.wot_no_internet, null);
                cancel(true);
            } else {
                pbWordOfTheDay.post(new Runnable() {
                    @Override
                    public void run() {
                        pbWordOfTheDay.setVisibility(View.VISIBLE);
                    }
                });
            }
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The progress bar is hidden before parsing, even when the parse later fails.
                pbWordOfTheDay.post(new Runnable() {
                    @Override
                    public void run() {
                        pbWordOfTheDay.setVisibility(View.GONE);
                    }
                });

                createEntriesFromJsoup(html, exception);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }


    }

    /**
     * Carries the date of the oldest shown entry to the download request.
     */
    class DateDTO {
        int year;
        int month;
        int day;

        DateDTO(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }

    /**
     * Tints both footer buttons with the theme accent colour and attaches handlers that act only
     * after the press animation ends.
     */
    private void configureFooter() {
        btnWordOfThe_More.setColorFilter(Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor());
        btnWordOfThe_Delete.setColorFilter(Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor());

        btnWordOfThe_More.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (btnWordOfThe_MoreIsDisabled)
                    return;
                btnWordOfThe_MoreIsDisabled = true;
                final Animation animScaleDownAndUp = AnimationUtils.loadAnimation(
                        WordOfThe_Base_Fragment.this.getActivity(), R.anim.scale_down_and_up_small);
                animScaleDownAndUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // With nothing shown, the plain link is fetched; otherwise the last
                        // adapter item's date is sent so the server can return entries from that
                        // point.
                        if (listAdapter == null || listAdapter.getCount() == 0) {
                            TryToDownloadWordOfTheDay();
                        } else {
                            DefinitionHolder item = listAdapter.getItem(listAdapter.getCount() - 1);
                            // no words of the month exist before this date
                            if (!isWordOfTheDay() && item.year == 2012 && item.month == 4) {
                                Toast.makeText(getActivity(), R.string.wotm_no_more_words, Toast.LENGTH_LONG).show();
                            } else {
                                DateDTO latestDate = new DateDTO(item.year, item.month, item.day);
                                new DownloadWordOfTheDay().execute(latestDate);
                            }
                        }

                        // Re-enabled only after the animation ends, so taps during it are ignored.
                        btnWordOfThe_MoreIsDisabled = false;
                    }
                });
                v.startAnimation(animScaleDownAndUp);

            }
        });

        btnWordOfThe_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (btnWordOfThe_DeleteIsDisabled)
                    return;
                btnWordOfThe_DeleteIsDisabled = true;
                final Animation animScaleDownAndUp = AnimationUtils.loadAnimation(
                        WordOfThe_Base_Fragment.this.getActivity(), R.anim.scale_down_and_up_small);
                animScaleDownAndUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // With an empty list the button downloads instead of asking to delete. A
                        // null adapter downloads as well.
                        if (listAdapter == null || listAdapter.getCount() == 0) {
                            TryToDownloadWordOfTheDay();
                        } else {
                            askDeleteWot_();
                        }
                        btnWordOfThe_DeleteIsDisabled = false;
                    }
                });
                v.startAnimation(animScaleDownAndUp);

            }
        });
    }

    /**
     * Totals the size of each entry's image file before asking; File.length returns 0 for a
     * missing file, so entries without images add nothing.
     */
    private void askDeleteWot_() {

        Iterator<DefinitionHolder> iterator = listOfDefinitionsGlobal.iterator();
        int size = 0;
        String imagesFolder = CuvinteCommon.getFilesFolder(this.getActivity());
        while (iterator.hasNext()) {
            DefinitionHolder wot = iterator.next();
            String imagePath = imagesFolder + "/" + wot.image_name;
            File image = new File(imagePath);
            size += image.length();

        }
        FileUtil.FileSizePretty sizePretty = FileUtil.formatFileSizePretty(size);

        // The message pattern gets two arguments, the entry count and the formatted total image
        // size.
        String message = MessageFormat.format(getResources().getString(R.string.wot_delete_items), listOfDefinitionsGlobal.size(), sizePretty);

        AlertDialog.Builder myDeleteAlert = ThemeUtil.createAlertDialogBuilder(getActivity());
        myDeleteAlert.setTitle(R.string.wot_delete);
        myDeleteAlert.setMessage(message);
        myDeleteAlert.setIconAttribute(android.R.attr.alertDialogIcon);
        myDeleteAlert.setPositiveButton(R.string.wot_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteAllWords();
            }
        });
        myDeleteAlert.setNegativeButton(R.string.wot_delete_not, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog delete = myDeleteAlert.create();
        // The dialog can be dismissed by back or by touching outside, which does the same as the
        // negative button: nothing.
        delete.setCancelable(true);
        delete.setCanceledOnTouchOutside(true);
        delete.show();
    }


    /**
     * Deletes each entry's image file, then every database row, then shows an empty list without
     * triggering an automatic download.
     */
    private void deleteAllWords() {
        String imagesFolder = CuvinteCommon.getFilesFolder(this.getActivity());
        Iterator<DefinitionHolder> iterator = listOfDefinitionsGlobal.iterator();
        while (iterator.hasNext()) {
            DefinitionHolder wot = iterator.next();
            String imagePath = imagesFolder + "/" + wot.image_name;
            File image = new File(imagePath);
            // The result of delete is not checked, so a missing file is passed over and deletion
            // continues.
            image.delete();
        }

        dbWordOfTheDay.deleteAll();
        List<DefinitionHolder> empty = new ArrayList<DefinitionHolder>();
        reinitializeListAdapter(empty, false);
    }

}
