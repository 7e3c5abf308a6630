package com.raltarex;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    @Test
    public void bothProvidersServeTheLocalFileTheirUrisName() throws Exception {
        Application app = AppHost.prepare();
        File file = new File(app.getCacheDir(), "bookmarks.html");
        Files.write(file.toPath(), "<p>casă</p>".getBytes(StandardCharsets.UTF_8));

        Uri local = Uri.parse("content://com.raltarex.localfile" + file.getAbsolutePath());
        Uri shared = FileProvider.getUriForFile(app, app.getString(R.string.file_provider_authority), file);
        for (Uri uri : new Uri[]{local, shared}) {
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                assertEquals("<p>casă</p>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertEquals("text/html", app.getContentResolver().getType(uri));
        }
    }
}
