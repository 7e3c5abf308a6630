/*
 * Fetches dictionary definitions for a word and picks one short line of text to show.
 * getDefinitions reads a local database whose path comes from preferences. Only when that yields
 * nothing does it call a remote server, whose URL template is chosen through Firebase Remote
 * Config, and it parses the body as JSON or as text depending on the server index.
 * select1Definition runs candidates through formatDefinition, which formats a definition and
 * extracts its second line. It keeps the first line of at least 25 characters, preferring certain
 * sources.
 */
package com.raltarex.spanzuratoarea;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;

import androidx.core.util.Pair;

import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.selnerix.UserAgentString;
import com.raltarex.DefinitionHolder;
import com.raltarex.SQL;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.definitions_download.DefinitionsParser;
import com.raltarex.definitions_download.DefinitionsParserJson;
import com.raltarex.definitions_download.SearchType;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.Formatter;
import com.raltarex.library.game.R;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class Definition {

    /**
     * Never throws. The pair's first item is the caught exception, or null on success; the list is
     * empty, or null when a parser returned null, whenever an exception is set.
     */
    public Pair<Exception, List<DefinitionHolder>> getDefinitions(Context context, ICommunicationWithFragments iComm, String query) {
        PreferencesHelper ph = new PreferencesHelper(context);
        SQL sql = new SQL(context);
        sql.databaseFilePath = ph.get(R.string.dict_location_key);

        List<DefinitionHolder> definitions = new ArrayList<>();

        Exception e = null;

        try {
            // If the local database is unavailable, the list stays empty and the remote lookup
            // below runs.
            if(sql.isDatabaseAvailable_Heavy_DontThrow()) {

                Cursor cursor = sql.getCursorForDefinitions(query);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        DefinitionHolder holder = new DefinitionHolder();

                        holder.id = cursor.getInt(cursor.getColumnIndex("_id"));
                        holder.definition = cursor.getString(cursor.getColumnIndex("definition"));
                        holder.source = cursor.getString(cursor.getColumnIndex("source_id"));
                        // Each holder's word is the query itself, not a value read from the row.
                        holder.word = query;

                        definitions.add(holder);
                    }
                    cursor.close();
                }
            }

            // The network is used only when the local database produced no rows.
            if (definitions.size() == 0) {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(40, TimeUnit.SECONDS)
                        .readTimeout(40, TimeUnit.SECONDS)
                        .build();

                String userAgent = UserAgentString.getUserAgent(context, "Android_DEX");
                FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                // The index selects both the URL template key and the parser; e.g. index 1 reads
                // DEX_REMOTE_SERVER_DEFINITIONS_1 and uses the text parser.
                int serverIndex = (int) remoteConfig.getLong("DEX_REMOTE_SERVER_INDEX");
                String definitionsServerName = remoteConfig.getString("DEX_REMOTE_SERVER_DEFINITIONS_" + serverIndex);
                // MessageFormat fills {0} in the template with the query and {1} with the
                // definitions search type value.
                String completeUrl = MessageFormat.format(definitionsServerName, query, SearchType.DEFINITIONS.value);

                Request request = new Request.Builder()
                        .header("User-Agent", userAgent)
                        .url(completeUrl)
                        .build();

                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                // Any status other than 200 closes the response and throws; the catch below stores
                // that exception in the returned pair.
                if (response.code() != 200) {
                    response.close();
                    throw new RuntimeException("response.code = " + response.code());
                }

                String responseString = response.body().string();
                response.body().close();

                // Only server index 2 returns JSON; every other index goes to the text parser,
                // which also receives iComm.
                if (serverIndex == 2) {
                    JSONObject json = new JSONObject(responseString);
                    definitions = DefinitionsParserJson.parseDefinitions(json, query);
                } else {
                    definitions = DefinitionsParser.parseDefinitions(context, iComm, new StringBuilder(responseString), query);
                }
            }

            // A null list and an empty list are both turned into an exception, so callers can
            // check the pair's first item alone.
            if (definitions == null || definitions.size() == 0) {
                throw new RuntimeException("No definition found for " + query);
            }
        } catch (Exception e1) {
            Out.ex(e1);
            e = e1;
        }

        return new Pair<>(e, definitions);
    }

    /**
     * Chooses one definition to show, preferring the priority sources,
     * and truncates it to at most 70 characters.
     */
    CharSequence select1Definition(Context context, List<DefinitionHolder> definitions) {
        // Checked in list order, so an "MDN '00" entry wins over a "DN" entry; a source also
        // matches when it carries a leading underscore.
        List<String> priorityDefinitions = new ArrayList<>();

        priorityDefinitions.add("MDN '00");
        priorityDefinitions.add("DN");

        List<String> ignoredDefinitions = new ArrayList<>();
        ignoredDefinitions.add("MDA2");
        ignoredDefinitions.add("Ortografic");
        ignoredDefinitions.add("Sinonime");
        ignoredDefinitions.add("Sinonime82");
        ignoredDefinitions.add("Antonime");
        ignoredDefinitions.add("DOOM 2");
        ignoredDefinitions.add("DOOM");

        int definition_chosen_index = -1;

        //choose a definition from the priority list
        for(int i = 0; i < priorityDefinitions.size(); i++) {
            String priority = priorityDefinitions.get(i);
            for (int j = 0; j < definitions.size(); j++) {
                DefinitionHolder definitionHolder = definitions.get(j);

                if (definitionHolder.source != null && (definitionHolder.source.equals(priority) || definitionHolder.source.equals("_" + priority))) {
                    CharSequence def = formatDefinition(context, definitionHolder);

                    // A source match is enough only if its formatted line is at least 25
                    // characters long; otherwise the scan keeps looking through that source.
                    if (def != null && def.length() >= 25) {
                        definition_chosen_index = j;

                        break;
                    }
                }
            }

            if (definition_chosen_index != -1) {
                break;
            }
        }

        //if no priority definition found, choose any other definition
        if(definition_chosen_index == -1){
            for(int i = 0; i < definitions.size(); i++){
                DefinitionHolder definitionHolder = definitions.get(i);

                CharSequence def = formatDefinition(context, definitionHolder);

                if(def != null && def.length() >= 25 && ignoredDefinitions.size() > 0){
                    // The leading underscore is stripped before the ignore check; e.g. "_DOOM 2"
                    // becomes "DOOM 2" and is skipped.
                    String source = definitionHolder.source.startsWith("_") ? definitionHolder.source.substring(1) : definitionHolder.source;

                    if(!ignoredDefinitions.contains(source)){
                        definition_chosen_index = i;

                        break;
                    }
                }
            }
        }

        if(definition_chosen_index == -1) {
            return null;
        }

        // The chosen definition is formatted again here, because the loops above keep only its
        // index.
        CharSequence definitionAsCharSequence = formatDefinition(context, definitions.get(definition_chosen_index));
        if(definitionAsCharSequence != null) {
            // Cuts the line to at most 70 characters; e.g. a 120-character line keeps its first
            // 70, and a 40-character line stays whole.
            definitionAsCharSequence = definitionAsCharSequence.subSequence(0, Math.min(definitionAsCharSequence.length(), 70));
        }
        Out.d("definitionAsCharSequence = " + definitionAsCharSequence + " " + definitionAsCharSequence.length());

        return definitionAsCharSequence;
    }

    /**
     * Returns the second line of the formatted text, or null when there is none. Example:
     * "A\nB\nC" gives "B", and "A\nB" gives "B" through the tail step at the end. With no line
     * break at all the result is null.
     */
    private CharSequence formatDefinition(Context ctx, DefinitionHolder definition_holder) {
        SpannableStringBuilder sb = Common.getFormatter(ctx).formatStartSSB(definition_holder.definition, definition_holder.description, definition_holder.source, null, Formatter.FORMAT_TO.SCREEN);
        int startIndex = 0;
        int endIndex = 0;
        boolean found_first_relevant_line = false;

        if(definition_holder.source.equals("_DLRM")){
            Out.d("asdasdadsasd");
        }

        // Only the first line break is examined; the loop stops there whether or not it is
        // replaced.
        for(int i=0; i<sb.length(); i++){
            if(sb.charAt(i)=='\r' || sb.charAt(i)=='\n'){
                if(i < sb.length()-1 && sb.charAt(i + 1)=='\u2260'){//don't insert line break before a small definition (a small definition starts with '≠')
                    // Replacing the break after the first line with a space joins a short
                    // definition that starts with '≠' onto that line, so the next line becomes the
                    // second line; e.g. "A\n≠x\nB" becomes "A ≠x\nB" and yields "B".
                    sb.delete(i, i+1);
                    sb.insert(i, " ");
                }
                break;
            }
        }

        //return the second line of the formatted definition
        for(int i=0; i<sb.length(); i++) {
            if (sb.charAt(i) == '\r' || sb.charAt(i) == '\n') {
                // Skips the break character that ended the previous line, unless startIndex is
                // still 0.
                if (startIndex != 0){
                    startIndex++;
                }
                endIndex = i;

                CharSequence result = sb.subSequence(startIndex, endIndex);
                if(found_first_relevant_line){
                    return result;
                }

                startIndex = endIndex;

                found_first_relevant_line = true;
            }
        }

        // Reached when the text has exactly one break; the part after it becomes the result.
        if(startIndex != 0){
            startIndex++;
        }
        CharSequence result = sb.subSequence(startIndex, sb.length());
        // Empty tails give null; e.g. "A\n" leaves nothing after the break. The single '\n' check
        // covers text that starts with a break: startIndex then stays 0, so the slice keeps that
        // leading break.
        if(result.length()==0
            || (result.length()==1 && result.charAt(0)=='\n')
            ||found_first_relevant_line==false){
            return null;
        }

        return result;
    }


}
