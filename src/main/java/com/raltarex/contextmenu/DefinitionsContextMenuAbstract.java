/*
 * Base context menu for dictionary definitions, offering copy, speech, plain and HTML share, share
 * as image, and saving to a word list. onSelection records the fragment bridge and the view that
 * was clicked. A subclass supplies the current definition through getDefinitionHolderFromAdapter.
 * handleMenuItem dismisses the dialog, reads the MenuItemHolder tag of the clicked row and
 * dispatches on its id. Each action checks whether the definition is a synthesis: synthesis HTML
 * goes through the Synthesis helpers, and other definitions go through the shared formatter. It
 * returns true for ids it handles and false otherwise, so a subclass can handle extra ids.
 */
package com.raltarex.contextmenu;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewParent;
import android.widget.Toast;

import com.selnerix.Debug;
import com.selnerix.Out;
import com.selnerix.UserException;
import com.selnerix.list.ISetViewValueForHolder;
import com.raltarex.DefinitionHolder;
import com.raltarex.UEB;
import com.raltarex.ViewShareAsBitmap;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.database.DbWordList;
import com.raltarex.definitions_download.SearchType;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.Formatter;
import com.raltarex.formatter.Synthesis;
import com.raltarex.library.R;
import com.raltarex.userstats.UserStats;
import com.torrazo.Global;
import com.torrazo.tracking.TrackingKey;

import java.text.MessageFormat;
import java.util.Map;

public abstract class DefinitionsContextMenuAbstract extends ContextMenuAbstract implements View.OnClickListener, ISetViewValueForHolder<MenuItemHolder> {

// ************ Variables

    protected static final int MENU_ITEM_COPY = 3;
    /**
     * Action ids stored in each MenuItemHolder and matched in handleMenuItem; they must stay
     * distinct, and the order in which a subclass lists them, not their values, sets the on-screen
     * order.
     */
    protected static final int MENU_ITEM_TEXT_TO_SPEECH = 4;
    protected static final int MENU_ITEM_SHARE_HTML = 5;
    protected static final int MENU_ITEM_SHARE_PLAIN = 6;
    protected static final int MENU_ITEM_SHARE_AS_BITMAP = 7;
    protected static final int MENU_ITEM_LOOKUP_WORD = 1;
    protected static final int MENU_ITEM_ADD_TO_WORD_LIST = 2;
    protected static final int MENU_ITEM_DELETE_ITEM = 8;
    /**
     * The row view that opened the menu, set by onSelection; the share-as-image action walks up
     * from it to find the layout to capture.
     */
    protected View callerView;
    /**
     * Fragment bridge set by onSelection; speech and word-list actions call it without a null
     * check, so it must be set before those run, while the share actions skip tracking when it is
     * null.
     */
    protected ICommunicationWithFragments iCommunicationWithFragments;
    protected final Global global;

    // ************ Construct
    public DefinitionsContextMenuAbstract(final Global global) {
        this.global = global;
    }

    // ************ Methods
    public void onSelection(final ICommunicationWithFragments iCommunicationWithFragments, final View callerView) {
        // Both fields must be stored before any menu item is handled, since handleMenuItem reads
        // them later from a separate click callback.
        this.iCommunicationWithFragments = iCommunicationWithFragments;
        this.callerView = callerView;
    }

    // ************ Methods

    protected void showUserException(final Context context, final Global global, final UserException ex) {
        UEB.showUserException(context, global, ex);
    }

    /**
     * Converts the definition to plain text before speaking: synthesis entries are HTML, so their
     * sources are removed and the markup parsed away; other entries go through the formatter in
     * its simple-text mode.
     */
    protected void textToSpeech(final Context context, final DefinitionHolder holder) {
        String definitionToRead;
        if (Synthesis.isSynthesis(context, holder)) {
            Spanned synthesis = Html.fromHtml(Synthesis.removeSources(holder.definition));
            definitionToRead = synthesis.toString();
        } else {
            CharSequence defText = Common.getFormatter(context).format(holder.definition, holder.description, holder.source, Formatter.FORMAT_TO.NO_FORMAT_SIMPLE_TEXT);
            definitionToRead = defText.toString();
        }
        Debug.d("textToSpeech definitionToRead: " + definitionToRead );
        textToSpeech(context, definitionToRead);

    }


    /**
     * Passes the text to the fragment bridge, which performs the speech; onSelection must have run
     * first.
     */
    protected void textToSpeech(final Context context,  final String definitionToRead) {
        iCommunicationWithFragments.textToSpeech(definitionToRead);
    }

    /**
     * Builds a share subject from the first line: trims, cuts at the first newline, prefixes a
     * fixed label and drops one trailing comma. For example, "  casa,\nrest" becomes "casa,", then
     * the label plus "casa". A null argument throws on trim.
     */
    protected String getSubjectFromDefinition(String definition) {
        definition = definition.trim();
        final int index = definition.indexOf("\n");
        String modifiedDefinition ;
        // After the trim the text cannot start with a newline, so index is either positive or -1,
        // meaning a single line that is used whole.
        if (index > 0) {
            modifiedDefinition = definition.substring(0, index);
        } else {
            modifiedDefinition = definition;
        }
        modifiedDefinition = "DEX - " + modifiedDefinition.trim();
        if (modifiedDefinition.endsWith(",")) {
            modifiedDefinition = modifiedDefinition.substring(0, modifiedDefinition.length() - 1);
        }
        return modifiedDefinition;
    }
    @SuppressWarnings( "unused" )
    protected String getSubjectFromDefinition_Old(final Spannable definitionHeader) {
        String modifiedDefinition;
        Object[] objs = definitionHeader.getSpans(0, definitionHeader.length(), StyleSpan.class);
        if (objs != null) {
            for (Object obj : objs) {
                int start = definitionHeader.getSpanStart(obj);
                final Object spanObj = obj;
                if (start == 0) {
                    CharSequence charSequence = definitionHeader.subSequence(start, definitionHeader.getSpanEnd(spanObj));
                    modifiedDefinition = charSequence.toString().trim();
                    modifiedDefinition = "DEX - " + modifiedDefinition;
                    if (modifiedDefinition.endsWith(",")) {
                        modifiedDefinition = modifiedDefinition.substring(0, modifiedDefinition.length() - 1);
                    }
                    return modifiedDefinition;

                }
            }
        }
        return "DEX - ";
    }


    /**
     * Layout id that marks the region captured by share-as-image; subclasses with a different row
     * layout override it.
     */
    protected int getParentLayoutId() {
        return R.id.llListItemDefinitionParent;
    }


// ############# Abstracts
    protected abstract DefinitionHolder getDefinitionHolderFromAdapter();

    @Override
    protected boolean handleMenuItem(View view) {
        // The dialog is closed before dispatching, so it is dismissed even for ids this method
        // does not handle or actions that fail.
        dialog.dismiss();
        final Context context = view.getContext();
        // Each menu row's tag is expected to be its MenuItemHolder; another tag type would throw
        // ClassCastException here, before any try block.
        final MenuItemHolder data = (MenuItemHolder) view.getTag();
        final DefinitionHolder definitionHolder = getDefinitionHolderFromAdapter();

        switch (data.id) {
            case MENU_ITEM_COPY: {
                try {


                    // Without a clipboard service the action ends quietly, with no copy and no
                    // tracking event.
                    final ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboardManager == null) return true;


                    // Synthesis entries are copied as HTML with the email postfix appended,
                    // keeping both parsed text and raw markup; other entries are copied as plain
                    // formatted text, and an empty result copies nothing.
                    if (Synthesis.isSynthesis(context, definitionHolder)) {
                        final String definitionWithEmailStyle = Synthesis.addEmailDefinitionPostfix(context, definitionHolder.definition);
                        final Spanned spanned = Html.fromHtml(definitionWithEmailStyle);
                        final ClipData clipData = ClipData.newHtmlText(definitionHolder.word, spanned, definitionWithEmailStyle);
                        clipboardManager.setPrimaryClip(clipData);

                    } else {


                        final CharSequence definitionSpannedText = Common.getFormatter(context).format(definitionHolder.definition, definitionHolder.description, definitionHolder.source, Formatter.FORMAT_TO.NO_FORMAT_SIMPLE_TEXT);

                        if (definitionSpannedText != null && definitionSpannedText.length() > 0) {
                            final ClipData clipData = ClipData.newPlainText(definitionHolder.word, definitionSpannedText);
                            clipboardManager.setPrimaryClip(clipData);
                        }
                    }
                    // The copy event is recorded even when the formatted text was empty and
                    // nothing was placed on the clipboard.
                    global.trackingService.capture(TrackingKey.definitionCopy, Map.of("word", definitionHolder.word), null);
                } catch (UserException ex) {
                    showUserException(context, global, ex);
                } catch (Exception ex) {
                    Out.ex(ex);
                    final UserException userException = UEB.ex_unexpected(ex, context);
                    showUserException(context, global, userException);
                }
                return true;
            }
   
            case MENU_ITEM_TEXT_TO_SPEECH: {
                textToSpeech(context, definitionHolder);

                return true;
            }
            case MENU_ITEM_SHARE_PLAIN: {
                try {

                    String plainDefinitionText;
                    final String definitionHeaderString;
                    // For synthesis entries subject and body both come from the email-styled text;
                    // otherwise the subject comes from the formatter's definition header and the
                    // body from its EMAIL format, flattened to a String.
                    if (Synthesis.isSynthesis(context, definitionHolder)) {
                        final String definitionWithEmailStyle = Synthesis.addEmailDefinitionPostfix(context, definitionHolder.definition);
                        plainDefinitionText = Html.fromHtml(definitionWithEmailStyle).toString();
                        definitionHeaderString = getSubjectFromDefinition(Synthesis.getDefinitionHeader(definitionWithEmailStyle, definitionHolder.word));
                    } else {
                        final SpannableStringBuilder definitionHeader = Common.getFormatter(context).getDefinitionHeader(definitionHolder);
                        definitionHeaderString = getSubjectFromDefinition(definitionHeader.toString());
                        final CharSequence shareText = Common.getFormatter(context).format(definitionHolder.definition, definitionHolder.description, definitionHolder.source, Formatter.FORMAT_TO.EMAIL);
                        plainDefinitionText = shareText.toString();
                    }
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, definitionHeaderString);
                    intent.putExtra(Intent.EXTRA_TEXT, plainDefinitionText);
                    intent.setType("text/plain");
                    // The score increase and tracking below run right after the chooser is
                    // started, not after the user picks a target.
                    context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.global_accessibility_share)));
                    if (iCommunicationWithFragments != null) iCommunicationWithFragments.trackEventDefinitionShare();
                    UserStats.increaseScoreShareDefinition(context, global);
                } catch (UserException ex) {
                    showUserException(context, global, ex);
                } catch (Exception ex) {
                    Out.ex(ex);
                    final UserException userException = UEB.ex_unexpected(ex, context);
                    showUserException(context, global, userException);
                }
                return true;
            }
            case MENU_ITEM_SHARE_HTML: {

                try {
                    final Spanned html;
                    final String htmlText;
                    final String definitionHeaderString;
                    // The HTML share carries two forms of the same content: parsed Spanned for
                    // EXTRA_TEXT and raw markup for EXTRA_HTML_TEXT, so apps that ignore HTML
                    // still get readable text.
                    if (Synthesis.isSynthesis(context, definitionHolder)) {
                        final String definitionWithEmailStyle = Synthesis.addEmailDefinitionPostfix(context, definitionHolder.definition);
                        html = Html.fromHtml(definitionWithEmailStyle);
                        definitionHeaderString = getSubjectFromDefinition(Synthesis.getDefinitionHeader(definitionWithEmailStyle, definitionHolder.word));
                        htmlText = definitionWithEmailStyle;
                    } else {
                        final SpannableStringBuilder definitionHeader = Common.getFormatter(context).getDefinitionHeader(definitionHolder);
                        definitionHeaderString = getSubjectFromDefinition(definitionHeader.toString());
                        final CharSequence shareText = Common.getFormatter(context).format(definitionHolder.definition, definitionHolder.description, definitionHolder.source, Formatter.FORMAT_TO.EMAIL);
                        // The formatter's EMAIL output is cast to Spannable to be serialized; a
                        // non-Spannable result throws and lands in the generic catch below.
                        htmlText = Html.toHtml((Spannable) shareText);
                        // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the
                        // one-argument overload.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            html = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            //noinspection deprecation
                            html = Html.fromHtml(htmlText);
                        }
                    }
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/html");
                    intent.putExtra(Intent.EXTRA_SUBJECT, definitionHeaderString);
                    intent.putExtra(Intent.EXTRA_TEXT, html);
                    intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
                    context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.global_accessibility_share)));

                    if (iCommunicationWithFragments != null) iCommunicationWithFragments.trackEventDefinitionShare();
                    UserStats.increaseScoreShareDefinition(context, global);
                } catch (UserException ex) {
                    showUserException(context, global, ex);
                } catch (Exception ex) {
                    Out.ex(ex);
                    final UserException userException = UEB.ex_unexpected(ex, context);
                    showUserException(context, global, userException);
                }

                return true;
            }
            case MENU_ITEM_SHARE_AS_BITMAP: {


                // Walks up from the caller view, asking each ancestor to search its subtree for
                // the capture layout; the first match wins, and if none is found the value stays
                // null.
                View shareAsImageLayout = null;
                {
                    ViewParent parent = callerView.getParent();
                    while (parent != null) {
                        shareAsImageLayout = ((View) parent).findViewById(getParentLayoutId());
                        if (shareAsImageLayout != null) {
                            break;
                        }
                        parent = ((View) parent).getParent();
                    }
                }
                final String subject;
                // Formatted text is computed for every entry but only used as the subject source
                // for non-synthesis ones; synthesis subjects come from the raw definition header.
                final CharSequence charSequence = Common.getFormatter(context).format(definitionHolder.definition, definitionHolder.description, definitionHolder.source, Formatter.FORMAT_TO.EMAIL);
                if (Synthesis.isSynthesis(view.getContext(), definitionHolder)) {
                    String definitionHeader = Synthesis.getDefinitionHeader(definitionHolder.definition, definitionHolder.word);
                    subject = getSubjectFromDefinition(definitionHeader);
                } else {
                    subject = getSubjectFromDefinition(charSequence.toString());
                }
                // No try block surrounds this action, so an exception from formatting or the
                // bitmap share propagates out of handleMenuItem.
                final ViewShareAsBitmap viewShareToBitmap = new ViewShareAsBitmap(context);
                viewShareToBitmap.shareAsBitmap(shareAsImageLayout, subject);
                if (iCommunicationWithFragments != null) iCommunicationWithFragments.trackEventShareDefinitionAsImage(definitionHolder.word);
                UserStats.increaseScoreShareDefinition(context, global);
                return true;
            }
            case MENU_ITEM_ADD_TO_WORD_LIST: {
                try {
                    final SpannableStringBuilder definitionHeader = Common.getFormatter(context).getDefinitionHeader(definitionHolder);

                    // A null header ends the action; a blank header is skipped below, so nothing
                    // is saved and no event is tracked.
                    if (definitionHeader == null)
                        return true;
                    if (definitionHeader.toString().trim().length() > 0) {
                        final String definition = definitionHeader.toString().trim();
                        // Passing null word and diacritics makes addToWordList use the trimmed
                        // header, or the synthesis header, for all three name columns.
                        addToWordList(context, null, null, definition, definitionHolder);
                        global.trackingService.capture(TrackingKey.definitionAddToFavorites, Map.of("word", definition));
                    }
                } catch (UserException ex) {
                    showUserException(context, global, ex);
                } catch (Exception ex) {
                    Out.ex(ex);
                    final UserException userException = UEB.ex_unexpected(ex, context);
                    showUserException(context, global, userException);
                }

                return true;
            }
        }
        // False signals an id not handled here, letting the subclass click handler deal with it.
        return false;
    }

    /**
     * Saves the definition into the word list with a source tag and the current search type, then
     * shows a confirmation toast naming the saved entry.
     */
    void addToWordList(final Context context, final String word, final String wordWithDiacritics, final String definition, final DefinitionHolder holder) {
        /////////////////////////// Prepare Things
        String source;

        // Source normalization: null stays null, a value already starting with an underscore is
        // kept, anything else becomes an underscore plus Formatter.getSource of it, so "abc" maps
        // to "_" + getSource("abc").
        source = holder.source != null ? holder.source.startsWith("_") ? holder.source : "_" + Formatter.getSource(holder.source) : null;
        String subWordToAdd = definition;
        // For synthesis entries the stored name is the header read from the definition, replacing
        // the passed text.
        if (Synthesis.isSynthesis(context, holder)) subWordToAdd = Synthesis.getDefinitionHeader(holder.definition, word);
        /////////////////////////// Do the work
        final DbWordList dbWordList = new DbWordList(context, global);
        // The search type comes from the fragment bridge without a null check, so onSelection must
        // have supplied it.
        final SearchType searchType = this.iCommunicationWithFragments.getSearchType();
        dbWordList.insert(context, word != null ? word : subWordToAdd, wordWithDiacritics != null ? wordWithDiacritics : subWordToAdd, subWordToAdd, holder.definition, source, searchType);
        // The database helper is closed right after the single insert; an exception in insert
        // skips both the close and the toast.
        dbWordList.close();
        Toast.makeText(context, MessageFormat.format(context.getString(R.string.wordlist_item_added), subWordToAdd), Toast.LENGTH_SHORT).show();
    }
}
