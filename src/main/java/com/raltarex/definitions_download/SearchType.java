/*
 * Lists three search kinds, each with a numeric code that toString returns and fromValue maps
 * back, yielding null for unknown codes.
 */
package com.raltarex.definitions_download;

public enum SearchType {
	DEFINITIONS(1), DEFINITIONS_TEXT(2), SYNTHESIS(3);
	
	public final int value;
	
	SearchType(int value) {
		this.value = value;
	}

	public static SearchType fromValue (int value) {
		for (SearchType searchType : SearchType.values()) {
			if (searchType.value == value) {
				return searchType;
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
