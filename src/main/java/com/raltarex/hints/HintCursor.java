/*
 * Presents an array of hint strings as a read-only Android cursor with two columns. Each row is
 * one array element: getString and toString return the element at the current row for any column,
 * and all numeric getters return zero. The row comes from AbstractCursor's position, so callers
 * move the cursor before reading.
 */
package com.raltarex.hints;

import android.database.AbstractCursor;

public class HintCursor extends AbstractCursor {

	public static final String[] columnNames;
	static {
		columnNames = new String[] {"inflection", "_id"};
	}
	
	public final String[] hints;
	
	public HintCursor(String[] hints) {
		this.hints = hints;
	}
	
	@Override
	public double getDouble(int column) {
		return 0;
	}

	@Override
	public float getFloat(int column) {
		return 0;
	}

	@Override
	public int getInt(int column) {
		return 0;
	}

	@Override
	public long getLong(int column) {
		return 0;
	}

	@Override
	public short getShort(int column) {
		return 0;
	}

	@Override
	public String getString(int column) {
		if(hints == null){
			return null;
		} else {
			// The column is ignored. Reading before any move uses the starting position of -1 and
			// fails.
			return hints[this.mPos];
		}
	}
	
	@Override
	public String toString() {
		if(hints == null){
			return null;
		} else {
			return hints[this.mPos];
		}
	}

	@Override
	public boolean isNull(int column) {
		return false;
	}

	@Override
	public int getCount() {
		if(hints == null){
			return 0;
		}
		return hints.length;
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

}
