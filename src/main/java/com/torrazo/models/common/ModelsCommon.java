/*
 * Parses a server reply body into a map and rejects error replies. A body that is not a JSON map
 * is logged, then thrown as a RuntimeException or answered with null, as canThrow says.
 */
package com.torrazo.models.common;

import com.selnerix.Debug;
import com.torrazo.models.Json;

import java.util.Map;

public class ModelsCommon {
    public static Map<String, Object> throwIfBodyContainsStatusCode(String jsonAsString, boolean canThrow)
            throws Exception {
        Map<String, Object> map;

        try {
            map = Json.getMap(jsonAsString);
        } catch (Exception ex) {
            Debug.ex("throwIfBodyContainsStatusCode body: " + jsonAsString, ex);
            if (canThrow) {
                throw new RuntimeException("Response from server is not a json map. Response is: " + jsonAsString);
            }
            return null;
        }

        // Any reply carrying statusCode is an error, and its statusText becomes the exception
        // message, so statusText must be present too.
        if (map.containsKey(ModelsJson.statusCode)) {
            String statusText = map.get(ModelsJson.statusText).toString();
            double statusCode = Double.parseDouble(map.get(ModelsJson.statusCode).toString());
            throw new RuntimeException(statusText);
        }

        return map;
    }

}
