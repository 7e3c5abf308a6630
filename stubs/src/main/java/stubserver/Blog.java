/*
 * Stand-in for the blog's RSS feed (https://blog.example/feed/), which the app reads for the newest
 * article (blog.SilentDownloads): the articles of stubs/server/data/blog.txt, newest first.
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

    static String feed(File dir) throws IOException {
        List<String[]> articles = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, "data/blog.txt").toPath())) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) articles.add(line.trim().split("\\|", 3));
        }
        articles.sort((a, b) -> b[0].compareTo(a[0]));
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Blog</title><link>" + HOME + "</link>");
        for (String[] a : articles) {
            rss.append("<item><title>").append(Dictionary.escape(a[2])).append("</title><link>").append(HOME).append(a[1]).append("/</link><pubDate>")
                    .append(LocalDate.parse(a[0]).atStartOfDay().atOffset(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.US)))
                    .append("</pubDate></item>");
        }
        return rss.append("</channel></rss>").toString();
    }
}
