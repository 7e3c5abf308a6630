/*
 * Turns the on-screen word-of-the-day or word-of-the-month card into a PNG and shares it. Starting
 * at the clicked view's parent, it walks up the view tree to find the header and the definition
 * holder. It renders each to a bitmap and draws both on a canvas filled with the theme's primary
 * color. The result is written to FileUtil's root path under a name built from the title and date,
 * passed to ShareLocal.file, and reported through the hosting activity. Any exception becomes a
 * toast and a log entry.
 */
package com.raltarex.cuvinteledexonline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnerix.FileUtil;
import com.selnerix.Out;
import com.raltarex.ShareLocal;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.library.cuvinteledexonline.R;
import com.raltarex.theme.ThemeUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class WordOfTheBase_ShareAsBitmap {

    /**
     * Must be the hosting activity: it is cast to ICommunicationWithFragments for tracking, and a
     * failing cast ends in the catch as a toast.
     */
    private Context context;

    public WordOfTheBase_ShareAsBitmap(Context context) {
        this.context = context;
    }

    public void shareAsBitmap(View clickedView, boolean isWotD) {

        new ImageView(context);

        // Calculate a padding
        int padding = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        int paddingHeader = 2 * padding;

        // Convert header to bitmap
        View llWotHeader = null;
        View searchLocation = (View) clickedView.getParent();
        // Each ancestor's subtree is searched, nearest first, so the matching header closest to
        // the clicked view wins.
        while (searchLocation != null) {
            if (isWotD)
                llWotHeader = searchLocation.findViewById(R.id.llWordOfTheDayHeader);
            else
                llWotHeader = searchLocation.findViewById(R.id.llWordOfTheMonthHeader);

            if (llWotHeader != null) break;
            searchLocation = (View) searchLocation.getParent();
        }
        Bitmap bmHeader = convertViewToBitmap(llWotHeader);

        // Convert card holder to bitmap
        searchLocation = (View) clickedView.getParent();
        View llWotDefinitionHolder = llWotHeader;
        // The same upward search finds the definition holder, which also supplies the date text.
        while (searchLocation != null) {
            llWotDefinitionHolder = searchLocation.findViewById(R.id.llWordOfThe_DefinitionHolder);

            if (llWotDefinitionHolder != null) break;
            searchLocation = (View) searchLocation.getParent();
        }
        Bitmap bmDefinitionHolder = convertViewToBitmap(llWotDefinitionHolder);

        // Example with padding 16, a 300×100 header and a 320×500 holder: the canvas is 336×664.
        // The header is drawn at (16,32) and the holder at (0,148), leaving 16 pixels below. The
        // holder sits flush left while the header is indented.
        Bitmap bmFinal = Bitmap.createBitmap(
                Math.max(bmDefinitionHolder.getWidth(), bmHeader.getWidth()) + padding,
                bmDefinitionHolder.getHeight() + bmHeader.getHeight() + paddingHeader + paddingHeader,
                bmDefinitionHolder.getConfig());
        Canvas canvas = new Canvas(bmFinal);
        Paint paint = new Paint();
        paint.setColor(ThemeUtil.getColorPrimary(context));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0,
                0,
                Math.max(bmDefinitionHolder.getWidth(), bmHeader.getWidth()) + padding,
                bmDefinitionHolder.getHeight() + bmHeader.getHeight() + paddingHeader + paddingHeader, paint);
        canvas.drawBitmap(bmHeader, padding, paddingHeader, null);
        canvas.drawBitmap(bmDefinitionHolder, 0, paddingHeader + bmHeader.getHeight() + padding, null);

        // Encodes the composite to PNG and decodes it back, replacing bmFinal with the decoded
        // copy; that copy is encoded again below for the file.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmFinal.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        bmFinal = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

        // Get title and date
        String wotTitle = ((TextView) llWotHeader.findViewById(isWotD ? R.id.tvWordOfTheDay_Title : R.id.tvWordOfTheMonth_Title)).getText().toString();
        String wotDate = ((TextView) llWotDefinitionHolder.findViewById(R.id.tvListItemDefinitionDate)).getText().toString();

        // Save to a file
        String pngName = "DEX - " + wotTitle + " - " + wotDate;
        try {

            File filePlace = FileUtil.getRootPath(context);
            File file = new File(filePlace, pngName + ".png");
            // The result of createNewFile is ignored. FileOutputStream truncates an existing file,
            // so sharing the same card twice overwrites the earlier image.
            file.createNewFile();
            FileOutputStream fout = new FileOutputStream(file);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bmFinal.compress(Bitmap.CompressFormat.PNG, 100, bytes);

            try {
                fout.write(bytes.toByteArray());
            } finally {
                // The stream is closed even if the write fails, and the exception still reaches
                // the outer catch.
                fout.close();
            }

            // Share this file
            ShareLocal.file(context, pngName, file);

            // Track
            ((ICommunicationWithFragments) context).trackEventShareDefinitionAsImage(wotDate);
        } catch (Exception ex) {
            Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
            Out.ex(ex);
        }
    }

    /**
     * Convert View to Bitmap
     */
    private static Bitmap convertViewToBitmap(View view) {
        // Enables the drawing cache and returns its bitmap. If the cache is null, the view is
        // instead drawn into a new ARGB_8888 bitmap of its current size. The cache stays enabled
        // afterwards.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bmp = view.getDrawingCache();
        if (bmp == null) {
            bmp = loadLargeBitmapFromView(view);
        }
        return bmp;
    }

    private static Bitmap loadLargeBitmapFromView(View v) {
        // Needs a laid-out view, because createBitmap throws for a zero width or height.
        Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        v.draw(canvas);
        return returnedBitmap;
    }

}
