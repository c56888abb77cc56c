/*
 * Lets the user pick two gradient colours in a dialog and stores them as one string preference of
 * the form "aarrggbb;aarrggbb". The static helpers convert between that string and a pair of ARGB
 * ints. onCreateDialogView parses the stored string into the two picker views, and a positive
 * click writes their colours back. On first setup without a restored value, two older int
 * preferences named by the key1 and key2 attributes are merged into the string and removed.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

/**
 * A preference, allowing a user to choose a start color and an end color of a gradient.
 */
public class ColorPickerPreference extends DialogPreference {

    private ColorPickerView cpv1;
    private ColorPickerView cpv2;
    String key1, key2, subtitle1, subtitle2;

    /**
     * Used when nothing is persisted yet; the first value is the gradient start, the second the
     * end.
     */
    private static final String DEFAULT_COLOR = "ffff0000;ff0000ff";

    /**
     * Returns null unless the text splits into exactly two parts on ';', ',', '-', '_' or space
     * and both parse as hex. Any "0x" is stripped first, so "0xffff0000,0xff0000ff" works too.
     */
    public static Pair<Integer, Integer> stringToColorValues(String colors) {
        colors = colors.replaceAll("0x", "");
        String[] intArr = colors.split("[;,\\-_ ]");
        if (intArr.length == 2) {
            try {
                // Parsed as long and then narrowed, because eight-digit ARGB values such as
                // ffff0000 exceed Integer.MAX_VALUE; the cast keeps the low 32 bits, giving
                // 0xFFFF0000.
                int colorStart = (int) Long.parseLong(intArr[0], 16);
                int colorEnd = (int) Long.parseLong(intArr[1], 16);
                return new Pair<>(colorStart, colorEnd);
            } catch (Exception e) {
                // Do nothing
            }
        }
        return null;
    }

    public static String colorValuesToString(int colorStart, int colorEnd) {
        // %08x prints an int as its 32-bit two's-complement hex, so 0xFFFF0000 becomes "ffff0000",
        // which stringToColorValues reads back unchanged.
        return String.format("%08x;%08x", colorStart, colorEnd);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context, attrs);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        construct(context, attrs);
    }

    private void construct(Context ctx, AttributeSet attrs) {
        setDialogLayoutResource(R.layout.farbwaehler_ohne_ok);

        // Read the keys for the two integer preferences and the two subtitles
        TypedArray styledAttributes = ctx.obtainStyledAttributes(attrs, R.styleable.ColorPicker);
        key1 = styledAttributes.getString(R.styleable.ColorPicker_key1);
        key2 = styledAttributes.getString(R.styleable.ColorPicker_key2);
        subtitle1 = styledAttributes.getString(R.styleable.ColorPicker_subtitle1);
        subtitle2 = styledAttributes.getString(R.styleable.ColorPicker_subtitle2);
        styledAttributes.recycle();
    }

    @Override
    protected View onCreateDialogView() {
        View v = super.onCreateDialogView();

        cpv1 = (ColorPickerView) v.findViewById(R.id.color01);
        cpv2 = (ColorPickerView) v.findViewById(R.id.color02);
        // Falls back to fixed light colours when the stored string cannot be parsed.
        Pair<Integer, Integer> pair = stringToColorValues(getPersistedString(DEFAULT_COLOR));
        cpv1.setBackgroundColor(pair != null ? pair.first : 0xFFCCFFFF);
        cpv2.setBackgroundColor(pair != null ? pair.second : 0xFFFFCCFF);

        TextView tv = (TextView) v.findViewById(R.id.subtitle1);
        tv.setText(subtitle1);

        tv = (TextView) v.findViewById(R.id.subtitle2);
        tv.setText(subtitle2);

        return v;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // cpv1 and cpv2 are assigned only in onCreateDialogView, which runs before the
            // dialog's buttons can be pressed.
            persistString(colorValuesToString(cpv1.getBackgroundColor(), cpv2.getBackgroundColor()));
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (!restorePersistedValue) {
            String value;
            SharedPreferences prefs = getSharedPreferences();
            // If both old int colours exist, they become one string and are removed; commit writes
            // synchronously, so they are gone before the new value is persisted.
            if (prefs.contains(key1) && prefs.contains(key2)) {
                value = colorValuesToString(prefs.getInt(key1, 0), prefs.getInt(key2, 0));
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(key1);
                editor.remove(key2);
                editor.commit();
            } else {
                value = (String) defaultValue;
            }
            if (shouldPersist()) {
                persistString(value);
            }
        } else {
            super.onSetInitialValue(restorePersistedValue, defaultValue);
        }
    }
}
