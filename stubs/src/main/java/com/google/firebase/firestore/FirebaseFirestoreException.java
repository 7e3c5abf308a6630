// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (firebase-firestore): the
// in-memory store never fails, so listeners always get null for it.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    private FirebaseFirestoreException() {
    }
}
