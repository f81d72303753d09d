/*
 * Has no constructor; the sender fills lineText and lineNo after creating it.
 */
package com.pelratro.klistpro.events;

public class KaraLineEvent {
    public String lineText;
    public int lineNo;
}
