/*
 * Rank change of a word against the previous list; New marks words not found there.
 */
package com.raltarex.mostsearched;

public class Trending {

	static enum Trend {
		Up,Down,Same,New
	}
}
