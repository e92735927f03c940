// Stand-in for material's FloatingActionButton (served only as an AAR): a plain
// Button whose placeholder shape comes from the layout.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class FloatingActionButton extends Button {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the button. */
    public void show() {
        setVisibility(View.VISIBLE);
    }
}
