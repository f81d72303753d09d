/*
 * Empty event class with no fields; subscribers tell it apart only by its type.
 */
package com.pelratro.klistpro.services.media;

public class PlayCompleteEvent {
}
