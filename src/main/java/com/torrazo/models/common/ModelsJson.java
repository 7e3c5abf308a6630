/*
 * Holds string constants used as JSON keys and values in messages exchanged with the server. In
 * the shown code, gz and clientId head each request, and statusCode with statusText marks an error
 * reply. A list key holds a change set's entries, verb with add or delete says what an entry does,
 * and updateIndex carries the sync position stored on the device.
 */
package com.torrazo.models.common;

public class ModelsJson {
    public static final String payload = "payload";
    public static final String compression = "gz";
    public static final String clientId = "clientId";

    public static final String json = "json";
    public static final String statusCode = "statusCode";
    public static final String statusText = "statusText";
    public static final String statusExtraText = "statusExtraText";
    public static final String quantity = "quantity";

    public static final String verb = "verb";
    public static final String add = "add";
    public static final String delete = "delete";
    public static final String list = "list";
    public static final String updateIndex = "updateIndex";

    public static final String aeol = "aeol";
    public static final String id = "id";
    public static final String email = "email";
    public static final String created = "created";
    public static final String appName = "appName";
    public static final String map = "map";

}
