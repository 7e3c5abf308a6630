/*
 * Draws a filled oval that covers the drawable's size, with an optional single string centred on
 * it. Callers style it by changing the two exposed Paint objects. They then set the text with
 * setLetter. The shape is drawn on every draw call, and the text only when a letter is set.
 */
package com.raltarex.moaracuvintelor;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class LetterOvalDrawable extends Drawable {

    private final Paint textPaint = new Paint();
    private final Paint shapePaint = new Paint();
    private String letter;
    private final Rect textRect;

    public LetterOvalDrawable() {
        textPaint.setAntiAlias(true);
        shapePaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);

        textRect = new Rect();
    }

    public LetterOvalDrawable(float textSize, Typeface typeface) {
        textPaint.setAntiAlias(true);
        shapePaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);

        textRect = new Rect();

        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final float width = bounds.width();
        final float height = bounds.height();

        final RectF rect = new RectF(0, 0, width, height);
        // The corner radii equal the full width and height, so the rounding swallows the straight
        // edges and leaves an oval. The shape is placed at the canvas origin, using only the
        // bounds' size and not their offset.
        canvas.drawRoundRect(rect, rect.right, rect.bottom, shapePaint);

        // When no letter is set, only the oval is drawn.
        if (letter == null) {
            return;
        }

        // Draw the letter in the canvas
        textPaint.getTextBounds(letter, 0, letter.length(), textRect);
        final float textWidth = textRect.width();
        final float textHeight = textRect.height();
        // Centring uses the measured glyph box. For 100x100 bounds, a box with left 2 and width 40
        // gives x = 50 - 20 - 2 = 28, so the ink spans 30 to 70.
        final float textX = (width / 2F) - (textWidth / 2F) - textRect.left;
        // The box is measured from the baseline. With height 50 and bottom 0, y = 50 + 25 - 0 =
        // 75, so the ink spans 25 to 75.
        final float textY = (height / 2F) + (textHeight / 2F) - textRect.bottom;

        canvas.drawText(letter, textX, textY, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        shapePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Only the shape gets the filter; the text keeps its own colours.
        shapePaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setLetter(String letter) {
        // An empty string counts as no letter.
        if (letter == null || letter.length() < 1) {
            this.letter = null;
        } else {
            this.letter = letter;
        }
    }

    /**
     * This returns the live Paint, so colour changes show on the next draw.
     */
    public Paint getShapePaint() {
        return shapePaint;
    }

    public Paint getTextPaint() {
        return textPaint;
    }
}
