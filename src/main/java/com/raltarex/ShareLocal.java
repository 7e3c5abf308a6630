package com.raltarex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Shares a file of the app with other apps through the app's FileProvider.
 */
public class ShareLocal {

    /**
     * Opens the share chooser titled name for file, which must lie in a folder that the
     * FileProvider paths cover. The type comes from the file extension (a .png is image/png), and
     * the receiving app gets read access to the content URI.
     */
    public static void file(Context context, String name, File file) {
        Uri contentUri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), file);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(context.getContentResolver().getType(contentUri));
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(intent, name));
    }
}
