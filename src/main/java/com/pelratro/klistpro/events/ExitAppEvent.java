/*
 * Carries no data; the event's type alone is the signal.
 */
package com.pelratro.klistpro.events;

public class ExitAppEvent {
}
