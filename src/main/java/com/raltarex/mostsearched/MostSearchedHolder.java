/*
 * Immutable row value holding a word with its count and trend, or a section header when the count
 * equals MostSearched.LIST_HEADER_COUNT.
 */
package com.raltarex.mostsearched;

public class MostSearchedHolder {
	public final String word;
	public final int count;
	public final Trending.Trend trend;
	
	public MostSearchedHolder(String word, int count, Trending.Trend trend) {
		super();
		this.word = word;
		this.count = count;
		this.trend = trend;
	}
	
	
	@Override
	public String toString() {
		return "word:" + word + " count:" + count + " trend:" + trend;
	}
}
