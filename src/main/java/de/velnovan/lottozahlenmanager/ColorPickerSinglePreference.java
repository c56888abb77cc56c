/*
 * Single-colour dialog preference stored as an int. The constructor arguments are kept so that
 * onCreateDialogView can build a fresh ColorPickerView with the same attributes for each dialog,
 * seeded from the persisted colour. A positive click persists the colour the view holds.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A preference that allows the user to choose a color by adjusting a hue
 * and saturation field.
 */

public class ColorPickerSinglePreference extends DialogPreference {
    public ColorPickerSinglePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;
        this.attrs = attrs;
    }

    public ColorPickerSinglePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.ctx = context;
        this.attrs = attrs;
        this.defStyle = defStyle;
        this.defStyleGiven = true;
    }

    private ColorPickerView cpv;

    private Context ctx;
    private AttributeSet attrs;
    private int defStyle;
    private boolean defStyleGiven = false;

    private static final int DEFAULT_COLOR = 0xFF0000FF;

    @Override
    protected View onCreateDialogView() {
        // Uses the three-argument view constructor only when this preference itself received a
        // defStyle.
        if (defStyleGiven)
            cpv = new ColorPickerView(ctx, attrs, defStyle);
        else
            cpv = new ColorPickerView(ctx, attrs);

        cpv.setBackgroundColor(getPersistedInt(DEFAULT_COLOR));

        return cpv;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // getBackgroundColor returns the picker's selected colour, not a View background.
            persistInt(cpv.getBackgroundColor());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An XML default that is not defined falls back to opaque blue.
        return a.getInt(index, DEFAULT_COLOR);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Without a restored value, the XML default becomes the stored colour.
        if (!restoreValue) {
            if (shouldPersist()) {
                persistInt((Integer) defaultValue);
            }
        } else {
            super.onSetInitialValue(restoreValue, defaultValue);
        }
    }
}
