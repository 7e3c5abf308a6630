/*
 * Reparses JSON text into a Gson tree and writes it back indented.
 */
package com.selnerix;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

public final class JsonUtil {

    public static String prettyPrintJson(String json) {
        return new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(json));
    }
}
