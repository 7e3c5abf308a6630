// Stand-in for com.google.firebase.firestore.QuerySnapshot (firebase-firestore): the changes of
// one snapshot event.
package com.google.firebase.firestore;

import java.util.List;

/**
 * No getDocuments, size or iteration, unlike Firestore's QuerySnapshot.
 */
public class QuerySnapshot {

    private final List<DocumentChange> documentChanges;

    QuerySnapshot(List<DocumentChange> documentChanges) {
        this.documentChanges = documentChanges;
    }

    public List<DocumentChange> getDocumentChanges() {
        return documentChanges;
    }

    @Override
    public String toString() {
        return "QuerySnapshot{changes=" + documentChanges.size() + "}";
    }
}
