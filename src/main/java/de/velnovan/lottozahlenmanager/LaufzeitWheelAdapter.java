/*
 * Maps wheel positions to draw dates in the lotto time zone, counting from the fixed minDatum as
 * index 0. With both days played, even indices are whole weeks later and odd ones three days after
 * those; with one day each index is a week, Saturday adding three days. getIndexFromDate inverts
 * this and getItemText formats it.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class LaufzeitWheelAdapter extends AbstractWheelTextAdapter {
    /**
     * Shared and static; getDateFromIndex works on a clone so it stays unchanged.
     */
    public static final GregorianCalendar minDatum = new GregorianCalendar(MyUtils.lottoTimeZone);
    private final DateFormat dateFormat1 = new SimpleDateFormat("EEE, ");
    private final DateFormat dateFormat2 =
            DateFormat.getDateInstance(DateFormat.MEDIUM);
    private boolean bMittwoch;
	private boolean bSamstag;

    static {
        minDatum.set(2013, Calendar.MAY, 8, 0, 0, 0);
        minDatum.set(Calendar.MILLISECOND, 0);
    }

	public LaufzeitWheelAdapter(Context context, boolean bMittwoch, boolean bSamstag) {
		super(context);
        this.bMittwoch = bMittwoch;
        this.bSamstag  = bSamstag;
        // Both formats use the lotto time zone, so the shown day is the one computed.
        dateFormat1.setTimeZone(MyUtils.lottoTimeZone);
        dateFormat2.setTimeZone(MyUtils.lottoTimeZone);
	}

    public String getHumanReadableDateForWheelView(Calendar cal)
    {
		return dateFormat1.format(cal.getTime())
				+ dateFormat2.format(cal.getTime());
    }

	@Override
	public CharSequence getItemText(int index) {
        return getHumanReadableDateForWheelView(getDateFromIndex(index));
	}

	/**
	 * E.g. both days, index 5 adds 7*2 + 3 = 17 days; Saturday only, index 2 adds 14 + 3 = 17
	 * days.
	 */
	public Calendar getDateFromIndex(int index) {
		GregorianCalendar cal = (GregorianCalendar) minDatum.clone();
        if (bMittwoch && bSamstag)
			cal.add(Calendar.DAY_OF_YEAR, 7*(index / 2) + 3*(index % 2));
		else
			cal.add(Calendar.DAY_OF_YEAR, 7*index + (bSamstag ? 3 : 0));
		return cal;
	}

    public int getIndexFromDate(final Date d)
    {
    	// 12 Stunden Toleranz
    	long tagesIndex = Math.max(0L, d.getTime() - minDatum.getTimeInMillis() + 43200000L) / 1000 / 60 / 60 / 24;
        return bMittwoch & bSamstag
			? (int) (tagesIndex/7) * 2 
			  + (tagesIndex % 7 > 2 ? 1 : 0)
			: (int) (tagesIndex/7);
    }

	@Override
	public int getItemsCount() {
		// No upper bound, so the wheel stays open-ended forward.
		return Integer.MAX_VALUE;
	}
}
