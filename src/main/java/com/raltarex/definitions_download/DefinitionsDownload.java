/*
 * Fetches a word's definitions from a remote server and turns the reply into DefinitionHolder
 * entries. startDownload fills the URL pattern with the word and the search type code, then queues
 * the request through OkHttp with Firebase tracing. All response handling runs on OkHttp's
 * callback thread. The server index picks the parser: index 2 gets JSON with an HTML suggestions
 * fallback, and any other index gets the pipe-delimited text parser. Results are stored in fields
 * that the failure and success callbacks read back through the getters. A user cancel flag is
 * checked before each phase and before success is reported.
 */
package com.raltarex.definitions_download;

import android.content.Context;

import com.selnerix.Debug;
import com.selnerix.Out;
import com.raltarex.DefinitionHolder;
import com.raltarex.app.ICommunicationWithFragments;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class DefinitionsDownload {
	private final OkHttpClient okHttpClient;
	/**
	 * Raw response text, set only for server index 1 when parsing yielded at least one definition;
	 * otherwise it stays null.
	 */
	private String definition_db_text;
	private final String urlToDefinitions;
	private final String urlToDefinitionsHtml;
	private final ICommunicationWithFragments iCommunicationWithFragments;
	private final String word;
	private final String word_with_diacritics;
	private final Context context;
	private final String userAgent;
	private final SearchType searchType;
	private final OnDefinitionsDownloadFailed onDefinitionsDownloadFailed;
	private final OnDefinitionsDownloadSuccess onDefinitionsDownloadSuccess;
	/**
	 * Written on the callback thread; null until a successful response has been parsed.
	 */
	private List<DefinitionHolder> parsedDefinitions;
	/**
	 * Set before most failure callbacks; the 404 path for server index 2 leaves it as it was.
	 */
	private String errorMessage;
	private volatile boolean canceledByNewThread;
	/**
	 * Volatile because the caller sets it on its own thread while the OkHttp callback thread reads
	 * it.
	 */
	private volatile boolean canceledByUser;
	
	/**
	 * Selects how the reply is parsed: 2 means JSON, and any other value means the text parser; 1
	 * also keeps the raw text.
	 */
	private int DEX_REMOTE_SERVER_INDEX;

	public DefinitionsDownload(Context context, ICommunicationWithFragments iCommunicationWithFragments, OkHttpClient okHttpClient, int DEX_REMOTE_SERVER_INDEX, String urlToDefinitions, String urlToDefinitionsHtml, String userAgent, String word, String word_with_diacritics, SearchType searchType, OnDefinitionsDownloadFailed onDefinitionsDownloadFailed, OnDefinitionsDownloadSuccess onDefinitionsDownloadSuccess) {
		this.context = context;
		this.okHttpClient = okHttpClient;
		this.iCommunicationWithFragments = iCommunicationWithFragments;
		this.DEX_REMOTE_SERVER_INDEX = DEX_REMOTE_SERVER_INDEX;
		this.urlToDefinitions = urlToDefinitions;
		this.urlToDefinitionsHtml = urlToDefinitionsHtml;
		this.userAgent = userAgent;
		this.word = word;
		this.word_with_diacritics = word_with_diacritics;
		this.searchType = searchType;
		this.onDefinitionsDownloadFailed = onDefinitionsDownloadFailed;
		this.onDefinitionsDownloadSuccess = onDefinitionsDownloadSuccess;
	}

	/**
	 * Returns at once, and the callback runs later on an OkHttp worker thread. Each call
	 * overwrites this instance's result and error fields.
	 */
	public void startDownload() {
		final Date t1 = new Date();
		// Placeholder {0} receives the word with diacritics and {1} the numeric search type, so
		// DEFINITIONS fills in 1.
		final String urlFormatted = MessageFormat.format (getUrlToDefinitions(), word_with_diacritics, searchType.value);
		Request request = new Request.Builder().header("User-Agent", userAgent).url (urlFormatted).build();
		Call call = okHttpClient.newCall (request);
		FirebasePerfOkHttpClient.enqueue(call, new Callback() {
			@Override
			public void onFailure (Call call, IOException e) {
				// OkHttp also reports cancelled calls here, so both cancel sources are checked
				// before the IOException is treated as a real failure.
				if (!DefinitionsDownload.this.canceledByUser && !call.isCanceled()) {
					DefinitionsDownload.this.errorMessage = e.getMessage();
					onDefinitionsDownloadFailed.onDefinitionsDownloadFailed (DefinitionsDownload.this);
				}
			}
			
			@Override
			public void onResponse (Call call, Response response) throws IOException {
				if (!DefinitionsDownload.this.canceledByUser && !call.isCanceled()) {
					if (!response.isSuccessful()) {
						// A 404 from the JSON server is reported without reading the body or
						// setting an error message.
						if (DEX_REMOTE_SERVER_INDEX == 2 && response.code() == 404) {
							response.close();
							onDefinitionsDownloadFailed.onDefinitionsDownloadFailed (DefinitionsDownload.this);
						} else {
							DefinitionsDownload.this.errorMessage = response.code() + " " + response.message() + " " + response.body().string();
							onDefinitionsDownloadFailed.onDefinitionsDownloadFailed (DefinitionsDownload.this);
						}
						return;
					}
					
					if (!DefinitionsDownload.this.canceledByUser && !call.isCanceled()) {
						final Date t2 = new Date();
						String responseString = response.body().string();
						response.body().close();
						final Date t3 = new Date();
						try {
							if (!DefinitionsDownload.this.canceledByUser && !call.isCanceled()) {
								final Date t4_DexParserStart = new Date();

								// Malformed JSON or missing keys throw JSONException, which the
								// catch below turns into a failure callback.
								if (DEX_REMOTE_SERVER_INDEX == 2) {
									JSONObject jsonObject = new JSONObject (responseString);
									parsedDefinitions = DefinitionsParserJson.parseDefinitions (jsonObject, word_with_diacritics);
									
									// No definitions found: fall back to the HTML page to offer suggestions
									if (parsedDefinitions.size() == 0) {
										// Uses a separate client with 20-second connect and read
										// timeouts; execute blocks this callback thread until the
										// page arrives or a timeout fires.
										OkHttpClient okHttpClient_HTML = new OkHttpClient.Builder().connectTimeout (20L, TimeUnit.SECONDS).readTimeout (20L, TimeUnit.SECONDS).build();

										String urlFormatted_HTML = MessageFormat.format (urlToDefinitionsHtml, word_with_diacritics);
										Request request = new Request.Builder().header("User-Agent", userAgent).url (urlFormatted_HTML).build();
										Response responseHtml = FirebasePerfOkHttpClient.execute(okHttpClient_HTML.newCall (request));
										// On any non-200 reply, parsedDefinitions stays the empty
										// list from the JSON parse, and success is still reported.
										if (responseHtml.code() != 200) {
											Out.d ("responseHtml response.code = " + responseHtml.code());
											responseHtml.close();
										} else {
											String responseString_HTML = responseHtml.body().string();
											responseHtml.body().close();
											parsedDefinitions = DefinitionsParserJson.parseSuggestions (responseString_HTML, word_with_diacritics);
										}
									}
								} else {
									// Holders here get the plain word rather than the diacritics
									// form used in the URL and the JSON path. The text parser
									// catches its own errors and returns an error entry instead of
									// throwing.
									parsedDefinitions = DefinitionsParser.parseDefinitions (context, iCommunicationWithFragments, new StringBuilder(responseString), getWord());
								}
								
								if (!DefinitionsDownload.this.canceledByUser && !call.isCanceled()) {
									final Date t5 = new Date();
									// Timestamps of the request, download and parse phases
									t2.getTime();
									t1.getTime();
									t3.getTime();
									t2.getTime();
									t5.getTime();
									t4_DexParserStart.getTime();
									
									if (DEX_REMOTE_SERVER_INDEX == 1 && parsedDefinitions.size () > 0) {
										definition_db_text = responseString;
									}
									
									onDefinitionsDownloadSuccess.onDefinitionsDownloadSuccess (DefinitionsDownload.this);
								}
							}
						} catch (Exception ex) {
							// Anything thrown inside the try, including from the success callback
							// itself, ends as a failure callback carrying the exception text.
							Debug.ex (ex);
							DefinitionsDownload.this.errorMessage = ex.toString();
							onDefinitionsDownloadFailed.onDefinitionsDownloadFailed (DefinitionsDownload.this);
						}
					}
				}
			}
		});
	}

	public String getWord() {
		return word;
	}

	public String getUrlToDefinitions() {
		return urlToDefinitions;
	}

	public String getWord_with_diacritics() {
		return word_with_diacritics;
	}

	public String getDefinition_db_text () {
		return definition_db_text;
	}

	public SearchType getSearchType() {
		return searchType;
	}

	public List<DefinitionHolder> getParsedDefinitions() {
		return parsedDefinitions;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isCanceledByUser() {
		return canceledByUser;
	}

	/**
	 * Only suppresses later callbacks; the queued Call itself keeps running.
	 */
	public void setCanceledByUser(boolean canceledByUser) {
		this.canceledByUser = canceledByUser;
	}
}
