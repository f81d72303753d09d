/*
 * Carries a type, SHOW or HIDE, and an optional timeout that stays 0 with the one-argument
 * constructor.
 */
package com.pelratro.klistpro.events;

public class IntroEvent {

    public static final int SHOW = 1;
    public static final int HIDE = 2;

    public int type;

    public long timeout;

    public IntroEvent(int type) {
        this.type = type;
    }

    public IntroEvent(int type, long timeout) {
        this.type = type;
        this.timeout = timeout;
    }
}
