/*
 * Pairs an event name with a Firestore FieldValue in created; a FieldValue is a write-time marker
 * that Firestore resolves when the document is written, not a readable value.
 */
package com.valtarel.navygatio.model;

import com.google.firebase.firestore.FieldValue;

public class Event {
    private String name;
    private FieldValue created;


    public Event(){}

    public FieldValue getCreated() {
        return created;
    }

    public String getName() {
        return name;
    }

    public void setCreated(FieldValue created) {
        this.created = created;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Event(String name) {
        this.name = name;
    }

    public Event(String name, FieldValue created) {
        this.name = name;
        this.created = created;
    }
}
