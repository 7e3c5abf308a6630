/*
 * Stand-in for the blog (https://blog.example/): its RSS feed (/feed/), which the app reads for the
 * newest article (blog.SilentDownloads), and the pages that the Blog page's web view shows and
 * follows: the home page (the newest articles), the list of all articles (/articole/) and each
 * article's page (/address/), all from the articles of stubs/server/data/blog.txt, newest first.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class Blog {
    static final String HOME = "https://blog.example/";

    /** The feed or the page at this path, or null (404) for any other path. */
    static String answer(File dir, String path) throws IOException {
        List<String[]> articles = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, "data/blog.txt").toPath())) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) articles.add(line.trim().split("\\|", 3));
        }
        articles.sort((a, b) -> b[0].compareTo(a[0]));
        if (path.equals("/feed/")) return feed(articles);
        String title = path.equals("/") ? "Blog" : "Articole";
        String date = "";
        List<String[]> listed = path.equals("/") ? articles.subList(0, Math.min(3, articles.size())) : articles;
        if (!path.equals("/") && !path.equals("/articole/")) {
            listed = new ArrayList<>();
            title = null;
            for (String[] a : articles) {
                if (path.equals("/" + a[1] + "/")) {
                    title = a[2];
                    date = "<time>" + a[0] + "</time>";
                }
            }
            if (title == null) return null;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Dictionary.escape(title) + " – Jane Doe</title></head><body><nav><a href=\""
                + HOME + "\">Blog</a> <a href=\"" + HOME + "articole/\">Articole</a></nav><h1>" + Dictionary.escape(title) + "</h1>" + date + "<ul>");
        for (String[] a : listed) {
            html.append("<li><a href=\"").append(HOME).append(a[1]).append("/\">").append(Dictionary.escape(a[2])).append("</a> <time>").append(a[0]).append("</time></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private static String feed(List<String[]> articles) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Blog</title><link>" + HOME + "</link>");
        for (String[] a : articles) {
            rss.append("<item><title>").append(Dictionary.escape(a[2])).append("</title><link>").append(HOME).append(a[1]).append("/</link><pubDate>")
                    .append(LocalDate.parse(a[0]).atStartOfDay().atOffset(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.US)))
                    .append("</pubDate></item>");
        }
        return rss.append("</channel></rss>").toString();
    }
}
