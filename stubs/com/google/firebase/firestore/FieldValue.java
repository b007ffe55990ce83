package com.google.firebase.firestore;

/**
 * Stand-in for Firestore's FieldValue (the Firestore SDK is not served here): a value that the
 * server resolves when a document is written. The logbook's Event bean only holds it.
 */
public abstract class FieldValue {
}
