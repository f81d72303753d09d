/*
 * Carries no data; DownloadedFragment restarts its song query on receipt.
 */
package com.pelratro.klistpro.events;

public class DownloadCompleteEvent {
}
