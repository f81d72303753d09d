/*
 * Carries one boolean, hasFocus, fixed by the constructor's argument.
 */
package com.pelratro.klistpro.events;

public class SearchFocusChange {
    public boolean hasFocus;

    public SearchFocusChange(boolean hasFocus) {
        this.hasFocus = hasFocus;
    }
}
