/*
 * Exposes a string array as a Cursor for adapters that expect one. The row count is the array
 * length, and the row position comes from AbstractCursor's mPos.
 */
package com.raltarex;

import android.database.AbstractCursor;

/**
 * Cursor over an array of hints; every string column returns the current hint.
 */
public class HintCursor extends AbstractCursor {
	public HintCursor(String[] inflections) {
		this.hints = inflections;
	}

	public final String[] hints;

	@Override
	public double getDouble(int arg0) {
		return 0;
	}

	@Override
	public float getFloat(int arg0) {
		return 0;
	}

	@Override
	public int getInt(int arg0) {
		return 0;
	}

	@Override
	public long getLong(int arg0) {
		return 0;
	}

	@Override
	public short getShort(int arg0) {
		return 0;
	}

	@Override
	public String getString(int arg0) {
		// The column index is ignored: every column reads the current row's hint, so the
		// inflection and _id columns hold the same string.
		return hints == null ? null : hints[this.mPos];
	}

	public String toString() {
		return hints == null ? null : hints[this.mPos];
	}

	@Override
	public boolean isNull(int arg0) {
		return false;
	}

	@Override
	public int getCount() {
		return hints == null ? 0 : hints.length;
	}

	static final String[] columnNames = new String[] { "inflection", "_id" };

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

}
