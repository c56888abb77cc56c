/*
 * Shows a summary of lottery winnings: a grand total, a list of draws with missing results, and
 * the individual wins grouped into framed boxes. Three cursor loaders query LottoProvider. Their
 * callbacks fill the total and the missing-draws views directly, and store the wins in
 * gewinnliste, which updateGewinnliste renders. The grouping spinner and two sort-direction
 * spinners feed onItemSelected, which saves the choice to the default shared preferences and
 * re-renders; readSharedPreferenceValues restores those choices when the view is created.
 * Rendering sorts the list so that entries of one group sit next to each other, then walks it and
 * starts a new box whenever the group title changes.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own loader callback, spinner listener and preference listener, so each callback
 * branches on the loader ID or on which spinner fired.
 */
public class GewinnuebersichtFragment
    extends Fragment
    implements LoaderManager.LoaderCallbacks<Cursor>,
      AdapterView.OnItemSelectedListener,
      SharedPreferences.OnSharedPreferenceChangeListener
{
  /**
   * Receives the attach and create-animation calls so that it can supply this fragment's
   * transition animation.
   */
  FragmentFlipAnimationDelegate delegate = new FragmentFlipAnimationDelegate();

  /***  R e s o u r c e s  ******************************************************/

  private TextView textViewSumme;
  /**
   * Container that displayWinnings-style rendering clears and refills with one RahmenView per
   * group, a progress bar, or a no-wins message.
   */
  private ViewGroup viewGroupGewinnliste;
  /**
   * Outer block for the missing-draws notice, hidden with GONE when the loader returns no rows.
   */
  private View fehlendeZiehungenGesamt;
  private TextView fehlendeZiehungenTextView;
  private Spinner groupBySpinner;
  private Spinner sortSpinnerAlpha;
  private Spinner sortSpinnerChrono;
  private SharedPreferences prefs;

  /***  F i e l d s  ************************************************************/

  private List<Gewinneintrag> gewinnliste = null;
  /**
   * Position in the grouping spinner, saved under prefKeyGroupBy; 0, 1 and 2 select which sort
   * flag and sort spinner apply.
   */
  private int groupBy;
  /**
   * Each flag flips the sign of its column in createComparator; the winning class column has no
   * flag and always sorts ascending.
   */
  private boolean sortOrderDrawsAscending;
  private boolean sortOrderTicketsAscending;
  private boolean sortOrderGamesAscending;
  private boolean dispGrandTotal;

  /***  C o n s t a n t s  ******************************************************/

  public static final String prefKeyGroupBy = "winningsGroupBy";
  public static final String prefKeySortOrderDraws = "winningsSortOrderDraws";
  public static final String prefKeySortOrderTickets = "winningsSortOrderTickets";
  public static final String prefKeySortOrderGames = "winningsSortOrderGames";
  public static final String prefKeyDispGrandTotal = "winningsdispGrandTotal";

  /**
   * Distinct IDs let the shared loader callbacks tell the three queries apart.
   */
  private static final int LOADER_FEHLENDE_ZIEHUNGEN = 1;
  private static final int LOADER_ID_GESAMTSUMME = 2;
  private static final int LOADER_ID_ALLE_GEWINNE = 3;

  /***  L i f e c y c l e  ******************************************************/

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    // The callbacks write into views found in onCreateView, which the fragment lifecycle runs
    // before onActivityCreated.
    getLoaderManager().initLoader(LOADER_FEHLENDE_ZIEHUNGEN, null, this);
    getLoaderManager().initLoader(LOADER_ID_GESAMTSUMME, null, this);
    getLoaderManager().initLoader(LOADER_ID_ALLE_GEWINNE, null, this);
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onAttach(Activity activity)
  {
    delegate.onAttach(activity);
    super.onAttach(activity);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.gewinnuebersicht, container, false);
    // The preferences must be read before the spinner selection below, because groupBy comes from
    // them.
    prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    readSharedPreferenceValues(prefs);

    textViewSumme = (TextView) view.findViewById(R.id.textSumme);
    viewGroupGewinnliste = (ViewGroup) view.findViewById(R.id.gewinnliste);
    fehlendeZiehungenGesamt = view.findViewById(R.id.fehlendeZiehungenGesamt);
    fehlendeZiehungenTextView = (TextView) view.findViewById(R.id.fehlendeZiehungenText);
    groupBySpinner = (Spinner) view.findViewById(R.id.groupBySpinner);
    sortSpinnerAlpha = (Spinner) view.findViewById(R.id.sortSpinnerAlphabetical);
    sortSpinnerChrono = (Spinner) view.findViewById(R.id.sortSpinnerChronological);

    // Only the grouping spinner gets a listener here; the sort spinners get theirs at the end of
    // onItemSelected.
    groupBySpinner.setOnItemSelectedListener(this);

    // Selecting the stored grouping position lets onItemSelected show the matching sort spinner
    // and render the list.
    groupBySpinner.setSelection(groupBy, true);

    return view;
  }

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int id)
  {
    super.onCreateAnimation(transit, enter, id);
    // The result of the super call is discarded; the delegate's animation is what gets returned.
    return delegate.onCreateAnimation(this, transit, enter, id);
  }

  /***  C o n t e n t   P r o v i d e r  ****************************************/

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    switch (id)
    {
      case LOADER_FEHLENDE_ZIEHUNGEN:
        // Only the date column is requested, sorted by date, so the notice lists the missing draws
        // in order.
        return new CursorLoader(getActivity(), LottoProvider.URI_FEHLENDE_ZIEHUNGEN,
                                new String[] { "Datum" },
                                null, null, "Datum");

      case LOADER_ID_GESAMTSUMME:
        // Expects one row: an approximate flag in column 0 and the summed winnings in column 1.
        return new CursorLoader(getActivity(), LottoProvider.URI_GEWINNUEBERSICHT_SUMME,
                                new String[] { "ungefaehr", "Gewinn" },
                                null, null, null);

      case LOADER_ID_ALLE_GEWINNE:
        // The column order here must match the indexes read in onLoadFinished and the
        // Gewinneintrag constructor arguments.
        return new CursorLoader(getActivity(), LottoProvider.URI_GEWINNUEBERSICHT_ALLE,
                                new String[] { "Name", "Datum", "Spiel", "Gewinnklasse",
                                  "ungefaehr", "Gewinn", "Gewinnzahlen", "Superzahl" },
                                null, null, null);

      default:
        throw new IllegalStateException("GewinnuebersichtFragment: ubekannte Loader-ID " + id);
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data)
  {
    switch (loader.getId())
    {
      case LOADER_FEHLENDE_ZIEHUNGEN:
        // The header string comes first, then each missing date on its own line; with no rows the
        // whole block is hidden.
        if (data.getCount() > 0)
        {
          fehlendeZiehungenGesamt.setVisibility(View.VISIBLE);
          StringBuilder text = new StringBuilder(getString(R.string.missingDrawsText));
          for (data.moveToFirst() ; ! data.isAfterLast() ; data.moveToNext())
            text.append('\n').append(data.getString(0));
          fehlendeZiehungenTextView.setText(text);
        }
        else
        {
          fehlendeZiehungenGesamt.setVisibility(View.GONE);
          fehlendeZiehungenTextView.setText(null);
        }
        break;

      case LOADER_ID_GESAMTSUMME:
        // If the cursor is empty, the previous total text stays as it is.
        if (data.moveToFirst())
        {
          // Any nonzero value marks the sum as approximate and adds the prefix; for example flag 1
          // gives the approximate word, then the formatted amount, then the euro string.
          boolean ungefaehr = (data.getInt(0) != 0);
          StringBuilder runningSum = new StringBuilder();
          if (ungefaehr)
            runningSum.append(getString(R.string.ungefaehr)).append(" ");
          runningSum.append(
            MyUtils.fixedPoint2string(data.getLong(1))).append(" ").append(getString(R.string.euro));

          textViewSumme.setText(runningSum);
        }
        break;

      case LOADER_ID_ALLE_GEWINNE:
        // A fresh list replaces the old one on every load, so reloads never accumulate duplicate
        // entries.
        gewinnliste = new ArrayList<Gewinneintrag>();
        for (data.moveToFirst(); ! data.isAfterLast(); data.moveToNext())
          gewinnliste.add(new Gewinneintrag(data.getString(0), data.getString(1), data.getString(2),
                                            data.getInt(3), (data.getInt(4) != 0), data.getLong(5),
                                            data.getString(6), data.getString(7)));
        updateGewinnliste();
        break;

      default:
        throw new IllegalStateException("GewinnuebersichtFragment: ubekannte Loader-ID " + loader);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    switch (loader.getId())
    {
      case LOADER_FEHLENDE_ZIEHUNGEN:
        fehlendeZiehungenGesamt.setVisibility(View.GONE);
        fehlendeZiehungenTextView.setText(null);
        break;

      case LOADER_ID_GESAMTSUMME:
        textViewSumme.setText(null);
        break;

      case LOADER_ID_ALLE_GEWINNE:
        // Resetting to null makes the list area show the progress bar again.
        gewinnliste = null;
        updateGewinnliste();
        break;

      default:
        throw new IllegalStateException("GewinnuebersichtFragment: ubekannte Loader-ID " + loader);
    }
  }

  /***  p r i v a t e   M e t h o d s  ******************************************/

  private void updateGewinnliste()
  {
    // The selected spinner text is compared against the three group-by strings rather than using
    // the position, so the array order and those strings must stay in step.
    String groupByString
      = getResources().getStringArray(R.array.groupBySpinnerEntries)[groupBySpinner.getSelectedItemPosition()];

    if (getString(R.string.groupByEntryDraws).equals(groupByString))
    {
      // Gruppiere nach Ziehung (Datum); nebenrangig sind Tippschein-Name, Spiel, Gewinnklasse
      displayGewinnlisteByGroup(new ValueSelector() {
        // Grouping by date: each box title is the date, and each entry line shows the ticket name,
        // game and class. The sort keys are date, then name, then game, then class.
        @Override String getValue(Gewinneintrag e) { return e.datum; }
      }, "%1$s, %3$s, Gewinnklasse %4$s:", createComparator(new int[] { 2, 1, 3, 4 }));
    }
    else if (getString(R.string.groupByEntryTickets).equals(groupByString))
    {
      // Gruppiere nach Tippschein-Name; nebenrangig sind Datum, Spiel, Gewinnklasse
      displayGewinnlisteByGroup(new ValueSelector() {
        // Grouping by ticket: the title is the ticket name, and entries are ordered by name, date,
        // game and class.
        @Override String getValue(Gewinneintrag e) { return e.tippscheinName; }
      }, "%2$s, %3$s, Gewinnklasse %4$s:", createComparator(new int[] { 1, 2, 3, 4 }));
    }
    else if (getString(R.string.groupByEntryGames).equals(groupByString))
    {
      // Gruppiere nach Spiel; nebenrangig sind Datum, Tippschein-Name, Gewinnklasse
      displayGewinnlisteByGroup(new ValueSelector() {
        // Grouping by game: the title is the game, and entries are ordered by game, date, name and
        // class.
        @Override String getValue(Gewinneintrag e) { return e.spiel; }
      }, "%2$s, %1$s, Gewinnklasse %4$s:", createComparator(new int[] { 3, 2, 1, 4 }));
    }
    else
      throw new IllegalStateException("Unexpected selected spinner entry value: " + groupByString);
  }

  /**
   * Picks the field of an entry that serves as its box title; entries with equal values end up in
   * the same box.
   */
  private abstract static class ValueSelector
  {
    abstract String getValue(Gewinneintrag ge);
  }

  private void displayGewinnlisteByGroup(ValueSelector vs, String formatString,
                                         Comparator<Gewinneintrag> comparator)
  {
    Activity activity = getActivity();

    // Clearing first means every branch below, including the early returns, leaves exactly the new
    // content in the list area.
    viewGroupGewinnliste.removeAllViews();

    if (gewinnliste == null)
    {
      viewGroupGewinnliste.addView(
        new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge));
      return;
    }

    if (gewinnliste.isEmpty())
    {
      viewGroupGewinnliste.addView(new RahmenView(activity, R.string.noWinsAvailable));
      return;
    }

    StringBuilder currentSubRahmenText = new StringBuilder();

    // Sortiere Gewinnliste; Sortierung definiert die Adjazenz von Einträgen, die in einem gemeinsamen
    // Rahmen angezeigt werden sollen.
    Collections.sort(gewinnliste, comparator);

    // Starting with a null title makes the first entry start a new group. The finalizeEntry call
    // this triggers adds nothing, because its title is null.
    String currentSubRahmenTitle = null;
    boolean currentIstMehrereEintraege = false;
    boolean currentIstUngefaehr = false;
    long currentSumme = 0;

    for (Gewinneintrag gewinn : gewinnliste)
    {
      String title = vs.getValue(gewinn);
      // A null title, or the same title as before, continues the current box and marks it as
      // having several entries, which later adds a subtotal. For example, dates d1, d1, d2 give
      // one box for d1 with two entries plus a sum, and one box for d2 without a sum.
      if (title == null || title.equals(currentSubRahmenTitle))
      {
        currentSubRahmenText.append("\n\n");
        currentIstMehrereEintraege = true;
      }
      else
      {
        finalizeEntry(activity, currentSubRahmenTitle, currentSubRahmenText,
                      currentIstMehrereEintraege, currentIstUngefaehr, currentSumme);
        currentSubRahmenText = new StringBuilder();
        currentSubRahmenTitle = title;
        currentIstMehrereEintraege = false;
        currentIstUngefaehr = false;
        currentSumme = 0;
      }

      // Positional arguments 1 to 4 are name, date, game and class, so each format string can pick
      // the three fields that are not the title.
      currentSubRahmenText.append(
        String.format(formatString, gewinn.tippscheinName, gewinn.datum, gewinn.spiel, gewinn.gewinnklasse));

      currentSubRahmenText.append("\n\t").append(activity.getString(R.string.gewinzahlen));
      // Every number except the last is followed by a comma and space, and the last is appended
      // alone; the sorted list 3, 5, 17 prints as "3, 5, 17". An empty list prints nothing.
      for (int i = 0 ; i < gewinn.gewinnzahlen.size()-1 ; i++)
        currentSubRahmenText.append(Integer.toString(gewinn.gewinnzahlen.get(i))).append(", ");
      if (! gewinn.gewinnzahlen.isEmpty())
        currentSubRahmenText.append(
          Integer.toString(gewinn.gewinnzahlen.get(gewinn.gewinnzahlen.size()-1)));
      // A superzahl of -1 means none was stored, so the suffix is left out.
      if (gewinn.superzahl >= 0)
        currentSubRahmenText.append(", Superzahl ").append(Integer.toString(gewinn.superzahl));

      currentSubRahmenText.append("\n\t").append(activity.getString(R.string.gewinn));
      if (gewinn.ungefaehr)
      {
        currentSubRahmenText.append(getString(R.string.ungefaehr)).append(" ");
        // One approximate entry is enough to mark the group subtotal as approximate.
        currentIstUngefaehr = true;
      }
      currentSubRahmenText.append(MyUtils.fixedPoint2string(gewinn.gewinn));
      currentSubRahmenText.append(" ").append(getString(R.string.euro));

      currentSumme += gewinn.gewinn;
    }

    // The last group is never followed by a title change, so it is flushed here after the loop.
    finalizeEntry(activity, currentSubRahmenTitle, currentSubRahmenText,
                  currentIstMehrereEintraege, currentIstUngefaehr, currentSumme);
  }

  private Comparator<Gewinneintrag> createComparator(final int[] sortSequence)
  {
    return new Comparator<Gewinneintrag>() {
      @Override public int compare(Gewinneintrag lhs, Gewinneintrag rhs) {
        // Columns are compared in the given order, and the first nonzero result decides. Equal
        // entries return 0, and Collections.sort is stable, so they keep their loaded order.
        for (int i : sortSequence)
        {
          int result;
          switch (i)
          {
            case 1:
              result = lhs.tippscheinName.compareTo(rhs.tippscheinName);
              if (! sortOrderTicketsAscending)
                result = -result;
              break;
            case 2:
              result = lhs.datum.compareTo(rhs.datum);
              if (! sortOrderDrawsAscending)
                result = -result;
              break;
            case 3:
              result = lhs.spiel.compareTo(rhs.spiel);
              if (! sortOrderGamesAscending)
                result = -result;
              break;
            case 4:
                // Winning class is compared numerically and always ascending, whatever the
                // direction flags say.
                result = lhs.gewinnklasse - rhs.gewinnklasse;
              break;
            default:
              throw new IllegalArgumentException("Wrong argument in sortColumns[] array: " + i);
          }
          if (result != 0)
            return result;
        }
        return 0;
      }
    };
  }

  private void finalizeEntry(Context context, String title, StringBuilder text,
                             boolean istMehrereEintraege, boolean istUngefaehr, long currentSumme)
  {
    // The subtotal is only added when the box holds more than one entry; a single entry already
    // shows its own amount.
    if (istMehrereEintraege)
    {
      text.append("\n\nSumme:\n\t");
      if (istUngefaehr)
        text.append(getString(R.string.ungefaehr)).append(" ");
      text.append(MyUtils.fixedPoint2string(currentSumme));
      text.append(" ").append(getString(R.string.euro));
    }

    // A null title means no group has started yet, so nothing is added.
    if (title != null)
      viewGroupGewinnliste.addView(new RahmenView(context, title, text.toString()));
  }

  /***  i n t e r f a c e   O n I t e m S e l e c t e d L i s t e n e r   ********/

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
  {
    // Disable all listening in order to prevent event callbacks from the following code.
    groupBySpinner.setOnItemSelectedListener(null);
    // Re-enabling at the end also gives the sort spinners their listener for the first time.
    sortSpinnerAlpha.setOnItemSelectedListener(null);
    sortSpinnerChrono.setOnItemSelectedListener(null);

    if (parent.equals(groupBySpinner))
    {
      // Switching the grouping shows only the sort spinner for that mode and presets it to the
      // saved direction. The chronological spinner uses position 1 for ascending, while the
      // alphabetical one uses position 0 for ascending.
      groupBy = pos;
      switch (groupBy)
      {
        case 0:
          sortSpinnerAlpha.setVisibility(View.GONE);
          sortSpinnerChrono.setVisibility(View.VISIBLE);
          sortSpinnerChrono.setSelection((sortOrderDrawsAscending ? 1 : 0), false);
          break;

        case 1:
          sortSpinnerChrono.setVisibility(View.GONE);
          sortSpinnerAlpha.setVisibility(View.VISIBLE);
          // Ticket and game grouping share the alphabetical spinner, so its selection is reloaded
          // from whichever flag matches the new grouping.
          sortSpinnerAlpha.setSelection((sortOrderTicketsAscending ? 0 : 1), false);
          break;

        case 2:
          sortSpinnerChrono.setVisibility(View.GONE);
          sortSpinnerAlpha.setVisibility(View.VISIBLE);
          sortSpinnerAlpha.setSelection((sortOrderGamesAscending ? 0 : 1), false);
          break;

        default:
          throw new RuntimeException("Invalid parameter <pos> for groupBySpinner: " + groupBy);
      }

      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt(prefKeyGroupBy, groupBy);
      // commit writes synchronously and returns after storing, before the list is re-rendered.
      editor.commit();
    }

    else if (parent.equals(sortSpinnerAlpha) || parent.equals(sortSpinnerChrono))
    {
      // Which flag a sort spinner controls depends on the current grouping, not on which spinner
      // fired.
      SharedPreferences.Editor editor = prefs.edit();
      switch (groupBy)
      {
        case 0:
          // Position 1 of the chronological spinner means ascending, matching the preset in the
          // grouping branch above.
          sortOrderDrawsAscending = (pos == 1);
          editor.putBoolean(prefKeySortOrderDraws, sortOrderDrawsAscending);
          break;

        case 1:
          sortOrderTicketsAscending = (pos == 0);
          editor.putBoolean(prefKeySortOrderTickets, sortOrderTicketsAscending);
          break;

        case 2:
          sortOrderGamesAscending = (pos == 0);
          editor.putBoolean(prefKeySortOrderGames, sortOrderGamesAscending);
          break;

        default:
          throw new RuntimeException("Invalid value for <groupBy>: " + groupBy);
      }
      editor.commit();
    }

    // Runs for every spinner event, so any change of grouping or direction re-sorts and redraws
    // the list from gewinnliste.
    updateGewinnliste();

    // Enable all listening.
    groupBySpinner.setOnItemSelectedListener(this);
    sortSpinnerAlpha.setOnItemSelectedListener(this);
    sortSpinnerChrono.setOnItemSelectedListener(this);
  }

  @Override
  public void onNothingSelected(AdapterView<?> adapterView)
  {
  }

  /***  i n t e r f a c e   O n S h a r e d P r e f e r e n c e C h a n g e L i s t e n e r  ******/

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    readSharedPreferenceValues(sharedPreferences);
  }

  private void readSharedPreferenceValues(SharedPreferences sharedPreferences)
  {
    // Defaults when nothing is saved: group by position 0, dates descending, ticket names and
    // games ascending, grand total shown.
    groupBy = sharedPreferences.getInt(prefKeyGroupBy, 0);
    sortOrderDrawsAscending = sharedPreferences.getBoolean(prefKeySortOrderDraws, false);
    sortOrderGamesAscending = sharedPreferences.getBoolean(prefKeySortOrderGames, true);
    sortOrderTicketsAscending = sharedPreferences.getBoolean(prefKeySortOrderTickets, true);
    dispGrandTotal = sharedPreferences.getBoolean(prefKeyDispGrandTotal, true);
  }

  /***  C l a s s   G e w i n n e i n t r a g  **********************************/

  private static class Gewinneintrag
  {
    public String tippscheinName;
    public String datum;
    public String spiel;
    public int gewinnklasse;
    public boolean ungefaehr;
    public long gewinn;
    public List<Integer> gewinnzahlen;
    public int superzahl;

    Gewinneintrag(String name, String date, String game, int gk, boolean u, long gewinn)
    {
      this.tippscheinName = name;
      this.datum = date;
      this.spiel = game;
      this.gewinnklasse = gk;
      this.ungefaehr = u;
      this.gewinn = gewinn;
    }

    Gewinneintrag(String name, String date, String game, int gk, boolean u, long gewinn, String gew, String sugew)
    {
      this(name, date, game, gk, u, gewinn);
      // Splits the comma-separated winning numbers and sorts them numerically; "17,3,5" becomes
      // [3, 5, 17].
      gewinnzahlen = new ArrayList<Integer>();
      for (String s : gew.split(","))
        gewinnzahlen.add(Integer.parseInt(s));
      Collections.sort(gewinnzahlen);
      // A null superzahl is stored as -1, which the rendering treats as "no superzahl".
      superzahl = ((sugew == null) ? -1 : Integer.parseInt(sugew));
    }
  }
}
