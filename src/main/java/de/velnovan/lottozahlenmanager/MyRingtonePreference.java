/*
 * RingtonePreference that enables itself only while the preference it depends on holds one of the
 * values listed in its dependencyValues XML attribute. It listens to shared-preference changes
 * once attached, and also re-checks whenever the framework reports a dependency change. The
 * re-check runs before the default handling.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

@SuppressWarnings("deprecation")
public class MyRingtonePreference  extends RingtonePreference
                                   implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The default single empty string means the preference is enabled only when the dependency's
     * value is empty.
     */
    private String[] dependencyValues = {""};

    public MyRingtonePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        construct(context, attrs);
	}

    public MyRingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        construct(context, attrs);
	}

    public MyRingtonePreference(Context context) {
		// This constructor skips construct(), so the default dependency value applies.
		super(context);
	}

    private void construct(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyRingtonePreference);
        String dependencyValuesString = typedArray.getString(R.styleable.MyRingtonePreference_dependencyValues);
        // Values are separated by '|' in the attribute; "a|b" becomes {"a", "b"}.
        dependencyValues = dependencyValuesString.split("\\|");
        typedArray.recycle();
    }

    @Override
    protected void onAttachedToHierarchy (PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // The listener is registered only when a dependency key is set, since
        // onSharedPreferenceChanged reacts to nothing else.
        if (getDependency() != null) {
            preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onDependencyChanged (Preference dependency, boolean disableDependent) {
        // Evaluates the dependency's stored value first; super.onDependencyChanged may then
        // disable the preference again.
        onSharedPreferenceChanged(dependency.getSharedPreferences(), dependency.getKey());
        super.onDependencyChanged(dependency, disableDependent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only changes to the dependency key matter; the value is read as a string with "" when
        // absent. It is enabled on the first match in dependencyValues and disabled if none match.
        if (key != null && key.equals(getDependency())) {
            String dependentValue = sharedPreferences.getString(key, "");
            for (String dependencyValue : dependencyValues)
                if (dependencyValue.equals(dependentValue)) {
                    setEnabled(true);
                    return;
                }
            setEnabled(false);
        }
    }
}
