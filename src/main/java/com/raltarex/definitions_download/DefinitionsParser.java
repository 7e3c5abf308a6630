/*
 * Splits a pipe-delimited definitions reply into DefinitionHolder entries using a small state
 * machine. Numeric fields end at a '|' and are collected code point by code point in a buffer. The
 * source name and the definition are read by their declared lengths, so they may contain '|'. Any
 * exception stops parsing and appends one error entry to whatever was parsed so far. When a
 * callback is available, the error is also reported through tracking.
 */
package com.raltarex.definitions_download;

import android.content.Context;

import com.selnerix.Debug;
import com.raltarex.DefinitionHolder;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.library.R;
import com.raltarex.utils.DeviceInfo;
import com.torrazo.tracking.TrackingKey;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefinitionsParser {
	enum State {
		sourceId, sourceLength, sourceName, definitionId, definitionLength, definition
	}
	
	// Records are laid out as: sourceId|sourceNameLength|sourceName|definitionId|definitionLength|definition
	public static List<DefinitionHolder> parseDefinitions (Context context, ICommunicationWithFragments iCommunicationWithFragments, StringBuilder definitionString_def, String searchWord) {
		final int definitionStringLength = definitionString_def.length();
		State state = State.sourceId;
		List<DefinitionHolder> parsedDefinitions = new ArrayList<>();
		
		// Caps a single delimited field at 51,200 code points; a longer field throws
		// ArrayIndexOutOfBoundsException, which the catch turns into an error entry.
		final int max_buffer_size = 1_024 * 50;
		int bufferPos = 0;
		int[] buffer = new int[max_buffer_size];
		int defSize;
		
		DefinitionHolder def = null;
		
		try {
			for (int codePointPosition = 0; codePointPosition < definitionStringLength; codePointPosition++) {
				
				int codePoint = definitionString_def.codePointAt (codePointPosition);
				
				if (codePoint != '|') {
					buffer[bufferPos] = codePoint;
					bufferPos++;
					continue;
				}
				
				switch (state) {
					case sourceId:
						String sourceIdStr = new String(buffer, 0, bufferPos);
						def = new DefinitionHolder();
						def.word = searchWord;
						def.sourceId = Long.parseLong (sourceIdStr);
						state = State.sourceLength;
						break;
					case sourceLength:
						defSize = Integer.parseInt(new String(buffer, 0, bufferPos));
						// Worked example for "5|3|DEX|42|4|abcd6|...": the '|' after 3 sits at
						// index 3, so the name spans 4 to 7 and gives "_DEX". Setting the position
						// to 7 lets the loop's increment skip the '|' there.
						codePointPosition++;
						int sourceEnd = defSize + codePointPosition;
						def.source = "_" + definitionString_def.substring(codePointPosition, sourceEnd);
						state = State.definitionId;
						codePointPosition = sourceEnd;
						break;
					case definitionId:
						def.id = Long.parseLong (new String(buffer, 0, bufferPos));
						state = State.definitionLength;
						break;
					case definitionLength:
						// Continuing the example, the '|' after 4 is at 12, and four code points
						// from 13 are read as "abcd". The position ends on 16, so the next
						// record's id starts at 17 with no separator.
						defSize = Integer.parseInt (new String(buffer, 0, bufferPos));
						codePointPosition++;
						StringBuilder stringBuilder = new StringBuilder(defSize / 10 + defSize);
						int offset = 0;
						for (int i = 0; i < defSize; i++) {
							int checkPosition = codePointPosition + offset;
							if (definitionString_def.length() <= checkPosition) {
								Debug.d ("Out of bounds, i = " + codePointPosition + ", offset = " + offset + ", times = " + i);
								break;
							}
							int checkCodePoint = definitionString_def.codePointAt (checkPosition);
							stringBuilder.appendCodePoint (checkCodePoint);
							// The length counts code points, so a surrogate pair advances offset
							// by two chars; the decrement below makes the outer increment land
							// just past the text.
							offset += Character.charCount (checkCodePoint);
						}
						offset--;
						codePointPosition += offset;
						
						def.definition = stringBuilder.toString().replace("\u25fc", "");
						parsedDefinitions.add (def);
						
						state = State.sourceId;
						break;
					default:
						throw new RuntimeException("parseDefinitions: unexpected switch case (" + state + ")");
				}
				bufferPos = 0;
			}
		} catch (Exception ex) {
			Debug.ex(ex);
			if (def == null) {
				def = new DefinitionHolder();
			}
			// Fixed id marking the error entry. It goes onto the last holder created, or onto a
			// new one when none was created.
			def.id = 998877675L;
			if (def.word == null) {
				def.word = searchWord;
			}
			String errorText;
			// Synthesis sources get the error as an HTML heading; other sources get it in the
			// @-delimited markup.
			if (def.source != null && def.source.contains(context.getString(R.string.sinteza_dictionary))) {
				errorText = "<h3 class='tree-heading'><div>eroare</div></h3> Eroare de parsare defini\u021bie.";
			} else {
				errorText = "@eroare@ Eroare de parsare defini\u021bie.";
			}
			if (def.definition == null) {
				def.definition = errorText;
			} else {
				def.definition = def.definition + " " + errorText;
			}
			parsedDefinitions.add (def);
			
			// Tracking runs only when both a context and a callback are present; the payload
			// carries the stack trace, exception text, word and device info.
			if (iCommunicationWithFragments != null && context != null) {
				Map<String, Object> trackingData = new HashMap<>();
				StringWriter stackTraceWriter = new StringWriter();
				ex.printStackTrace(new PrintWriter(stackTraceWriter));
				trackingData.put("stackTrace", stackTraceWriter.toString());
				trackingData.put("exception", ex.toString());
				trackingData.put("word", searchWord);
				trackingData.putAll(DeviceInfo.getInfoAsMap(context, null));
				iCommunicationWithFragments.trackEvent(TrackingKey.definitionParseError, trackingData);
			}
		}
		
		// Input that ends mid-record adds nothing for that record, and empty input yields an empty
		// list.
		return parsedDefinitions;
	}
}
