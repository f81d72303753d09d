/*
 * Carries no data; RecordedFragment reloads its recordings list on receipt.
 */
package com.pelratro.klistpro.events;

public class RecordComplete {
}
