package model;

import events.SocketEvent;

/** A channel or entity that was created, deleted or updated; {@code event} tells which. */
public class ChannelPayload {
    private String uuid;
    private String name;
    private transient SocketEvent event;

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public SocketEvent getEvent() {
        return event;
    }

    public void setEvent(SocketEvent event) {
        this.event = event;
    }
}
