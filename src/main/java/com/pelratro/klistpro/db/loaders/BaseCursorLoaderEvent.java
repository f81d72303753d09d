/*
 * Declares two no-argument callbacks for implementers: loadStart and loadComplete.
 */
package com.pelratro.klistpro.db.loaders;

public interface BaseCursorLoaderEvent {
    public void loadStart();
    public void loadComplete();
}
