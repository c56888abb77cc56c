/*
 * Builds one list entry per Zahlensatz: getView inflates the entry layout, sets a title with the
 * full draw date, and then appends one RahmenView per enabled section, in the fixed order Lotto,
 * Spiel 77, Super 6, Glücksspirale and Lotto quotas. The five display flags and the Superzahl
 * colour are fixed in the constructor, so every entry shows the same sections. A section with
 * missing data shows only a notice text. Number rows come from createIconRow, which chains
 * ZahlViews left to right inside a relative layout.
 */
package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.List;

/**
 * ArrayAdapter, der es ermöglicht, eine Liste mit Zahlensätzen (vom Datentyp Zahlensatz) in
 * einem ListView anzuzeigen. Für jeden Zahlensatz wird dabei ein Eintrag in der Listenansicht
 * generiert.
 *
 * <p>Je nach Einstellung wird für jede Lotterie (Lotto, Spiel 77, Super 6, Glücksspirale)
 * sowie für die Lotto-Quoten ein eigener RahmenView in den Eintrag eingefügt oder nicht.
 *
 * @see RahmenView
 */
public class GewinnzahlenAdapter extends ArrayAdapter<Zahlensatz> {

    /**
     * The same layout resource is passed to the ArrayAdapter constructor and inflated in getView,
     * so the two cannot drift apart.
     */
    private final static int listItemResId = R.layout.gewinnzahlen_view;
    /**
     * Index i holds the numeral for winning class i. Index 0 is the fallback for any class or
     * description index out of range: with 12 quota entries, classes 10 and 11 get element 0.
     */
    private final static String[] romanNumber = new String[]{"???", "I", "II", "III", "IV", "V",
            "VI", "VII", "VIII", "IX"};

    // Welche Lotterien sollen eigentlich angezeigt werden?
    private final boolean dispLotto;
    private final boolean dispSpiel77;
    private final boolean dispSuper6;
    private final boolean dispGluecksspirale;
    private final boolean dispQuoten;

    /**
     * Applied only to the Superzahl ZahlView; number rows from createIconRow keep their default
     * colour.
     */
    private final int colSZ; // Superzahl-Farbe (ZahlView)

    /**
     * The flags cannot change later, so a new display setting needs a new adapter.
     */
    public GewinnzahlenAdapter(Context context, List<Zahlensatz> objects, int colSZ,
                               boolean dispLotto, boolean dispSpiel77, boolean dispSuper6,
                               boolean dispGluecksspirale, boolean dispQuoten) {
        super(context, listItemResId, objects);
        this.colSZ = colSZ;
        this.dispLotto = dispLotto;
        this.dispSpiel77 = dispSpiel77;
        this.dispSuper6 = dispSuper6;
        this.dispGluecksspirale = dispGluecksspirale;
        this.dispQuoten = dispQuoten;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // One builder serves the Glücksspirale text and every quota row; each use first resets it
        // with setLength(0).
        final StringBuilder sb = new StringBuilder();
        final Zahlensatz zahlensatz = getItem(position);
        final Context ctx = getContext();
        final LayoutInflater cInfl =
                (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not used; each call inflates a new entry. Passing parent with
        // attachToRoot false lets the layout params resolve without adding the view, which the
        // ListView does itself.
        final View listItem = cInfl.inflate(listItemResId, parent, false);
        final LinearLayout linearLayout = listItem.findViewById(R.id.gewinnzahlen);

        TextView textViewTitle = listItem.findViewById(R.id.gewinnzahlenTitle);
        // Formatting in the lottery time zone gives the draw's own calendar day, whatever the
        // device's zone.
        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.FULL);
        dateFormatter.setTimeZone(MyUtils.lottoTimeZone);
        textViewTitle.setText(ctx.getString(R.string.drawingFrom,
                dateFormatter.format(zahlensatz.date.getTime())));
        textViewTitle.setSelected(true); // aktiviert ggf. die Laufschrift des Titels

        // Für jede anzuzeigende Lotterie wird ein RahmenView mit dem Namen der Lotterie als
        // Überschrift erzeugt:
        //  - Ist die Anzeige einer Lotterie nicht gewollt, so wird gar kein RahmenView
        //    erzeugt.
        //  - Liegen keine Daten vor, so enthält der RahmenView nur einen Hinweistext.
        //  - Andernfalls enthält der RahmenView die Zahlen bzw. Quoten.
        RahmenView rv;

        // Lottozahlen und Superzahl anzeigen
        if (dispLotto) {
            // With no Lotto numbers, the section keeps its heading but the Superzahl row is
            // skipped too.
            if (zahlensatz.zahl == null)
                rv = new RahmenView(ctx, R.string.lotto, R.string.notAvailable);
            else {
                LinearLayout lotto = new LinearLayout(ctx);
                lotto.setOrientation(LinearLayout.VERTICAL);
                RelativeLayout.LayoutParams cParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lotto.setLayoutParams(cParams);
                // In the vertical layout the number row goes first and the Superzahl row below it.
                lotto.addView(createIconRow(zahlensatz.zahl));
                MyRelativeLayout superzahl = new MyRelativeLayout(ctx);
                cParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                superzahl.setLayoutParams(cParams);
                TextView tvSZ = new TextView(ctx);
                cParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                cParams.addRule(RelativeLayout.CENTER_VERTICAL);
                tvSZ.setLayoutParams(cParams);
                tvSZ.setPadding(20, 0, 0, 0);
                tvSZ.setText(ctx.getString(R.string.gkSuperzahl) + ": ");
                tvSZ.setGravity(Gravity.CENTER);
                // The ID lets the ZahlView below be placed RIGHT_OF this label.
                tvSZ.setId(R.id.textViewSuperzahlDescription);
                superzahl.addView(tvSZ);
                ZahlView zahlview = new ZahlView(ctx, zahlensatz.superzahl);
                zahlview.setBackgroundColor(colSZ);
                cParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                cParams.addRule(RelativeLayout.RIGHT_OF, tvSZ.getId());
                zahlview.setLayoutParams(cParams);
                superzahl.addView(zahlview);
                superzahl.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                lotto.addView(superzahl);
                rv = new RahmenView(ctx, R.string.lotto, lotto);
            }
            linearLayout.addView(rv);
        }

        // Lottozahlen von Spiel 77 anzeigen
        if (dispSpiel77) {
            if (zahlensatz.spiel77 != null)
                rv = new RahmenView(ctx, R.string.spiel77, createIconRow(zahlensatz.spiel77));
            else {
                rv = new RahmenView(ctx, R.string.spiel77, R.string.notAvailable);
            }
            linearLayout.addView(rv);
        }

        // Lottozahlen von Super 6 anzeigen
        if (dispSuper6) {
            if (zahlensatz.super6 != null)
                rv = new RahmenView(ctx, R.string.super6, createIconRow(zahlensatz.super6));
            else {
                rv = new RahmenView(ctx, R.string.super6, R.string.notAvailable);
            }
            linearLayout.addView(rv);
        }

        // Zahlen der Glücksspirale anzeigen
        if (dispGluecksspirale) {
            if (zahlensatz.glueckspirale != null) {
                sb.setLength(0);
                String komma = "";
                // The arrays are joined with ", " and there is no separator before the first, so
                // two arrays give "A, B" and one gives just "A".
                for (int[] glueck : zahlensatz.glueckspirale) {
                    sb.append(komma);
                    sb.append(Zahlensatz.format(glueck, ""));
                    komma = ", ";
                }
                rv = new RahmenView(ctx, R.string.gluecksspirale, sb.toString());
            } else {
                rv = new RahmenView(ctx, R.string.gluecksspirale, R.string.notAvailable);
            }
            linearLayout.addView(rv);
        }

        // Gewinnquoten zu Lotto anzeigen
        if (dispQuoten) {
            // The title joins two strings, so this RahmenView constructor takes a String, not a
            // resource ID.
            String titel = ctx.getString(R.string.quoten) + " " + ctx.getString(R.string.lotto);
            if (zahlensatz.gewinn == null) {
                // This uses the "not yet available" text, unlike the other sections, because
                // quotas appear after the numbers.
                rv = new RahmenView(ctx, titel, R.string.nochNichtVerfügbar);
            } else {
                final String[] beschreibung = ctx.getResources().getStringArray(R.array.gewinnklassen);
                TableLayout tableLayout = new TableLayout(ctx);
                // The loop starts at 1, so gewinn[0] is never shown. Class i gets numeral
                // romanNumber[i] and description beschreibung[i-1]: for i = 1 that is "I" with
                // beschreibung[0].
                for (int i = 1; i < zahlensatz.gewinn.length; i++) {
                    TableRow row = (TableRow) cInfl.inflate(R.layout.quoten_table_row, tableLayout,
                            false);
                    sb.setLength(0);
                    // Class 10 or higher gets the fallback numeral at index 0.
                    sb.append(i < romanNumber.length ? romanNumber[i] : romanNumber[0]);
                    ((TextView) row.findViewById(R.id.klasse)).setText(sb.toString());
                    ((TextView) row.findViewById(R.id.beschreibung)).setText(i - 1 <
                            beschreibung.length ? beschreibung[i - 1] : romanNumber[0]);
                    sb.setLength(0);
                    // Only positive amounts are printed as fixed-point euros; zero or a negative
                    // value shows the "unbesetzt" text.
                    if (zahlensatz.gewinn[i] > 0) {
                        sb.append(MyUtils.fixedPoint2string(zahlensatz.gewinn[i], true));
                        sb.append(" \u20ac"); // Euro-Zeichen
                    } else {
                        sb.append(ctx.getString(R.string.unbesetzt));
                    }
                    ((TextView) row.findViewById(R.id.quote)).setText(sb.toString());
                    tableLayout.addView(row);
                }
                // The table can be wider than the entry, so it scrolls sideways inside its own
                // scroll view.
                HorizontalScrollView hsv = new HorizontalScrollView(ctx) {
                    @Override
                    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                        // The context is read from the adapter. Swipe detection is only cancelled
                        // when the list lives in a Lottozahlenmanager; in any other context the
                        // view just scrolls.
                        Context ctx = GewinnzahlenAdapter.this.getContext();
                        if (ctx instanceof Lottozahlenmanager)
                            ((Lottozahlenmanager) ctx).cancelHorzSwipeDetection();
                        // \--> statt dass Seitenswipe wahlweise als Seitenscrolling im TableView
                        // oder als Tab-/View-Wechsel interpretiert wird, wird nun festgelegt,
                        // dass Seitenswipe im TableView nur als Seiten- und nie als Tab-/View-
                        // Wechsel interpretiert wird
                        super.onScrollChanged(l, t, oldl, oldt);
                    }
                };
                // The table must be the scroll view's only child.
                hsv.addView(tableLayout);
                rv = new RahmenView(ctx, titel, hsv);
            }
            linearLayout.addView(rv);
        }
        return listItem;
    }

    // Erzeugt eine Zeile aus ZahlViews, in der jede Zahl rechts neben der vorherigen steht
    private ViewGroup createIconRow(int[] zahlen) {
        MyRelativeLayout iconRow = new MyRelativeLayout(getContext());
        // The i-th ZahlView gets ID offset + i, so RIGHT_OF id - 1 always points to its left
        // neighbour. Each row has its own layout, so the same IDs can repeat in other rows,
        // because relative rules resolve only among siblings.
        final int offset = 12345; // um eindeutige IDs sicherzustellen
        for (int i = 0; i < zahlen.length; i++) {
            final ZahlView zv = new ZahlView(getContext(), zahlen[i]);
            final int id = i + offset;
            zv.setId(id);
            RelativeLayout.LayoutParams cParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The first view anchors at the left edge and each later one chains right. For three
            // numbers, offset+1 sits right of offset and offset+2 right of offset+1.
            if (i == 0) {
                cParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                // Alle weiteren ZahlViews kommen rechts neben den vorherigen
                cParams.addRule(RelativeLayout.RIGHT_OF, id - 1);
            }
            zv.setLayoutParams(cParams);
            iconRow.addView(zv);
        }
        // An empty array yields an empty row with full width and wrapped height.
        iconRow.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        return iconRow;
    }
}
