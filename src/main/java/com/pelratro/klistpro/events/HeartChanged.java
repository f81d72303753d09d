/*
 * Carries one int, value, fixed by the constructor's argument.
 */
package com.pelratro.klistpro.events;

public class HeartChanged {
    public int value;

    public HeartChanged(int init) {
        value = init;
    }
}
