/*
 * Carries no data; HomeFragment refreshes its news adapter on receipt.
 */
package com.pelratro.klistpro.events;

public class NewsUpdated {
}
