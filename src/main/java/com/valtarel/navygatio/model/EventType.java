/*
 * Names an event type with an identifier and a numeric order value.
 */
package com.valtarel.navygatio.model;

public class EventType {
    private String uid;
    private String name;
    private long order;

    public EventType(){}

    public String getName() {
        return name;
    }

    public long getOrder() {
        return order;
    }

    public String getUid() {
        return uid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * order arrives as an int and is widened to the long field, so the setter accepts larger
     * values than this constructor does.
     */
    public EventType(String uid, String name, int order) {
        this.uid = uid;
        this.name = name;
        this.order = order;
    }
}
