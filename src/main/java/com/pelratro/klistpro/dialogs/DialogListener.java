/*
 * Declares two no-argument callbacks, onPositive and onNegative, for implementers to supply.
 */
package com.pelratro.klistpro.dialogs;

public interface DialogListener {

    void onPositive();

    void onNegative();
}
