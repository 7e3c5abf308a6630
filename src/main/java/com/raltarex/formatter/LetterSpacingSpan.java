/*
 * A text span that sets TextPaint letter spacing, in ems, both when text is measured and when it
 * is drawn, so layout widths match what is painted. It can be written to and read back from a
 * Parcel as a single float under a custom span type id.
 */
package com.raltarex.formatter;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class LetterSpacingSpan extends MetricAffectingSpan implements ParcelableSpan {

    private final static int SPAN_TYPE_ID = 1001;

    private float letterSpacing;

    public LetterSpacingSpan(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    /**
     * Reads exactly the one float that writeToParcel writes, so the two must change together.
     */
    public LetterSpacingSpan(Parcel src) {
        letterSpacing = src.readFloat();
    }

    @Override
    public int getSpanTypeIdInternal() {
        // The internal methods only delegate, so the id and parcel format are defined in one
        // place.
        return getSpanTypeId();
    }

    @Override
    public void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(letterSpacing);
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        apply(ds);
    }

    @Override
    public void updateMeasureState(TextPaint ds) {
        apply(ds);
    }

    private void apply(TextPaint ds) {
        ds.setLetterSpacing(letterSpacing);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getSpanTypeId() {
        return SPAN_TYPE_ID;
    }
}
