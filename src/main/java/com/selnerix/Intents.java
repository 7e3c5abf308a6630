package com.selnerix;

import android.content.Intent;
import android.net.Uri;

public final class Intents {

    /**
     * Opens the URL in whatever handles it: a browser, or the store for market:// links.
     */
    public static Intent getBrowsable(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }
}
