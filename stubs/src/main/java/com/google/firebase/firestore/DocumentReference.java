// Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore).
package com.google.firebase.firestore;

/**
 * Only collection(); no get, set, update or delete, unlike Firestore.
 */
public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, this.collectionPath + "/" + id + "/" + collectionPath);
    }
}
