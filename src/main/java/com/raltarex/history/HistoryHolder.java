/*
 * One history row, copied from the database cursor's columns.
 */
package com.raltarex.history;

class HistoryHolder {
	long id;
	String word;
	long count;
	public String hash;
	public String update_date;
	public long synced;
}
