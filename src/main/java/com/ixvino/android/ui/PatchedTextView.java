package com.ixvino.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The report text, with the report's picture drawn above it.
 */
public class PatchedTextView extends AppCompatTextView {

    /**
     * Only the attribute constructor exists, so it is made from layouts.
     */
    public PatchedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
