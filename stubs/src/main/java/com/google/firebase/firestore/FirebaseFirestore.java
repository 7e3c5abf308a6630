// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore): there is no
// database server; the collections are kept in memory for the life of the process. The app only
// reads them, so they stay empty.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** collection path -> document id -> fields */
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized List<QueryDocumentSnapshot> documents(String collectionPath) {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        Map<String, Map<String, Object>> collection = collections.get(collectionPath);
        if (collection != null) {
            for (Map.Entry<String, Map<String, Object>> document : collection.entrySet()) {
                documents.add(new QueryDocumentSnapshot(document.getKey(), document.getValue()));
            }
        }
        return documents;
    }
}
