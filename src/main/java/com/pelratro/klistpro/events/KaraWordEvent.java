/*
 * Carries one TimeWord in a public field set after construction.
 */
package com.pelratro.klistpro.events;

import com.pelratro.klistpro.utils.TimeWord;

public class KaraWordEvent {
    public TimeWord word;
}
