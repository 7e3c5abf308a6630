/*
 * Converts objects to and from JSON strings with Gson. Every method builds a fresh Gson through
 * _gson, so all of them share its settings: untyped numbers become Long when integral and Double
 * otherwise, and dates use one fixed text pattern.
 */
package com.torrazo.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class Json {

    public static String toJson(Object object) {
        Gson gson = _gson();
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        Gson gson = _gson();
        return gson.fromJson(json, classOfT);
    }

    /**
     * Makes a copy by serializing the object and parsing the text back into its runtime class. A
     * null argument throws NullPointerException at getClass.
     */
    public static <T> T clone(T object) {
        T result;
        String json = toJson(object);
        Gson gson = _gson();
        result = gson.fromJson(json, (Type) object.getClass());
        return result;
    }

    /**
     * Values come back as whatever Gson builds for untyped JSON: nested maps, lists, strings,
     * booleans, and numbers as Long or Double.
     */
    public static <T> Map<String, T> getMap(String json) {
        TypeToken<Map<String, T>> t = new TypeToken<Map<String, T>>() {
        };
        Type type = t.getType();
        Gson gson = _gson();
        Map<String, T> map = gson.fromJson(json, type);
        return map;
    }

    public static List<Map<String, Object>> getList(String json) {
        TypeToken<List<Map<String, Object>>> t = new TypeToken<List<Map<String, Object>>>() {
        };
        Type type = t.getType();
        Gson gson = _gson();
        List<Map<String, Object>> list = gson.fromJson(json, type);
        return list;
    }

    public static String toString(Object object) {
        Gson gson = _gson();
        return gson.toJson(object);
    }

    /**
     * LONG_OR_DOUBLE makes 5 parse as Long 5 and 2.5 as Double 2.5. Callers elsewhere cast numbers
     * to Long and depend on this.
     */
    static private Gson _gson() {
        Gson gson = new GsonBuilder()
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .setDateFormat("MMM dd, yyyy HH:mm:ss")
                .create();
        return gson;
    }

}
