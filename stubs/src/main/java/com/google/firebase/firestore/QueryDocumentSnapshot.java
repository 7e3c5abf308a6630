// Stand-in for com.google.firebase.firestore.QueryDocumentSnapshot (firebase-firestore): one
// document of an in-memory collection, as it was when read.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Object get(String field) {
        return data.get(field);
    }
}
