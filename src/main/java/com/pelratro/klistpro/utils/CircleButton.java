/*
 * Gives an ImageButton the R.drawable.circle_button background in both constructors; the
 * one-argument constructor delegates to the two-argument one.
 */
package com.pelratro.klistpro.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.pelratro.klistpro.R;

/**
 * A round image button.
 */
public class CircleButton extends ImageButton {

    public CircleButton(Context context) {
        this(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.circle_button);
    }
}
