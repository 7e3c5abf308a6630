/*
 * Shows a list of app reviews read from a bundled asset, with one row layout serving three kinds
 * of row. When the view is created, it loads formatting preferences, gives the ListView an empty
 * adapter, then parses reviews.xml with Jsoup into ReviewsHolder rows and replaces the adapter.
 * GenericAdapter calls setViewValueForHolder for each row, which fills the section matching the
 * holder's content type and hides the other two. The vote button in the description row fires
 * onClick, which starts an intent. Static helpers download a reviewer image and save it as a PNG
 * in a private folder.
 */
package com.raltarex.reviews;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.selnerix.CodecUtil;
import com.selnerix.DeviceUtils;
import com.selnerix.FileUtil;
import com.selnerix.Intents;
import com.selnerix.Out;
import com.selnerix.list.GenericAdapter;
import com.selnerix.list.ISetViewValueForHolder;
import com.bumptech.glide.Glide;
import com.raltarex.R;
import com.raltarex.app.FragmentBase;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.formatter.Common;
import com.raltarex.reviews.ContentType.Content;
import com.torrazo.util.UserNameUtil;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class Reviews extends FragmentBase
        implements ISetViewValueForHolder<ReviewsHolder>, View.OnClickListener {

    private GenericAdapter<ReviewsHolder> reviewsAdapter;
    /**
     * Full row list built from the asset; null until reinitializeListAdapterFromFile runs.
     */
    private ArrayList<ReviewsHolder> listOfReviewsHolder;
    private ListView list;
    /**
     * Set in onViewCreated only when the hosting activity implements the interface, otherwise it
     * stays null.
     */
    public ICommunicationWithFragments iCommunicationWithFragments;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reviews, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the defaults from R.xml.preferences for keys not yet saved, so the preference
        // reads in onViewCreated find values.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, true);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof ICommunicationWithFragments) {
            iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
        }

        // The formatter must be set here, because the title below and every setViewValueForHolder
        // call read font size and typeface through Common.getFormatter.
        Common.setFormatter(Common.readPreferencesIntoFormatter(getActivity(), Pref, true));

        TextView tvSettingsTitle = ((TextView) getActivity().findViewById(R.id.tvReviewsTitle));
        Typeface fontFamily = Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface();
        tvSettingsTitle.setTypeface(fontFamily, Typeface.BOLD);
        // The title and the list are looked up through the activity, not through the view
        // argument.
        list = getActivity().findViewById(R.id.lvReviews);

        //set footer
        configureFooter();

        // Attaches an empty adapter first; reinitializeListAdapterFromFile later replaces it with
        // the parsed rows.
        reinitializeListAdapter();

        configureList();

        reinitializeListAdapterFromFile();
    }

    /**
     * Builds rows in display order: the description row, a good-reviews header, every five-star
     * review, a bad-reviews header, then all other reviews in file order. If the asset is missing
     * or empty, only the description row is added. For file ratings 5, 3, 5 the result is
     * description, header, 5, 5, header, 3.
     */
    private void reinitializeListAdapterFromFile() {
        ArrayList<ReviewsHolder> allHolders = new ArrayList<>();
        ArrayList<ReviewsHolder> nonPerfectHolders = new ArrayList<>();

        allHolders.add(new ReviewsHolder(Content.Description, "any text"));

        String reviewsString = FileUtil.readFromAssets(getActivity(), "reviews.xml");
        if (reviewsString != null && reviewsString.length() > 0) {
            Document reviewsXmlDocument = Jsoup.parse(reviewsString);
            allHolders.add(new ReviewsHolder(Content.Header, getResources().getString(R.string.reviews_good_reviews)));

            // Each e element is one review whose children i, r, u, t and d hold image URL, rating,
            // user name, title and description. A missing child makes first() return null so the
            // text() call throws, and a non-numeric r throws from parseInt.
            Elements reviewsElements = reviewsXmlDocument.select("e");

            for (Element reviewElement : reviewsElements) {
                String userImageUrl = reviewElement.select("i").first().text();
                int rating = Integer.parseInt(reviewElement.select("r").first().text());
                String userName = reviewElement.select("u").first().text();
                String title = reviewElement.select("t").first().text();
                String description = reviewElement.select("d").first().text();
                // This hash of the image URL is the file name DownloadImage uses, so one URL maps
                // to one cached file.
                String hashedImageName = CodecUtil.getSha1Hex(userImageUrl);

                ReviewsHolder holder = new ReviewsHolder(Content.Review, title, description, userName, rating, userImageUrl, hashedImageName);

                // Only a rating of exactly 5 goes in the first group; every other value goes in
                // the second.
                if (rating == 5) allHolders.add(holder);
                else nonPerfectHolders.add(holder);
            }

            allHolders.add(new ReviewsHolder(Content.Header, getResources().getString(R.string.reviews_bad_reviews)));
            allHolders.addAll(nonPerfectHolders);
        }

        if (allHolders.size() > 0) {
            listOfReviewsHolder = allHolders;
            reinitializeListAdapter(allHolders);
        }
    }

    void reinitializeListAdapter() {
        reinitializeListAdapter(new ArrayList<>());
    }


    /**
     * Builds a new GenericAdapter on every call instead of updating the old one, and turns null
     * input into an empty list. Passing this makes setViewValueForHolder the row binder.
     */
    private void reinitializeListAdapter(List<ReviewsHolder> myArrayList) {
        if (myArrayList == null)
            myArrayList = new ArrayList<>();

        reviewsAdapter = new GenericAdapter<>(getActivity(),
                R.layout.layout_reviews_list,
                myArrayList,
                this
        );

        list.setAdapter(reviewsAdapter);
    }

    /**
     * Every row uses the same layout, which holds all three sections. So each branch fills its own
     * section and ends with setLayoutVisibility showing only that section.
     */
    @Override
    public void setViewValueForHolder(int position, View view, ReviewsHolder holder) {

        int fontSize = Common.getFormatter(getActivity()).getPreferences().getFontSize();
        Typeface fontFamily = Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface();

        switch (holder.contentType) {
            case Description:
                // The greeting from UserNameUtil is substituted as argument 0 of the
                // reviews_description pattern.
                String dear = UserNameUtil.dearNameOrFriend(getActivity(), global());

                String reviewsDescription = MessageFormat.format(getString(R.string.reviews_description), dear);

                // description
                TextView tvReviewsDescription = view.findViewById(R.id.tvReviewsDescription);
                tvReviewsDescription.setTextSize(fontSize);
                tvReviewsDescription.setTypeface(fontFamily);
                tvReviewsDescription.setText(reviewsDescription);

                // vote button
                Button vote = view.findViewById(R.id.btnReviewsVote);
                vote.setTextSize(fontSize);
                vote.setTypeface(fontFamily);
                vote.setOnClickListener(this);


                setLayoutVisibility(view, true, false, false);
                break;
            case Header:
                TextView listHeader = view.findViewById(R.id.tvReviewsListHeader);
                listHeader.setText(holder.title);
                listHeader.setTextColor(getThemeAccentColor());
                // The header is the base size plus 5, plus 4 more on tablets, so a base of 16
                // gives 21 on a phone and 25 on a tablet.
                listHeader.setTextSize(fontSize + 5 + (DeviceUtils.isTablet(getActivity()) ? 4 : 0));
                listHeader.setTypeface(fontFamily);

                setLayoutVisibility(view, false, true, false);
                break;
            case Review:

                // set texts and fonts
                setTextAndFont(view, R.id.tvReviewsListUsername, holder.username, fontSize - 2, fontFamily);
                setTextAndFont(view, R.id.tvReviewsListTitle, holder.title, fontSize, fontFamily);
                setTextAndFont(view, R.id.tvReviewsListDescription, holder.description, fontSize, fontFamily);

                TextView titleTextView = view.findViewById(R.id.tvReviewsListTitle);

                // A null or empty title hides the title line; otherwise it is made bold, because
                // setTextAndFont just applied the plain typeface.
                if (holder.title == null || holder.title.length() == 0) titleTextView.setVisibility(View.GONE);
                else{
                    titleTextView.setTypeface(fontFamily, Typeface.BOLD);
                    titleTextView.setVisibility(View.VISIBLE);
                }

                // set star value
                ImageView[] starImageViews = {
                        view.findViewById(R.id.ivReviewsListReviewCardStar1),
                        view.findViewById(R.id.ivReviewsListReviewCardStar2),
                        view.findViewById(R.id.ivReviewsListReviewCardStar3),
                        view.findViewById(R.id.ivReviewsListReviewCardStar4),
                        view.findViewById(R.id.ivReviewsListReviewCardStar5)};

                // Index 0 is filler so that colors[rating] maps ratings 1 to 5 directly, and the
                // rating must lie in that range to index the array.
                String[] colors = {"zero index, nothing", "#d36259", "#ef7e14", "#ffc105", "#bfd047", "#0e9d58"};

                // For rating 3, stars 1 to 3 are shown and stars 4 and 5 hidden, and all five are
                // tinted with colors[3]. The tint depends only on the rating, not on the star.
                for(int i = 1; i <= 5; i++) {
                    ImageView imageViewStar = starImageViews[i-1];
                    if(holder.rating >= i) imageViewStar.setVisibility(View.VISIBLE);
                    else imageViewStar.setVisibility(View.GONE);

                    String color = colors[holder.rating];
                    imageViewStar.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
                }

                // set image
                ImageView imageViewReviewsListReviewCardUserPicture = view.findViewById(R.id.ivReviewsListReviewCardUserPicture);
                // Glide loads the URL into the view and shows the anonymous drawable both while
                // loading and on failure.
                Glide.with(this)
                        .load(holder.imageUrl)
                        .placeholder(R.drawable.anonymous)
                        .error(R.drawable.anonymous)
                        .into(imageViewReviewsListReviewCardUserPicture);

                setLayoutVisibility(view, false, false, true);
                break;
        }
    }

    /**
     * Every click opens the same fixed URL through the intent from Intents.getBrowsable; in this
     * class, only the vote button registers this listener.
     */
    @Override
    public void onClick(View button) {
        String url = "market://details?id=com.raltarex";
        Intent intent = Intents.getBrowsable(url);
        startActivity(intent);
    }


    /**
     * Downloads the image of params[0] into files_reviews under its hashed name, skipping the
     * download when a non-empty file is already there. Exceptions are printed and swallowed.
     */
    private class DownloadImage extends AsyncTask<ReviewsHolder, Void, Void> {
        @Override
        protected Void doInBackground(ReviewsHolder... params) {
            try {
                ReviewsHolder reviewsHolder = params[0];
                File file = new File(getFilesFolder(getActivity()) + "/" + reviewsHolder.hashedImageName);

                if (!file.exists() || file.length() <= 0) {
                    Bitmap image = downloadImage(reviewsHolder);
                    if (image != null) {
                        saveImageFile(getActivity(), image, reviewsHolder.hashedImageName);
                    } else {
                        Out.w("Could not download " + reviewsHolder.imageUrl);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Writes the bitmap as PNG into files_reviews, replacing any file with the same name;
     * exceptions are printed, not thrown.
     */
    private static void saveImageFile(Context context, Bitmap bitmap, String outputFileName) {
        try {
            FileOutputStream fos = new FileOutputStream(getFilesFolder(context) + "/" + outputFileName);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a blank URL or on any failure, including a non-HTTP URL whose connection
     * cannot be cast to HttpURLConnection and a stream BitmapFactory cannot decode.
     */
    private static Bitmap downloadImage(ReviewsHolder reviewsHolder) {
        Bitmap mIcon = null;
        InputStream is = null;

        try {
            String imageUrl = reviewsHolder.imageUrl;

            if (imageUrl == null || imageUrl.trim().length() == 0) {
                Out.w("downloadImage - > url should not be null. title = " + reviewsHolder.title + " user name = " + reviewsHolder.username);
                return null;
            }

            URL url = new URL(imageUrl);
            // Firebase Performance wraps the connection so the request is recorded, and the
            // wrapped connection is still cast to HttpURLConnection below.
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.connect();
            is = httpConnection.getInputStream();

            mIcon = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return mIcon;
    }

    /**
     * Finds the app's data directory through PackageManager and returns its files_reviews
     * subfolder, creating the folder when it is not already a directory.
     */
    private static String getFilesFolder(Context context) {
        PackageManager m = context.getPackageManager();
        String s = context.getPackageName();
        String dataDir = null;

        try {
            PackageInfo p = m.getPackageInfo(s, 0);
            dataDir = p.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        File folder = new File(dataDir + "/files_reviews");
        boolean isDirectory = folder.isDirectory();

        if (!isDirectory) {
            folder.mkdir();
        }

        return folder.getPath();
    }

    private void setTextAndFont(View view, int resourceId, String text, int fontSizeValue, Typeface fontFamilyTypeFace) {
        TextView tv = view.findViewById(resourceId);
        tv.setText(text);
        tv.setTextSize(fontSizeValue);
        // A null typeface leaves the view's current typeface in place.
        if (fontFamilyTypeFace != null) tv.setTypeface(fontFamilyTypeFace);
    }

    /**
     * Each of the three call sites passes exactly one true flag.
     */
    private void setLayoutVisibility(View view, boolean descriptionVisible, boolean headerVisible, boolean reviewCardVisible) {
        view.findViewById(R.id.llReviewsListDescription).setVisibility(descriptionVisible ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.llReviewsListHeader).setVisibility(headerVisible ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.llReviewsListReviewCard).setVisibility(reviewCardVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Resolves colorAccent from the activity theme, following references, and returns black when
     * the attribute is not found.
     */
    int getThemeAccentColor() {
        int colorValue = Color.BLACK;
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        if (theme.resolveAttribute(R.attr.colorAccent, typedValue, true)) {
            colorValue = typedValue.data;
        }
        return colorValue;
    }

    private void configureFooter() {
    }

    protected void configureList() {
    }
}
