package com.pelratro.klistpro.events;

/**
 * Search Event for EventBus
 */
public class OnSearchEvent {
    /**
     * Search text as passed in; nothing here checks for null or empty.
     */
    public String text;

    public OnSearchEvent(String text) {
        this.text = text;
    }
}
