/*
 * TextView whose three constructors all set RKSyncData's Oswald thin typeface, so inflated and
 * programmatic instances match.
 */
package com.valdetia.raskils.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdetia.raskils.raskils.RKSyncData;

public class OswaldThinTextView extends TextView {
    public OswaldThinTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public OswaldThinTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OswaldThinTextView(Context context) {
        super(context);
        init();
    }

    /**
     * The font is read from the static field when each view is created, so it must be loaded
     * before then.
     */
    private void init() {
        this.setTypeface(RKSyncData.oswaldThinFont);
    }
}
