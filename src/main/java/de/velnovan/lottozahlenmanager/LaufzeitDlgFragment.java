/*
 * Edits the participation period (first and last draw) of one ticket whose id comes in the
 * ARG_TIPPSCHEIN_ID argument. Two wheels share the index scheme of LaufzeitWheelAdapter; the radio
 * group of week counts and the end wheel keep each other in step through the listener callbacks.
 * The checkbox marks a ticket with no end, hiding the end views. On OK the dates go to
 * dataAccess.replaceLaufzeit, and the length and checkbox state are stored in shared preferences
 * for later dialogs.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class LaufzeitDlgFragment extends DialogFragment implements
        DialogInterface.OnClickListener, RadioGroup.OnCheckedChangeListener, OnWheelChangedListener,
		OnWheelScrollListener, CompoundButton.OnCheckedChangeListener {
	public static final String KEY_WOCHEN = "laufzeitWochen";
	public static final String ARG_TIPPSCHEIN_ID = "TippscheinID";
	/**
	 * Maps radio button view ids to week counts; setRadioGroupToWeeks looks values up in reverse,
	 * so each count must appear once, and counts without a button leave the group unchecked.
	 */
	private static final SparseIntArray radioIds = new SparseIntArray(); 
    private static final String KEY_STOP_WHEEL_IDX = "StopWheelIndex";
    private static final String KEY_START_WHEEL_IDX = "StartWheelIndex";
	static { radioIds.put(R.id.radio1, 1); radioIds.put(R.id.radio2, 2);
		     radioIds.put(R.id.radio3, 3); radioIds.put(R.id.radio4, 4);
		     radioIds.put(R.id.radio5, 5); radioIds.put(R.id.radio8, 8); }

	private Tippschein tippschein;
	private DataAccess dataAccess;
	private SharedPreferences prefs;
	private long tippscheinId;
	private WheelView wheelStart;
	private WheelView wheelEnd;
    private TextView radioGroupTitle;
	private RadioGroup radioGroup;
	private CheckBox checkBoxDauertippschein;
    private TextView endDateTitle;
    private View endDateSeparator;
	private LaufzeitWheelAdapter wheelAdapterEnd;
	private LaufzeitWheelAdapter wheelAdapterStart;
	/**
	 * End index minus start index as last computed by updateRadioButtons; -1 means not yet known,
	 * so the checkbox handler falls back to the stored preference.
	 */
	private int lastDeltaIndex = -1;
	/**
	 * True while the end wheel is being scrolled, so onChanged skips radio updates until
	 * onScrollingFinished.
	 */
	private boolean bScrolling;

	@Override
	public void onAttach(Activity activity) {
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (!args.containsKey(ARG_TIPPSCHEIN_ID))
			throw new IllegalStateException(
					"LaufzeitDlgFragment: Argument ARG_TIPPSCHEIN_ID wurde nicht gesetzt");
		tippscheinId = args.getLong(ARG_TIPPSCHEIN_ID);
		dataAccess = DataAccess.getInstance(getActivity());
		tippschein = dataAccess.getTippschein(tippscheinId);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = View.inflate(getActivity(), R.layout.laufzeit, null);

		wheelAdapterStart = new LaufzeitWheelAdapter(getActivity(),
				tippschein.mittwoch, tippschein.samstag);
		wheelStart = (WheelView) view.findViewById(R.id.wheelViewFirst);
		wheelStart.setViewAdapter(wheelAdapterStart);
		// A restored wheel position wins over the stored first date, so an unsaved choice survives
		// recreation.
		if (savedInstanceState != null
                && savedInstanceState.containsKey(KEY_START_WHEEL_IDX))
			wheelStart.setCurrentItem(savedInstanceState.getInt(KEY_START_WHEEL_IDX), false);
		else
			wheelStart.setCurrentItem(wheelAdapterStart
				.getIndexFromDate(tippschein.ersteTeilnahme), false);
		wheelAdapterEnd = new LaufzeitWheelAdapter(getActivity(),
				tippschein.mittwoch, tippschein.samstag);
		wheelEnd = (WheelView) view.findViewById(R.id.wheelViewLast);
		wheelEnd.setViewAdapter(wheelAdapterEnd);
		checkBoxDauertippschein = (CheckBox) view
				.findViewById(R.id.checkBoxDauertippschein);
        radioGroupTitle = (TextView) view.findViewById(R.id.radioGroupTitle);
		radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        endDateTitle = (TextView) view.findViewById(R.id.endDateTitle);
        endDateSeparator = view.findViewById(R.id.endDateSeparator);

		// Listeners are added only after the start wheel is positioned, so that initial
		// setCurrentItem triggers no updateEndWheel.
		wheelStart.addChangingListener(this);
		wheelEnd.addChangingListener(this);
		wheelEnd.addScrollingListener(this);
		radioGroup.setOnCheckedChangeListener(this);

		// The listener is set before setChecked, and only a change fires it: for a ticket with no
		// end date, checking the box hides the end views and places the end wheel at start plus
		// the stored length.
		checkBoxDauertippschein.setOnCheckedChangeListener(this);
		if (savedInstanceState == null)
			checkBoxDauertippschein.setChecked(tippschein.letzteTeilnahme == null);
		// This runs after the checkbox step, so a restored or stored end date overrides that
		// placement; as the change listener is now attached, it also checks the radio button
		// matching the span.
		if (savedInstanceState != null
                && savedInstanceState.containsKey(KEY_STOP_WHEEL_IDX))
			wheelEnd.setCurrentItem(savedInstanceState.getInt(KEY_STOP_WHEEL_IDX), false);
		else if (tippschein.letzteTeilnahme != null)
			wheelEnd.setCurrentItem(wheelAdapterEnd
				.getIndexFromDate(tippschein.letzteTeilnahme), false);
		builder.setTitle(R.string.titleLaufzeit).setView(view)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, this);
		return builder.create();
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Read back in onCreateDialog to restore both wheels.
        outState.putInt(KEY_START_WHEEL_IDX, wheelStart.getCurrentItem());
        outState.putInt(KEY_STOP_WHEEL_IDX,  wheelEnd.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel dismisses without touching the ticket or the preferences.
		if (which != DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
            return;
        }

        boolean bDauerTippschein = checkBoxDauertippschein.isChecked();
        int startIndex = wheelStart.getCurrentItem();
        Date firstDate = wheelAdapterStart.getDateFromIndex(startIndex).getTime();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (!bDauerTippschein) {
            // The end may lie before the start, in which case both dates come from the start
            // index, e.g. start 10, end 7 gives a single draw at index 10.
            int maxIndex = Math.max(startIndex, wheelEnd.getCurrentItem());
            Date lastDate = wheelAdapterEnd.getDateFromIndex(maxIndex).getTime();
            int laufzeitLaenge = MyUtils.laufzeitLaenge(firstDate, lastDate, tippschein.mittwoch, tippschein.samstag);
            // Read back by halbeWochenToDeltaIndex as the default span when the checkbox is
            // toggled.
            prefsEditor.putInt(Tippschein.PREF_KEY_LAUFZEIT_HALBE_WOCHEN, laufzeitLaenge);
            prefsEditor.putBoolean(Tippschein.PREF_KEY_DAUERTIPPSCHEIN, false);
            dataAccess.replaceLaufzeit(tippscheinId, firstDate, lastDate);
        } else {
            prefsEditor.putBoolean(Tippschein.PREF_KEY_DAUERTIPPSCHEIN, true);
            // A null last date is what marks a ticket as open-ended, matching the check in
            // onCreateDialog.
            dataAccess.replaceLaufzeit(tippscheinId, firstDate, null);
        }
        prefsEditor.commit();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateEndWheel();
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // A start change keeps the chosen length by moving the end; an end change updates the
        // radio buttons instead.
        if (wheel == wheelStart)
            updateEndWheel();
        else if (!bScrolling)
            updateRadioButtons();
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {
        bScrolling = true;
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
        // Only the end wheel has a scroll listener. If its end lands before the start, the start
        // is moved to meet it at once: an animated move would pass through starts after the end,
        // and updateEndWheel would pull the end up to each of them.
        bScrolling = false;
        updateRadioButtons();
        // Wenn Wheel-Werte gegeneinander getauscht werden müssen, bewegen wir den ersten Wert zum zweiten
        if (wheelEnd.getVisibility() == View.VISIBLE &&
            wheelStart.getCurrentItem() > wheelEnd.getCurrentItem())
        {
            wheelStart.setCurrentItem(wheelEnd.getCurrentItem(), false);
        }
	}

    /**
     * Does nothing while the end wheel is hidden. With no radio checked, it only pulls the end up
     * to the start; otherwise the end moves, animated, to start plus the draw count minus one.
     */
    private void updateEndWheel() {
    	if (wheelEnd.getVisibility() == View.VISIBLE) {
            int radioId = radioGroup.getCheckedRadioButtonId();
    		int anzahlWochen = 0;
            if (radioId >= 0)
            {
                // A checked button missing from radioIds is a layout and table mismatch, reported
                // at once.
                if (radioIds.indexOfKey(radioId) < 0)
                    throw new IllegalStateException("radioId " + radioId + " not found");
                anzahlWochen = radioIds.get(radioGroup.getCheckedRadioButtonId());
            }
            if (radioId < 0 || anzahlWochen <= 0) {
                if (wheelEnd.getCurrentItem() < wheelStart.getCurrentItem())
                    wheelEnd.setCurrentItem(wheelStart.getCurrentItem(), true);
    			return;
            }

    		// Anzahl halber Wochen
    		if (tippschein.mittwoch && tippschein.samstag)
    			anzahlWochen *= 2;
    		// E.g. 4 weeks on both days is 8 half weeks, so start 10 gives end 17, covering 8
    		// draws; on one day 3 weeks from start 10 gives end 12.
    		wheelEnd.setCurrentItem(wheelStart.getCurrentItem() + anzahlWochen - 1, true);
    	}
    }

    /**
     * Inverse of updateEndWheel: derives the week count from the wheel span and checks its button.
     * On both days an odd delta is whole weeks (delta 7 gives 4 weeks); an even delta such as 6
     * leaves no button checked. On one day delta 2 gives 3 weeks.
     */
    private void updateRadioButtons() {
        if (radioGroup.getVisibility() == View.VISIBLE)
        {
            int startIndex = wheelStart.getCurrentItem();
            int endIndex   = wheelEnd.getCurrentItem();
            // Index-Wert merken
            lastDeltaIndex = endIndex - startIndex;
            // RadioGroup auf die Wochenzahl setzen
            radioGroup.setOnCheckedChangeListener(null);
            radioGroup.clearCheck();
            int deltaIndex = lastDeltaIndex;
            if (tippschein.mittwoch && tippschein.samstag) {
                // Anzahl halber Wochen (nur wenn SpieltageIndex ungerade)
                if (deltaIndex % 2 != 0)
                    setRadioGroupToWeeks(deltaIndex / 2 + 1);
            }
            else
                setRadioGroupToWeeks(deltaIndex + 1);
            radioGroup.setOnCheckedChangeListener(this);
        }
    }

    private void setRadioGroupToWeeks(final int weeks)
    {
        int idx = radioIds.indexOfValue(weeks);
        if (idx >= 0)
            radioGroup.check(radioIds.keyAt(idx));
    }

	/**
	 * The checkbox handler: enables the radios and shows the end views only for a ticket with an
	 * end, then places the end wheel at start plus the last known span.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        radioGroupTitle.setEnabled(!isChecked);
        for (int i = 0; i < radioGroup.getChildCount(); ++i)
            radioGroup.getChildAt(i).setEnabled(!isChecked);
        // Endzeit-Anzeige. nicht verfügbar bei Dauertippschein
        if (endDateSeparator != null)
            endDateSeparator.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        endDateTitle.setVisibility(isChecked ? View.GONE : View.VISIBLE);
		wheelEnd.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        if (lastDeltaIndex < 0)
            lastDeltaIndex = halbeWochenToDeltaIndex(prefs.getInt(Tippschein.PREF_KEY_LAUFZEIT_HALBE_WOCHEN, Tippschein.DEFAULT_PARTICIPATION_TIME_HALF_WEEKS));
        int lastStartIndex = wheelStart.getCurrentItem();
        wheelEnd.setCurrentItem(lastStartIndex + lastDeltaIndex, false);
	}

    /**
     * Converts a stored half-week count to a wheel delta: on both days 8 half weeks give delta 7;
     * on one day they give 4 weeks, so delta 3.
     */
    private int halbeWochenToDeltaIndex(int halbeWochen)
    {
        return tippschein.mittwoch && tippschein.samstag
               ? halbeWochen - 1
               : halbeWochen / 2 - 1;
    }
}
