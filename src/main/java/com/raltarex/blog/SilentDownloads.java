package com.raltarex.blog;

import android.content.Context;
import android.os.AsyncTask;

import com.selnerix.FileUtil;
import com.selnerix.NetUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public class SilentDownloads {

    /**
     * The blog's RSS feed; its first item is the newest article.
     */
    private static final String BLOG_FEED = "https://blog.example/feed/";

    /**
     * Starts the background download of the newest article's details into Blog.ARTICLE_DETAILS
     * (link on the first line, title on the second) and returns immediately.
     */
    public static void DownloadBlog(Context context) {
        DownloadBlog(context, null);
    }

    /**
     * onDownloaded runs on the main thread once the attempt is over, whether or not it got
     * anything.
     */
    static void DownloadBlog(Context context, Runnable onDownloaded) {
        new DownloadBlog_Silent(context, onDownloaded).execute();
    }

    private static class DownloadBlog_Silent extends AsyncTask<Void, Void, String> {
        private final Context context;
        private final Runnable onDownloaded;

        DownloadBlog_Silent(Context context, Runnable onDownloaded) {
            this.context = context;
            this.onDownloaded = onDownloaded;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Offline: nothing is fetched and the stored details stay as they are.
                if (!NetUtils.isConnected(context)) {
                    return null;
                }
                // Timeout is in milliseconds. The XML parser keeps the text of <link>, which
                // the HTML parser treats as an empty tag.
                Document doc = Jsoup.connect(BLOG_FEED).timeout(10 * 1000).parser(Parser.xmlParser()).get();
                Element item = doc.selectFirst("item");
                if (item == null) {
                    return null;
                }
                return item.selectFirst("link").text().trim() + "\n" + item.selectFirst("title").text().trim();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String articleDetails) {
            super.onPostExecute(articleDetails);
            try {
                if (articleDetails != null) {
                    FileUtil.writeString(context, Blog.ARTICLE_DETAILS, articleDetails);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (onDownloaded != null) {
                onDownloaded.run();
            }
        }
    }
}
