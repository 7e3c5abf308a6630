/*
 * Binds one DefinitionHolder to a reused list row, choosing a layout by the holder's id or
 * content. setViewValueForDefinition first hides every optional sub-view and re-enables the row,
 * then tries the special cases in a fixed order; the first match renders and returns. If none
 * matches, setViewValueForDefinitionCore splits the formatted definition into one TextView per
 * line and fills the footer with a share icon and source label. Translation buttons read their
 * language from preferences, and long-pressing one opens a picker that saves the new language and
 * refreshes the flags on the list's rows.
 */
package com.raltarex.renderdefinition;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.selnerix.Debug;
import com.selnerix.NetUtils;
import com.selnerix.PreferencesHelper;
import com.selnerix.UiUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.raltarex.DefinitionHolder;
import com.raltarex.DefinitionId;
import com.raltarex.abbreviations.AbbreviationsDialog;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.definitions_download.SearchType;
import com.raltarex.dictionarysources.DictionarySourcesDialog;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.Formatter;
import com.raltarex.formatter.Synthesis;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.wordtouch.WordTouched;

import java.text.MessageFormat;

/**
 * Holds the listeners, preferences and helper dialogs that are reused for every row it binds, so
 * per-row work is limited to finding views and setting their state.
 */
public class SetViewValueForDefinition {
	final protected ICommunicationWithFragments iCommunicationWithFragments;
	/**
	 * Used only by the translation language picker, which walks the list's rows to refresh their
	 * flag icons after a new language is stored.
	 */
	protected ListView listView;
	final protected View.OnClickListener definitionShareOnClick;
	/**
	 * When this listener is null, every translation button is hidden whatever the stored language
	 * is.
	 */
	protected View.OnClickListener definitionTranslateOnClick;
	protected View.OnLongClickListener definitionTranslateOnLongClick;
	/**
	 * Stores one translation language per button slot; an empty value hides that slot's button and
	 * flag.
	 */
	final protected PreferencesHelper Pref;

	protected final AbbreviationsDialog instanceAbbreviationsDialog;
	/**
	 * Built around the abbreviations dialog. One instance acts as both click and long-click
	 * listener for every non-copy definition line.
	 */
	protected final WordTouched instance_WordTouched;

	/**
	 * Passed to the synthesis web view each time such a row is bound.
	 */
	final protected JavaScriptInterface javaScriptInterface;
	protected final DictionarySourcesDialog instanceDictionarySourcesDialog = new DictionarySourcesDialog();
	/**
	 * One listener is shared by all translation buttons, because changeTranslationLanguage works
	 * out the language slot from the tapped view's id.
	 */
	protected final TranslationOnLongClickListener instanceTranslationOnLongClickListener = new TranslationOnLongClickListener();

	private class TranslationOnLongClickListener implements
			View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			changeTranslationLanguage(v);
			// Returning true consumes the long press, so the button's ordinary click listener does
			// not also fire.
			return true;
		}
	}

	/**
	 * The context is used only to build the helpers. The abbreviations dialog is created before
	 * WordTouched because WordTouched receives it.
	 */
	public SetViewValueForDefinition(Context context,
			ICommunicationWithFragments iCommunicationWithFragments,
			ListView listView, View.OnClickListener definitionShareOnClick,
			View.OnClickListener definitionTranslateOnClick,
			View.OnLongClickListener definitionTranslateOnLongClick) {
		this.iCommunicationWithFragments = iCommunicationWithFragments;
		this.listView = listView;
		this.definitionShareOnClick = definitionShareOnClick;
		instanceAbbreviationsDialog = new AbbreviationsDialog(context,
				iCommunicationWithFragments);
		instance_WordTouched = new WordTouched(instanceAbbreviationsDialog);
		this.definitionTranslateOnClick = definitionTranslateOnClick;
		this.definitionTranslateOnLongClick = definitionTranslateOnLongClick;
		Pref = new PreferencesHelper(context);
		javaScriptInterface = new JavaScriptInterface(context,
				iCommunicationWithFragments);
	}

	/**
	 * Replaces the row with a single message line and hides the dynamic area and footer. For any
	 * other id it returns false and changes nothing.
	 */
	private boolean hasHandledNO_DEFINITIONS_FOUND_ID(TextView tvOneRow,
			LinearLayout lLDynamic, LinearLayout llFooter,
			DefinitionHolder definitionHolder) {
		if (definitionHolder.id != DefinitionId.NO_DEFINITIONS_FOUND_ID) {
			return false;
		}
		Context context = tvOneRow.getContext();
		lLDynamic.setVisibility(View.GONE);
		llFooter.setVisibility(View.GONE);
		tvOneRow.setVisibility(View.VISIBLE);
		// The pattern receives the searched word followed by the three search-type labels; the
		// pattern's placeholders decide where each one appears.
		String message = MessageFormat.format(
				context.getString(R.string.dd_fetching_results_none),
				definitionHolder.word,
				context.getString(R.string.search_type_synthesis),
				context.getString(R.string.search_type_definitions),
				context.getString(R.string.search_type_definitions_text));
		// The offline hint is appended only when there is no network connection, as a separate
		// sentence after the message.
		if (!NetUtils.isConnected(context)) {
			message += " "
					+ context
							.getString(R.string.dd_fetching_results_no_internet);
		}
		// The message is parsed as HTML, and web URLs in the resulting text are turned into
		// tappable links.
		tvOneRow.setAutoLinkMask(Linkify.WEB_URLS);
		tvOneRow.setLinksClickable(true);
		tvOneRow.setText(Html.fromHtml(message));
		// reset font preferences, because the clickable links are stuck at the
		// defaults, vs the settings
		setTextViewAppearance(tvOneRow, true);
		return true;
	}

	/**
	 * Shows the search-type chooser in place of the definition. The row is disabled here, and
	 * setViewValueForDefinition re-enables it on every bind, so a recycled row does not stay
	 * disabled.
	 */
	private boolean hasHandledSEARCH_TYPE_CHOOSER_ID(View view,
			LinearLayout lLDynamic, View llSearchTypeChooser,
			final DefinitionHolder definitionHolder) {
		if (definitionHolder.id != DefinitionId.SEARCH_TYPE_CHOOSER_ID) {
			return false;
		}
		view.setEnabled(false);
		Context context = lLDynamic.getContext();
		lLDynamic.setVisibility(View.GONE);
		llSearchTypeChooser.setVisibility(View.VISIBLE);
		TextView tv = (TextView) llSearchTypeChooser
				.findViewById(R.id.tvSearchTypeSearch);
		setTextViewAppearanceSearchType(tv);
		tv.setText(R.string.search_search_verb);
		final TextView tvNormal = (TextView) llSearchTypeChooser
				.findViewById(R.id.tvSearchTypeNormal);
		final TextView tvDefinitionsText = (TextView) llSearchTypeChooser
				.findViewById(R.id.tvSearchTypeDefinitionsText);
		final TextView tvSynthesis = (TextView) llSearchTypeChooser
				.findViewById(R.id.tvSearchTypeSynthesis);
		setTextViewAppearanceSearchType(tvNormal);
		setTextViewAppearanceSearchType(tvDefinitionsText);
		setTextViewAppearanceSearchType(tvSynthesis);
		tvNormal.setText(R.string.search_type_definitions);
		tvDefinitionsText.setText(R.string.search_type_definitions_text);
		tvSynthesis.setText(R.string.search_type_synthesis);
		// The current search type decides which option gets the highlight stroke and whether the
		// warning under the full-text option is shown.
		SearchType searchType = iCommunicationWithFragments.getSearchType();
		TextView tvDefinitionsTextWarning = (TextView) llSearchTypeChooser
				.findViewById(R.id.tvSearchTypeDefinitionsTextWarning);
		setTextViewAppearanceSearchTypeWarning(tvDefinitionsTextWarning);
		tvDefinitionsTextWarning
				.setVisibility(searchType == SearchType.DEFINITIONS_TEXT ? View.VISIBLE
						: View.GONE);
		// The selected option gets a stroke in the edit-text color and all the others get the
		// primary color. For example, with SYNTHESIS active only tvSynthesis is drawn in the
		// edit-text color.
		int primary = ThemeUtil.getColorEditTextColor(context);
		int disabled = ThemeUtil.getColorPrimary(context);
		ThemeUtil
				.setStrokeColorForDrawableShape(tv, 2,
						disabled);
		ThemeUtil.setBackgroundColorForDrawableShape(tv, Color.TRANSPARENT);
		ThemeUtil.setBackgroundColorForDrawableShape(tvNormal,
				Color.TRANSPARENT);
		ThemeUtil.setStrokeColorForDrawableShape(tvNormal,
				2,
				searchType == SearchType.DEFINITIONS ? primary : disabled);
		ThemeUtil.setBackgroundColorForDrawableShape(tvDefinitionsText,
				Color.TRANSPARENT);
		ThemeUtil.setStrokeColorForDrawableShape(tvDefinitionsText,
				2,
				searchType == SearchType.DEFINITIONS_TEXT ? primary : disabled);
		ThemeUtil.setBackgroundColorForDrawableShape(tvSynthesis,
				Color.TRANSPARENT);
		ThemeUtil.setStrokeColorForDrawableShape(tvSynthesis,
				2,
				searchType == SearchType.SYNTHESIS ? primary : disabled);
		// Each option stores its search type before asking the host to search the same word again,
		// so the repeated search runs with the newly chosen type.
		tvNormal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				iCommunicationWithFragments
						.setSearchType(SearchType.DEFINITIONS);
				iCommunicationWithFragments
						.gotoDexAndSearchWordFromFragment(definitionHolder.word);
			}
		});

		tvDefinitionsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iCommunicationWithFragments
						.setSearchType(SearchType.DEFINITIONS_TEXT);
				iCommunicationWithFragments
						.gotoDexAndSearchWordFromFragment(definitionHolder.word);
			}
		});

		tvSynthesis.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				iCommunicationWithFragments
						.setSearchType(SearchType.SYNTHESIS);
				iCommunicationWithFragments
						.gotoDexAndSearchWordFromFragment(definitionHolder.word);
			}
		});
		return true;
	}

	/**
	 * A paradigm is added as one copyable block rather than being split into lines, and no footer
	 * is shown.
	 */
	private boolean hasHandledPARADIGM_DEFINITION_ID(TextView tvSource,
			LinearLayout lLDynamic, LinearLayout llFooter,
			DefinitionHolder definitionHolder) {
		if (definitionHolder.id != DefinitionId.PARADIGM_DEFINITION_ID) {
			return false;
		}
		addDefinitionTextView(lLDynamic, definitionHolder.definition, true,
				true, false);
		return true;
	}

	/**
	 * Plain text rows are rendered the same way as paradigms: one copyable block with no footer.
	 */
	private boolean hasHandledSIMPLE_TEXT(TextView tvSource,
			LinearLayout lLDynamic, LinearLayout llFooter,
			DefinitionHolder definitionHolder) {
		if (definitionHolder.id != DefinitionId.SIMPLE_TEXT) {
			return false;
		}
		addDefinitionTextView(lLDynamic, definitionHolder.definition, true,
				true, false);
		return true;
	}

	/**
	 * Turns the dynamic area itself into a 4 dp divider bar instead of adding a child. When a
	 * later bind adds text to the area, addDefinitionTextView restores wrap-content height and the
	 * primary background.
	 */
	private boolean hasHandledLIST_DIVIDER(TextView tvSource,
			LinearLayout lLDynamic, LinearLayout llFooter,
			DefinitionHolder definitionHolder) {
		if (definitionHolder.id != DefinitionId.LIST_DIVIDER) {
			return false;
		}
		addListDivider(lLDynamic);
		return true;
	}

	/**
	 * Website rows show their text centered and copyable. The image block appears only when
	 * image_link is non-empty.
	 */
	private boolean hasHandledWEBSITE_DEFINITION_ID(LinearLayout lLDynamic,
			LinearLayout llImage, DefinitionHolder definitionHolder) {
		if (definitionHolder.id != DefinitionId.WEBSITE_DEFINITION_ID) {
			return false;
		}
		addDefinitionTextView(lLDynamic, definitionHolder.definition, true,
				true, true);
		if (definitionHolder.image_link != null
				&& definitionHolder.image_link.length() > 0) {
			final Context mainContext = llImage.getContext();
			llImage.setVisibility(View.VISIBLE);
			// The row's context must be an Activity, because its window manager supplies the
			// screen width.
			DisplayMetrics dm = new DisplayMetrics();
			ImageView imageView = (ImageView) llImage
					.findViewById(R.id.ivImage);
			((Activity) mainContext).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			int screenWidth = dm.widthPixels;
			// The image gets two thirds of the screen width; for example, 1080 px gives 1080 - 360
			// = 720 px.
			imageView.getLayoutParams().width = screenWidth - (screenWidth / 3);
			// Glide loads the image asynchronously and rounds its corners with a 60 px radius.
			Glide.with(mainContext)
					.load(definitionHolder.image_link)
					.apply(RequestOptions.bitmapTransform(new RoundedCorners(
							60))).into(imageView);
			TextView article = (TextView) llImage
					.findViewById(R.id.tvEducationalArticle);
			article.setText(R.string.website_links_description);
			// The caption is drawn 4 sp smaller than the user's font size, in the user's font
			// family.
			article.setTextSize(Common.getFormatter(mainContext)
					.getPreferences().getFontSize() - 4);
			article.setTypeface(Common.getFormatter(mainContext)
					.getPreferences().getFontFamilyTypeface());
			article.setTextColor(ThemeUtil.getColorEditTextColor(mainContext));
			article.setBackgroundResource(R.drawable.round_rect_shape);
			ThemeUtil.setBackgroundColorForDrawableShapeToPrimary(article);
		}
		return true;
	}

	/**
	 * Detected by Synthesis.isSynthesis rather than by a fixed id. The footer is configured before
	 * the translation buttons because configureTranslation does nothing unless the footer is
	 * already visible.
	 */
	private boolean hasHandledSINTEZA_ID(LinearLayout llFooter,
			WebView wvHtml, Position position,
			DefinitionHolder definitionHolder) {

		Context context=llFooter.getContext();
		if (!Synthesis.isSynthesis(context, definitionHolder)) {
			return false;
		}
		Synthesis.configureWebViewAndLoadDefinition(wvHtml,
				definitionHolder.definition, javaScriptInterface);
		configureFooter(llFooter, position, definitionHolder);
		configureTranslation(llFooter, position);
		return true;
	}

	/**
	 * Rows are recycled, so every optional part is hidden first and only the chosen branch makes
	 * its own parts visible again.
	 */
	public void setViewValueForDefinition(final Position position,
			View view, final DefinitionHolder definitionHolder) {
		view.setEnabled(true);// re-enable the view, since maybe we disabled it
								// last time.
		LinearLayout lLDynamic = (LinearLayout) view
				.findViewById(R.id.llListItemDefinitionDynamic);
		// Removes the line views added by the previous bind, which would otherwise stack up.
		lLDynamic.removeAllViews();
		lLDynamic.invalidate();
		lLDynamic.setVisibility(View.VISIBLE);
		LinearLayout llFooter = (LinearLayout) view
				.findViewById(R.id.llListItemDefinitionFooter);
		llFooter.setVisibility(View.GONE);
		TextView tvOneRow = (TextView) view
				.findViewById(R.id.tvListItemDefinitionOneRow);
		if (tvOneRow != null) {
			tvOneRow.setVisibility(View.GONE);
		} else {
			// Some row layouts may lack these views, so each lookup is null-checked and logged
			// rather than dereferenced.
			Debug.d("tvListItemDefinitionOneRow was null");
		}
		LinearLayout layoutImage = (LinearLayout) view
				.findViewById(R.id.llImage);
		if (layoutImage != null) {
			layoutImage.setVisibility(View.GONE);
		} else {
			Debug.d("llImage was null");
		}
		WebView wvHtml = (WebView) view
				.findViewById(R.id.wvListItemDefinitionHtml);
		if (wvHtml != null) {
			wvHtml.setVisibility(View.GONE);
		} else {
			Debug.d("wvListItemDefinitionHtml was null");
		}
		View llSearchTypeChooser = view
				.findViewById(R.id.llSearchTypeChooser);
		if (llSearchTypeChooser != null) {
			llSearchTypeChooser.setVisibility(View.GONE);
		} else {
			Debug.d("llSearchTypeChooser was null");
		}

		// The fixed-id cases are tried before the synthesis test, so a holder with one of those
		// ids is never rendered as synthesis.
		if (hasHandledNO_DEFINITIONS_FOUND_ID(tvOneRow, lLDynamic, llFooter,
				definitionHolder)) {
			return;
		}

		TextView tvSource = (TextView) view
				.findViewById(R.id.tvListItemDefinitionSource);

		if (hasHandledSEARCH_TYPE_CHOOSER_ID(view, lLDynamic,
				llSearchTypeChooser, definitionHolder)) {
			return;
		}

		if (hasHandledPARADIGM_DEFINITION_ID(tvSource, lLDynamic, llFooter,
				definitionHolder)) {
			return;
		}

		if (hasHandledWEBSITE_DEFINITION_ID(lLDynamic, layoutImage,
				definitionHolder)) {
			return;
		}

		if (hasHandledSIMPLE_TEXT(tvSource, lLDynamic, llFooter,
				definitionHolder)) {
			return;
		}

		if (hasHandledLIST_DIVIDER(tvSource, lLDynamic, llFooter,
				definitionHolder)) {
			return;
		}

		// The web view carries the content, so the empty dynamic area is hidden.
		if (hasHandledSINTEZA_ID(llFooter, wvHtml, position, definitionHolder)) {
			lLDynamic.setVisibility(View.GONE);
			return;
		}

		setViewValueForDefinitionCore(position, view, definitionHolder);
	}

	/**
	 * Formats the definition, description and source for screen display into one spannable, then
	 * builds the line views and footer from it.
	 */
	protected void setViewValueForDefinitionCore(final Position position,
			View view, final DefinitionHolder definitionHolder) {
		LinearLayout lLDynamic = (LinearLayout) view
				.findViewById(R.id.llListItemDefinitionDynamic);
		LinearLayout llFooter = (LinearLayout) view
				.findViewById(R.id.llListItemDefinitionFooter);
		TextView tvSource = (TextView) view
				.findViewById(R.id.tvListItemDefinitionSource);
		SpannableStringBuilder ssbDisplay = Common.getFormatter(
				view.getContext()).formatStartSSB(definitionHolder.definition,
				definitionHolder.description, definitionHolder.source, null,
				Formatter.FORMAT_TO.SCREEN);

		// a line starting with \u2260 is joined to the first line
		for (int i = 0;; i++) {
			char ch = ssbDisplay.charAt(i);
			if ((ch == '\r' || ch == '\n')) {
				if (i < ssbDisplay.length() - 1
						&& ssbDisplay.charAt(i + 1) == '\u2260') {
					ssbDisplay.delete(i, i + 1);
					ssbDisplay.insert(i, " ");
				}
				break;
			}
			if (i >= ssbDisplay.length() - 1) {
				break;
			}
		}

		// one TextView per line of the formatted definition
		int start = 0, end = 0;
		boolean isFirst = true;
		end = 0;
		for (;;) {
			char ch = ssbDisplay.charAt(end);
			if (ch == '\r' || ch == '\n') {
				// After the first line, start points at the previous break character, so adding 1
				// skips it.
				if (start != 0) {
					start += 1;
				}// eat ch \r or 'n'
				CharSequence def = ssbDisplay.subSequence(start, end);
				// Only the first line has isLineBreak false, which gives it a larger text size and
				// no top margin.
				addDefinitionTextView(lLDynamic, def, !isFirst,
						false, false);
				start = end;
				isFirst = false;
			}

			if (end >= ssbDisplay.length() - 1) {
				break;
			}

			end++;
		}
		if (start != 0) {
			start += 1;
		}
		CharSequence def = ssbDisplay.subSequence(start, ssbDisplay.length());
		// A tail that is empty or only a newline is skipped, so a trailing break does not leave a
		// blank line view.
		if (def.length() != 0 && !(def.length() == 1 && def.charAt(0) == '\n')) {
			addDefinitionTextView(lLDynamic, def, !isFirst, false,
					false);// don't print
													// newline
													// if empty def
		}
		// The footer is hidden when there is no source, when the source text Formatter.getSource
		// extracts is empty, or when the row is a suggestion.
		if (definitionHolder.source == null
				|| Formatter.getSource(definitionHolder.source).equals("")
				|| (DefinitionId.SUGGESTIONS_ID == definitionHolder.id)
		) {
			llFooter.setVisibility(View.GONE);
			tvSource.setVisibility(View.GONE);
		} else {
			configureFooter(llFooter, position, definitionHolder);
		}
	}

	/**
	 * Makes the footer visible and fills it with the share icon and source label.
	 */
	private void configureFooter(LinearLayout llFooter, Position position,
			DefinitionHolder definitionHolder) {
		final Context context = llFooter.getContext();
		llFooter.setVisibility(View.VISIBLE);
		ThemeUtil
				.getAntiThemeHighlightColorAlphaForShortcuts(Common
						.getFormatter(context).getPreferences().getTheme());
		ImageView ivShare = (ImageView) llFooter
				.findViewById(R.id.ivListItemDefinitionShare);
		// The position is stored as the tag so the shared share listener can tell which row was
		// tapped.
		ivShare.setTag(position);
		ivShare.setOnClickListener(definitionShareOnClick);
		ivShare.setColorFilter(ThemeUtil.getColorTextGrey());
		TextView source = (TextView) llFooter
				.findViewById(R.id.tvListItemDefinitionSource);
		source.setTextColor(ThemeUtil.getColorTextGrey());
		source.setVisibility(View.VISIBLE);
		setTextViewAppearance(source, true);
		// The source label is drawn 2 sp smaller than the user's font size.
		source.setTextSize(Common.getFormatter(context).getPreferences()
				.getFontSize() - 2);
		source.setText(Formatter.getSource(definitionHolder.source));
		instanceDictionarySourcesDialog.setTextViewShortAndLongClick(source);
	}

	/**
	 * Call this after configureFooter: it returns at once when the footer is hidden. Otherwise it
	 * sets up all three language slots.
	 */
	protected void configureTranslation(LinearLayout llFooter, Position position) {
		if (llFooter.getVisibility() != View.VISIBLE) {
			return;
		}
		setViewValueForDefinitionCoreToggleTranslation(position, llFooter, 1);
		setViewValueForDefinitionCoreToggleTranslation(position, llFooter, 2);
		setViewValueForDefinitionCoreToggleTranslation(position, llFooter, 3);
	}

	/**
	 * Maps slot 1, 2 or 3 to its container; any other value throws. The helper's pair holds the
	 * slot's preference key first and its image view id second.
	 */
	private void setViewValueForDefinitionCoreToggleTranslation(
			Position position, LinearLayout llFooter, int whichLanguage) {
		int widgetLLTranslate;
		if (whichLanguage == 1) {
			widgetLLTranslate = R.id.llListItemDefinitionTranslate1;
		} else if (whichLanguage == 2) {
			widgetLLTranslate = R.id.llListItemDefinitionTranslate2;
		} else if (whichLanguage == 3) {
			widgetLLTranslate = R.id.llListItemDefinitionTranslate3;
		} else {
			throw new RuntimeException("whichLanguage not expected: "
					+ whichLanguage);
		}
		Pair<Integer, Integer> definitionTranslatePreferenceKeyAndImageViewKeypair = TranslationButtonsHelpers
				.getPreferenceKeyAndWidgetIdForTranslationLanguage(whichLanguage);
		int definitionTranslatePreferenceKey = definitionTranslatePreferenceKeyAndImageViewKeypair.first;
		int definitionTranslateImageViewId = definitionTranslatePreferenceKeyAndImageViewKeypair.second;
		LinearLayout llTranslate = (LinearLayout) llFooter
				.findViewById(widgetLLTranslate);
		boolean isTranslateVisible;

		String languageDefinitionTranslate = Pref
				.get(definitionTranslatePreferenceKey);
		isTranslateVisible = (languageDefinitionTranslate.length() == 0) == false;

		// The slot stays hidden when there is no translate listener or its stored language is
		// empty.
		if (definitionTranslateOnClick == null || (!isTranslateVisible)) {
			llTranslate.setVisibility(View.GONE);
		} else {

			llTranslate.setVisibility(View.VISIBLE);
			ImageView ivTranslate = (ImageView) llFooter
					.findViewById(definitionTranslateImageViewId);
			ivTranslate.setVisibility(View.VISIBLE);
			// The position tag lets the shared translate listener tell which row was tapped.
			ivTranslate.setTag(position);
			ivTranslate.setOnClickListener(definitionTranslateOnClick);
			ivTranslate
					.setOnLongClickListener(instanceTranslationOnLongClickListener);
			setTranslationFlag(ivTranslate);
		}
	}

	/**
	 * Opens a single-choice dialog for the slot that was long-pressed. The names array and the
	 * values array are treated as parallel, matched by index.
	 */
	private void changeTranslationLanguage(View v) {
		final Context context = v.getContext();
		final int whichLanguage = TranslationButtonsHelpers
				.getLanguageIndexByViewId(v.getId());

		AlertDialog.Builder builder = ThemeUtil.createAlertDialogBuilder(
				context);
		// The stored language is searched for in the values array; if it is unset or not found,
		// the first entry is preselected.
		int selectedLabelNumber = 0;// default
		CharSequence[] preferenceLanguages = context.getResources()
				.getTextArray(R.array.TranslationLanguageValuesArray);

		Pair<Integer, Integer> definitionTranslatePreferenceKeyAndImageViewKeypair = TranslationButtonsHelpers
				.getPreferenceKeyAndWidgetIdForTranslationLanguage(whichLanguage);
		int definitionTranslatePreferenceKey = definitionTranslatePreferenceKeyAndImageViewKeypair.first;
		int definitionTranslateImageViewId = definitionTranslatePreferenceKeyAndImageViewKeypair.second;
		String defaultLanguage = Pref
				.get(definitionTranslatePreferenceKey);
		if (!(defaultLanguage == null || defaultLanguage.length() == 0)) {
			for (int i = 0; i < preferenceLanguages.length; i++) {
				if (preferenceLanguages[i].equals(defaultLanguage)) {
					selectedLabelNumber = i;
					break;
				}
			}
		}
		builder.setSingleChoiceItems(R.array.TranslationLanguageNamesArray,
				selectedLabelNumber, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Get string array from selected position
						CharSequence selectedLanguageLabel = context
								.getResources().getTextArray(
										R.array.TranslationLanguageValuesArray)[item];
						Pair<Integer, Integer> definitionTranslatePreferenceKeyAndImageViewKeypair = TranslationButtonsHelpers
								.getPreferenceKeyAndWidgetIdForTranslationLanguage(whichLanguage);
						int definitionTranslatePreferenceKey = definitionTranslatePreferenceKeyAndImageViewKeypair.first;
						int definitionTranslateImageViewId = definitionTranslatePreferenceKeyAndImageViewKeypair.second;

						// The chosen value is saved before any flags are redrawn, so rows bound
						// afterwards read the new language.
						Pref.setPreference(definitionTranslatePreferenceKey,
								selectedLanguageLabel.toString());						

						// Asks the adapter for a freshly built view at each position and sets the
						// flag on it.
						for (int i = 0; i < listView.getCount(); i++) {
							View element = listView.getAdapter().getView(i,
									null, null);
							ImageView ivTranslate = (ImageView) element
									.findViewById(definitionTranslateImageViewId);
							setTranslationFlag(ivTranslate,
									selectedLanguageLabel.toString());
						}
						// getChildAt indexes the row views currently attached to the list, and it
						// returns null past the last one, hence the null check.
						for (int i = 0; i < listView.getCount(); i++) {
							View element = listView.getChildAt(i);
							if (element != null) {
								ImageView ivTranslate = (ImageView) element
										.findViewById(definitionTranslateImageViewId);
								setTranslationFlag(ivTranslate,
										selectedLanguageLabel.toString());
							}
						}

						dialog.dismiss();
					}
				});
		AlertDialog d = builder.create();
		// Also lets the dialog close when the user taps outside it, without changing the language.
		d.setCancelable(true);// when click outside the choice set, it will
								// cancel
		d.show();

	}

	/**
	 * Finds the slot from the image view's id and shows the flag for that slot's stored language.
	 */
	private void setTranslationFlag(ImageView ivTranslate) {
		Pair<Integer, Integer> definitionTranslatePreferenceKeyAndImageViewKeypair = TranslationButtonsHelpers
				.getPreferenceKeyAndWidgetIdForTranslationLanguage(
						TranslationButtonsHelpers.getLanguageIndexByViewId(ivTranslate.getId()));
		int definitionTranslatePreferenceKey = definitionTranslatePreferenceKeyAndImageViewKeypair.first;
		int definitionTranslateImageViewId = definitionTranslatePreferenceKeyAndImageViewKeypair.second;
		
		setTranslationFlag(ivTranslate,Pref.get(definitionTranslatePreferenceKey));
	}
	/**
	 * An empty language hides the icon; otherwise the icon is looked up as a drawable resource.
	 */
	private void setTranslationFlag(ImageView ivTranslate,String language) {
		if (language == null || language.length() == 0) {
			ivTranslate.setVisibility(View.GONE);
		} else {
			ivTranslate.setVisibility(View.VISIBLE);
		}
		// Resource names cannot contain hyphens, so "en-US" is looked up as "ic_list_en_US".
		String languageQualified = language.replace('-', '_');// en-US match
																// en_US
		Context context = ivTranslate.getContext();
		/**
		 * Flag icons are drawables named "ic_list_" followed by the language code
		 */
		int iconId = getDrawableResourceId(context, "ic_list_" + languageQualified);
		
		if (iconId!=-1){
			ivTranslate.setImageDrawable(ContextCompat.getDrawable(context,iconId));
		}else{
			// When no matching drawable exists, a generic translate icon is shown instead.
			ivTranslate.setImageResource(R.drawable.google_translate);
		}

	}


	/**
	 * Any lookup failure, including the wrapped reflection errors, becomes -1, which
	 * setTranslationFlag treats as "no flag".
	 */
	private int getDrawableResourceId(Context context, String name) {
		try {
			return getResourceId(context, name, ".R$drawable");
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Reads a static int field from the application's generated R inner class by reflection. The
	 * context must be an Activity so its package name can be used to build the class name.
	 */
	private int getResourceId(Context context, String pVariableName,
			String resourceName) {

		try {
			String packageName = ((Activity) context).getComponentName()
					.getPackageName();
			Class clas = Class.forName(packageName + resourceName);
			// The field is static, so null is passed as the instance.
			return clas.getField(pVariableName).getInt(null);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException(e);
		} catch (SecurityException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the divider background and fixes the area's height at 4 dp converted to pixels.
	 */
	private void addListDivider(LinearLayout llParent) {

		Context context = llParent.getContext();

		llParent.setBackground(ThemeUtil.getDivider(context));
		llParent.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, UiUtil.dp2px(context, 4)));

	}

	/**
	 * Appends one styled line to llParent. Copyable lines are plain text, and the others get
	 * per-word touch spans handled by WordTouched.
	 */
	private void addDefinitionTextView(LinearLayout llParent,
			CharSequence definition, boolean isLineBreak, boolean clickToCopy,
			boolean isContentSpaced) {
		Context context = llParent.getContext();

		// Resets the parent's size and background on every call, which undoes the divider settings
		// left on a recycled row.
		llParent.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		llParent.setBackgroundColor(ThemeUtil.getColorPrimary(context));
		int paddingCorrection = 0;
		String fontFamilyName = Common.getFormatter(context).getPreferences()
				.getFontFamilyName();
		// Some font families sit higher in the line, so the switch adds 8 or 6 dp to the top
		// margin for them.
		switch (fontFamilyName) {
		case "Lato":
		case "Open Sans":
			paddingCorrection = 8;
			break;
		case "Poppins":
		case "Catamaran":
			paddingCorrection = 6;
			break;
		}
		// Example: with an 8 dp correction and clickToCopy false, the top margin is 16 dp and the
		// bottom is 0. Copyable lines always get 6 dp above and below.
		int listItemMarginTop = (clickToCopy ? 6 : 8 + paddingCorrection);
		int listItemMarginBottom = (clickToCopy ? 6 : 0);
		int listItemMarginLeft = 4;
		LinearLayout.LayoutParams txParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Only lines after the first get a top margin; the first line starts flush at the top.
		if (isLineBreak) {
			txParams.setMargins(UiUtil.dp2px(context, listItemMarginLeft),
					UiUtil.dp2px(context, listItemMarginTop),
					UiUtil.dp2px(context, listItemMarginLeft),
					UiUtil.dp2px(context, listItemMarginBottom));

		} else {
			txParams.setMargins(UiUtil.dp2px(context, listItemMarginLeft),
					0,
					UiUtil.dp2px(context, listItemMarginLeft),
					UiUtil.dp2px(context, listItemMarginBottom));
		}

		TextView tvDefinition = new TextView(context);
		tvDefinition.setText(definition, TextView.BufferType.SPANNABLE);
		tvDefinition.setLayoutParams(txParams);
		float lineSpacingMultiplier = 0;
		// Three font families keep normal line spacing; all others are spaced 1.13 times.
		switch (fontFamilyName) {
		case "Poppins":
		case "Open Sans":
		case "Catamaran":
			lineSpacingMultiplier = 1;
			break;
		default:
			lineSpacingMultiplier = 1.13f;
			break;
		}
		tvDefinition.setLineSpacing(0f, lineSpacingMultiplier);
		llParent.addView(tvDefinition);
		setTextViewAppearance(tvDefinition, isLineBreak);
		// The text was set with BufferType.SPANNABLE, which is what allows the cast to Spannable
		// here.
		if (!clickToCopy) {
			// make each word touchable
			instance_WordTouched.createTokenLinkSpans(tvDefinition,
					(Spannable) tvDefinition.getText(), tvDefinition.getText()
							.toString());
			tvDefinition.setOnLongClickListener(instance_WordTouched);
			tvDefinition.setOnClickListener(instance_WordTouched);
		} else if (isContentSpaced) {
			tvDefinition.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * Scans up to the first '.' or ')' and returns the index just after it when the characters
	 * before it are all digits or all 'i'. For example, "12. x" gives 3, "ii) x" gives 4, and "a.
	 * x" or ".x" give -1.
	 */
	private int startsWithNumberOrI(CharSequence text) {// startsWithNumber
		SpannableStringBuilder ssbCopy = new SpannableStringBuilder(text);
		boolean hasNumberOrI1 = true;
		boolean hasNumberOrI2 = true;
		int mark = 0;
		for (; mark < ssbCopy.length(); mark++) {
			if (ssbCopy.charAt(mark) == '.' || ssbCopy.charAt(mark) == ')') {
				break;
			}
			if (!Character.isDigit(ssbCopy.charAt(mark))) {
				hasNumberOrI1 = false;
			}
			if (!(ssbCopy.charAt(mark) == 'i' || ssbCopy.charAt(mark) == 'i')) {
				hasNumberOrI2 = false;
			}
		}
		return ((hasNumberOrI1 || hasNumberOrI2) && mark > 0) ? mark + 1 : -1;
	}

	/**
	 * The warning is drawn 3 sp smaller than the user's font size for one font family and 2 sp
	 * smaller otherwise, in grey.
	 */
	protected void setTextViewAppearanceSearchTypeWarning(TextView tv) {
		Context context = tv.getContext();
		int sizeMinus = (Common.getFormatter(context).getPreferences()
				.getFontFamilyName().equals("Ubuntu") ? 3 : 2);
		tv.setTextSize(Common.getFormatter(context).getPreferences()
				.getFontSize() - sizeMinus);
		tv.setTypeface(Common.getFormatter(context).getPreferences()
				.getFontFamilyTypeface());
		
		tv.setTextColor(ThemeUtil.getColorTextGrey());
	}

	/**
	 * Search-type labels are drawn 2 sp smaller for one font family and 1 sp smaller otherwise.
	 */
	protected void setTextViewAppearanceSearchType(TextView tv) {
		Context context = tv.getContext();
		int sizeMinus = (Common.getFormatter(context).getPreferences()
				.getFontFamilyName().equals("Ubuntu") ? 2 : 1);
		tv.setTextSize(Common.getFormatter(context).getPreferences()
				.getFontSize() - sizeMinus);
		tv.setTypeface(Common.getFormatter(context).getPreferences()
				.getFontFamilyTypeface());
	}

	/**
	 * 
	 * @param tv
	 * @param isLineBreak
	 *            false gives a larger text size, as for the first line of a
	 *            definition
	 */
	protected void setTextViewAppearance(TextView tv, boolean isLineBreak) {

		Context context = tv.getContext();
		int fontSize = Common.getFormatter(context).getPreferences()
				.getFontSize();
		// Example: with a font size of 16, the first line of a definition is drawn at 18 sp and
		// every later line at 16 sp.
		tv.setTextSize(isLineBreak ? fontSize : fontSize + 2);
		tv.setTypeface(Common.getFormatter(context).getPreferences()
				.getFontFamilyTypeface());
	}

}
