// Stand-in for com.google.firebase.firestore.ServerTimestamp (firebase-firestore): marks a Date
// field that the database fills in; this stand-in maps no objects to documents.
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ServerTimestamp {
}
