/*
 * EditText whose three constructors all apply the shared Oswald regular typeface, so XML-inflated
 * and code-built instances look the same.
 */
package com.valdetia.raskils.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.valdetia.raskils.raskils.RKSyncData;

public class OswaldRegularEditText extends EditText {

    public OswaldRegularEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public OswaldRegularEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OswaldRegularEditText(Context context) {
        super(context);
        init();
    }

    /**
     * The typeface is read from RKSyncData when each view is built; changing that field later does
     * not restyle existing views.
     */
    private void init() {
        this.setTypeface(RKSyncData.oswaldRegularFont);
    }
}
