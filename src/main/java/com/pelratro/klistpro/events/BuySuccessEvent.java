/*
 * Carries no data; here, fragments receiving it hide their ad banners.
 */
package com.pelratro.klistpro.events;

public class BuySuccessEvent {
}
