package com.raltarex.cuvinteledexonline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.selnerix.DateUtil;
import com.selnerix.UiUtil;
import com.bumptech.glide.Glide;
import com.raltarex.DefinitionHolder;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.formatter.Common;
import com.raltarex.library.cuvinteledexonline.R;
import com.raltarex.renderdefinition.Position;
import com.raltarex.renderdefinition.SetViewValueForDefinition;
import com.raltarex.theme.ThemeUtil;

import java.io.File;

public class SetViewValueForDefinition_WordOfThe_ extends SetViewValueForDefinition {

    /**
     * Chooses whether the date text starts with the day, and which rounded-corner preference
     * applies.
     */
    protected final boolean isWordOfTheDay;
    /**
     * Used both as the compact label text and as the marker the click handler compares against to
     * choose between the dialog and the browser.
     */
    private static String copySymbol = "©";
    /**
     * When false, the image frame is hidden and no file is read or downloaded.
     */
    private final boolean shouldDownloadImages;
    /**
     * This field and iShowErrorMessage are not used for drawing; they are only forwarded to each
     * DownloadImage started for a missing or bad file.
     */
    private final ProgressBar pbWordOfTheDay;
    private final IShowErrorMessage iShowErrorMessage;
    /**
     * A single instance serves all rows; it still acts per row because each label carries its own
     * holder in its tag.
     */
    private final ClickOnCopyrightName clickOnCopyrightNameInstance;

    public SetViewValueForDefinition_WordOfThe_(
            Context context,
            ICommunicationWithFragments iCommunicateWithActivity,
            ListView lvDefinitionBrowserGlobal,
            View.OnClickListener onLongClickListener,
            boolean isWordOfTheDay,
            boolean shouldDownloadImages,
            ProgressBar pbWordOfTheDay,
            IShowErrorMessage iShowErrorMessage
    ) {
        super(context, iCommunicateWithActivity, lvDefinitionBrowserGlobal, onLongClickListener, null, null);
        this.isWordOfTheDay = isWordOfTheDay;
        this.shouldDownloadImages = shouldDownloadImages;
        this.pbWordOfTheDay = pbWordOfTheDay;
        this.iShowErrorMessage = iShowErrorMessage;
        this.clickOnCopyrightNameInstance = new ClickOnCopyrightName();
    }

    /**
     * Order matters: the base call runs first because it fills the row and sets the footer
     * visibility checked next. Each optional widget is explicitly set to visible or gone, so state
     * from a previously bound holder does not linger.
     */
    @Override
    protected void setViewValueForDefinitionCore(Position position, View rowView, DefinitionHolder dh) {
        // First let's set the text and base display
        super.setViewValueForDefinitionCore(position, rowView, dh);

        final LinearLayout highlightTapLinearLayout = (LinearLayout) rowView.findViewById(R.id.llListItemDefinitionFooter);
        // When the base left the footer hidden, the row keeps only the base rendering, and the
        // description, date and image views are not touched.
        if (highlightTapLinearLayout.getVisibility() != View.VISIBLE) return;

        Context context = rowView.getContext();

        // Description
        TextView tvDescription = (TextView) rowView.findViewById(R.id.tvListItemDescription);
        // A null or empty description hides the view instead of leaving earlier text in place.
        if (dh.description != null && dh.description.length() != 0) {
            setTextViewAppearance(tvDescription, true);
            tvDescription.setTextSize(Common.getFormatter(context).getPreferences().getFontSize() - 2);
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(dh.description);
            // Make the text view clickable so that the following click listeners will not trickle to the hosting control
            instance_WordTouched.createTokenLinkSpans(tvDescription, (Spannable) tvDescription.getText(), tvDescription.getText().toString());
            // The same instance_WordTouched object handles both taps and long taps on the
            // description words.
            tvDescription.setOnLongClickListener(instance_WordTouched);
            tvDescription.setOnClickListener(instance_WordTouched);

            tvDescription.setTextColor(ThemeUtil.getColorTextGrey());
        } else {
            tvDescription.setVisibility(View.GONE);
        }

        // Wod date
        LinearLayout llListItemDefinitionDate = (LinearLayout) rowView.findViewById(R.id.llListItemDefinitionDate);
        // The date block is always shown once the footer is visible, unlike the description.
        llListItemDefinitionDate.setVisibility(View.VISIBLE);
        TextView tvDate = (TextView) rowView.findViewById(R.id.tvListItemDefinitionDate);
        setTextViewAppearance(tvDate, true);
        tvDate.setTextSize(Common.getFormatter(context).getPreferences().getFontSize() - 2);
        tvDate.setText(getPrettyDate(context, dh));
        tvDate.setTextColor(ThemeUtil.getColorTextGrey());

        // Image 
        FrameLayout flWordOfThe_ = (FrameLayout) rowView.findViewById(R.id.flWordOfThe_);
        ImageView ivWordOfThe_ = (ImageView) rowView.findViewById(R.id.ivWordOfThe_);

        if (shouldDownloadImages == true) {
            // We should display the image 
            ivWordOfThe_.setVisibility(View.VISIBLE);
            flWordOfThe_.setVisibility(View.VISIBLE);
            // This is the expected local copy of the image: the holder's image_name inside
            // CuvinteCommon's files folder.
            String imageFileName = CuvinteCommon.getFilesFolder(context) + "/" + dh.image_name;
            File f = new File(imageFileName);
            View tvCopyStale = rowView.findViewById(R.id.tvWordOfThe_Copy);
            if (tvCopyStale != null) tvCopyStale.setVisibility(View.GONE);
            // A zero-length file is treated the same as a missing one and leads to a download.
            if (f.exists() && f.length() > 0) {
                // The full decode is only a validity test: the bitmap is discarded and Glide loads
                // the file itself. A file that exists but cannot be decoded is deleted and
                // downloaded again.
                if (BitmapFactory.decodeFile(imageFileName) != null) {

                    // Rounded corners
                    boolean isWotDRoundedCorners = isWordOfTheDay == true && Common.getFormatter(context).getPreferences().isWotdRoundedCorners() == true;
                    boolean isWotMRoundedCorners = isWordOfTheDay == false && Common.getFormatter(context).getPreferences().isWotmRoundedCorners() == true;
                    // The radius is 15 when the rounding preference for the current kind is on,
                    // else 0; e.g. the month view with month rounding off gets 0, square corners.
                    // The value is passed through UiUtil.dp2px before setRadius.
                    int roundCornersInPixels = isWotDRoundedCorners || isWotMRoundedCorners ? 15 : 0;

                    CardView cvWordOfThe_ = (CardView) rowView.findViewById(R.id.cvWordOfThe_);
                    cvWordOfThe_.setRadius(UiUtil.dp2px(context, roundCornersInPixels));

                    // Insert the image in the image container
                    Glide.with(rowView.getContext())
                            .load(f)
                            .error(R.drawable.baseline_refresh)
                            .into(ivWordOfThe_);

                    // Check if we need the copyright
                    TextView tvCopy = (TextView) rowView.findViewById(R.id.tvWordOfThe_Copy);
                    if (tvCopy != null) {
                        // A credit appears only when both name and link are non-empty, since the
                        // click paths use the link and the dialog shows both.
                        if (dh.image_copy_name != null && dh.image_copy_name.length() != 0
                                && dh.image_copy_link != null && dh.image_copy_link.length() != 0) {
                            tvCopy.setVisibility(View.VISIBLE);

                            // The tag carries the holder to the shared listener, so it must be set
                            // before any click can arrive.
                            tvCopy.setTag(dh);
                            tvCopy.setTextColor(ThemeUtil.getColorTextGrey());
                            tvCopy.setOnClickListener(clickOnCopyrightNameInstance);

                            TextView tvShowOnlySmall = (TextView) rowView.findViewById(R.id.tvWordOfThe_CopyShowOnlySmallCopyRightSymbol);
                            if (tvShowOnlySmall != null) {
                                tvCopy.setText(copySymbol);
                            } else {
                                setTextViewAppearance(tvCopy, true);
                                tvCopy.setTextSize(Common.getFormatter(context).getPreferences().getFontSize() - 2);
                                tvCopy.setText(dh.image_copy_name);
                            }
                        } else {
                            tvCopy.setVisibility(View.GONE);
                        }
                    } // if (tvCopy != null)

                } else {
                    // Decode error - Download again and delete the file
                    ivWordOfThe_.setImageResource(R.drawable.one_pixel_white);
                    // The result of delete is ignored; the new download starts either way.
                    f.delete();

                    // Re-Download the image
                    DownloadImage downloadImage = new DownloadImage(context, pbWordOfTheDay, iShowErrorMessage, dh);
                    downloadImage.execute();
                }
            } else {
                // Doesn't exist - Download the image
                ivWordOfThe_.setImageResource(R.drawable.one_pixel_white);

                // Download the image
                DownloadImage downloadImage = new DownloadImage(context, pbWordOfTheDay, iShowErrorMessage, dh);
                downloadImage.execute();
            }
        } else {
            // Hide the image container
            flWordOfThe_.setVisibility(View.GONE);
        }

    }

    /**
     * Builds "day month year" for the day view and "month year" for the month view, with single
     * spaces and a short month name. The English table is used only when the language is exactly
     * English; any other value, including null, uses the Romanian table. dh.month indexes the
     * table directly, so it must lie within the table's bounds.
     */
    private String getPrettyDate(Context context, DefinitionHolder dh) {
        String monthName = "";
        if (isWordOfTheDay == true) monthName = dh.day + " ";
        String lang = Common.getFormatter(context).getPreferences().getLanguage();
        monthName = monthName + (lang != null && lang.equals("English") ? DateUtil.monthNamesShortEN[dh.month] : DateUtil.monthNamesShortRO[dh.month]);
        monthName = monthName + " " + dh.year;
        return monthName;
    }

    /**
     * A compact label, whose text equals the symbol, opens a dialog with author and link. A
     * full-name label opens the link with ACTION_VIEW.
     */
    class ClickOnCopyrightName implements View.OnClickListener {
        @Override
        public void onClick(View tvCopy) {
            Context context = tvCopy.getContext();
            final DefinitionHolder dh = (DefinitionHolder) tvCopy.getTag();
            if (copySymbol.equals(((TextView) tvCopy).getText().toString())) {
                AlertDialog.Builder alert;
                final AlertDialog alertDialog;

                alert = ThemeUtil.createAlertDialogBuilder(context);
                // The dialog is created before its content view is set, so the link listener below
                // can capture it and dismiss it.
                alertDialog = alert.create();

                LayoutInflater inflater = LayoutInflater.from(context);
                View layout = inflater.inflate(R.layout.alert_copy, null);

                TextView tvAlertCopyAuthorLabel = (TextView) layout.findViewById(R.id.tvAlertCopyAuthorLabel);
                setTextViewAppearance(tvAlertCopyAuthorLabel, true);

                TextView tvAlertCopyAuthorContent = (TextView) layout.findViewById(R.id.tvAlertCopyAuthorContent);
                setTextViewAppearance(tvAlertCopyAuthorContent, true);
                tvAlertCopyAuthorContent.setTypeface(Common.getFormatter(context).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

                TextView tvAlertCopyLinkLabel = (TextView) layout.findViewById(R.id.tvAlertCopyLinkLabel);
                setTextViewAppearance(tvAlertCopyLinkLabel, true);

                TextView tvAlertCopyLinkContent = (TextView) layout.findViewById(R.id.tvAlertCopyLinkContent);
                setTextViewAppearance(tvAlertCopyLinkContent, true);

                tvAlertCopyAuthorLabel.setText(R.string.word_of_the_copyright_author_label);
                tvAlertCopyAuthorContent.setText(dh.image_copy_name);

                tvAlertCopyLinkLabel.setText(R.string.word_of_the_copyright_link_label);
                tvAlertCopyLinkContent.setText(dh.image_copy_link);

                // Tapping the link text inside the dialog only closes the dialog; it does not open
                // the page.
                tvAlertCopyLinkContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setView(layout);

                alertDialog.show();
            } else {
                // Open the web page
                try {
                    // Only a missing handler is caught, and it is reported as a long toast.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dh.image_copy_link)));
                } catch (ActivityNotFoundException ex) {
                    // There is no web browser so display error
                    Toast toast = Toast.makeText(context, "No application can handle this request."
                            + " Please install a web browser", Toast.LENGTH_LONG);
                    toast.show();

                    ex.printStackTrace();
                }
            }
        }
    }
}
