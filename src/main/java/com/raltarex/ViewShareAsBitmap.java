package com.raltarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.selnerix.Debug;
import com.selnerix.FileUtil;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Share a view as a {@link Bitmap}.
 */
public class ViewShareAsBitmap {
	
	private Context ctx;
	
	public ViewShareAsBitmap(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Share <code>view</code> as a bitmap and track an event.
	 * <p>The bitmap is padded by {@link R.dimen#activity_horizontal_margin} on a background from 
	 * {@link ThemeUtil#getColorPrimary(Context)}.
	 * @param name used for the png file and the share.
	 */
	public void shareAsBitmap (View view, String name) {
		new ImageView(ctx);
		
		// The dimension is in pixels and is truncated to int.
		int space = (int) ctx.getResources().getDimension( R.dimen.activity_horizontal_margin );
		Bitmap temp = convertViewToBitmap(view);
		int width = temp.getWidth();
		int height = temp.getHeight();
		// Both dimensions get padding, on every side. For example, a 1080x600 view with space
		// 48 gives 1176x696, with the view drawn at (48, 48).
		width = width + space + space;
		height = height + space + space;

		Bitmap bitmap = Bitmap.createBitmap( width, height, temp.getConfig());
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor( ThemeUtil.getColorPrimary(ctx) );
		paint.setStyle(Paint.Style.FILL);
		// The background is filled first so the view is drawn over it.
		canvas.drawRect(0, 0, width, height, paint);
		canvas.drawBitmap(temp, space, space, null);		

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		byte[] byteArray = bytes.toByteArray();	
		
		bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		
		// Shorten the name used for the file
		if (name.length() > 30) {
			// Names longer than 30 characters are cut to 29. A name of exactly 30 stays as it is.
			name = name.substring(0, 29);
		}
		
		File root = FileUtil.getRootPath(ctx);		
		
		File file = new File( root , name + ".png");				
		
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byteArray = stream.toByteArray();
			
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(byteArray);
			fos.close();
			
			ShareLocal.file(ctx, name, file);
			
			((ICommunicationWithFragments) ctx).trackEventShareDefinitionAsImage(name);			
		} catch (Exception e) {
			// The user sees the file path and the exception in a toast, and nothing is rethrown.
			Debug.ex("file: " + file, e);
			Toast.makeText(ctx
					, file + " " + e
					, Toast.LENGTH_LONG).show();
		}
	}	
	
	/**
	 * Uses the drawing cache of the view, or draws the view when there is none.
	 */
	private static Bitmap convertViewToBitmap(View view ) {
		view.setDrawingCacheEnabled(true);
	    view.buildDrawingCache();
	    Bitmap bitmap = view.getDrawingCache();
	    // The drawing cache is null when it cannot be built, for example when it would exceed the
	    // maximum cache size. In that case the view is drawn directly.
	    if (bitmap == null) {
	    	bitmap = loadLargeBitmapFromView(view);
	    } 
	    return bitmap;
	}
	
	private static Bitmap loadLargeBitmapFromView(View view) {
	    // The view must be laid out, because a zero width or height makes createBitmap throw
	    // IllegalArgumentException.
	    Bitmap returnedBitmap = Bitmap.createBitmap(	    		
	    		view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888	    		
	    		);
	    Canvas canvas = new Canvas(returnedBitmap);
	    view.draw(canvas);
	    return returnedBitmap;
	}	
}
