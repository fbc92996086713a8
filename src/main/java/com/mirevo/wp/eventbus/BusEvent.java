package com.mirevo.wp.eventbus;

/** An EventBus message: what happened (id) and its value. */
public class BusEvent {
    public int id;
    public Object data;

    public static BusEvent getEvent(int id) {
        return getEvent(id, null);
    }

    public static BusEvent getEvent(int id, Object data) {
        BusEvent event = new BusEvent();
        event.id = id;
        event.data = data;
        return event;
    }
}
