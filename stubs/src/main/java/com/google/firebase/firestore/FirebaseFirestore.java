// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore): there is no
// database server; the collections are kept in memory for the life of the process, and every
// write is reported to the snapshot listeners of the queries on that collection.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** collection path -> document id -> fields */
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Query.Registration> registrations = new ArrayList<>();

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

    /**
     * Stores the fields of a document, or removes it when fields is null, and tells the listeners.
     */
    synchronized void write(String collectionPath, String id, Map<String, Object> fields) {
        Map<String, Map<String, Object>> collection = collections.get(collectionPath);
        if (collection == null) {
            collection = new LinkedHashMap<>();
            collections.put(collectionPath, collection);
        }
        if (fields == null) {
            collection.remove(id);
        } else {
            collection.put(id, new HashMap<>(fields));
        }
        for (Query.Registration registration : registrations) {
            if (registration.query.path.equals(collectionPath)) {
                registration.update();
            }
        }
    }

    synchronized void add(Query.Registration registration) {
        registrations.add(registration);
        registration.update();
    }

    synchronized void remove(Query.Registration registration) {
        registrations.remove(registration);
    }
}
