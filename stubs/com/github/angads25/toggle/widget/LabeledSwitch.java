/*
 * Stand-in for the LabeledSwitch of com.github.angads25:toggle, which no registry reached here
 * serves. Only what the app calls: setOn(boolean) sets the state without telling the listener; a
 * tap flips the state, then calls the listener. It shows its state as a word and a colour.
 */
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class LabeledSwitch extends TextView {

    public interface OnToggledListener {
        void onToggled(LabeledSwitch view, boolean isOn);
    }

    private boolean on;
    private OnToggledListener listener;

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setOn(false);
        setOnClickListener(v -> {
            setOn(!on);
            if (listener != null) {
                listener.onToggled(this, on);
            }
        });
    }

    public void setOn(boolean on) {
        this.on = on;
        setText(on ? "ON" : "OFF");
        setBackgroundColor(on ? 0xFF2E7D32 : 0xFF616161);
    }

    public void setOnToggledListener(OnToggledListener listener) {
        this.listener = listener;
    }
}
