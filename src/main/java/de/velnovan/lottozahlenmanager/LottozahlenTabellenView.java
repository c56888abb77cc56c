/*
 * Shows one Tippschein as a scrollable panel: its title, an expiry notice, a table of tip rows
 * made of ZahlView fields, the lottery number split into digits and separators, the game
 * checkboxes, the draw-day radio group and the run period. The constructor inflates the layout,
 * binds the child views, reads ball colours, ball size and dice-animation length from the default
 * shared preferences, and registers itself for preference changes. updateAll pushes a Tippschein
 * into all widgets and rebuilds the table through newTippreihen. Pinch gestures reach the scale
 * detector through dispatchTouchEvent and resize every field; the final size is stored when the
 * gesture ends.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.util.List;

public class LottozahlenTabellenView extends ScrollView implements ScaleGestureDetector.OnScaleGestureListener,
        View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
   final TextView ueberschrift;
   final TextView abgelaufenHinweis;
   final TextView tippreihenUeberschrift;
   final TableLayout tipptabelle;
   final LinearLayout losnummer;
   /**
    * Digits sit at the even child indices of the losnummer layout and separators at the odd ones,
    * so there is always one more digit than separators.
    */
   final TextView[] losnummerDigit;
   final TextView[] losnummerSeparator;
   final View laufzeit;
   final TextView laufzeitVonBis, laufzeitWochen;
   final CheckBox lotto6aus49, spiel77, super6, gluecksspirale;
   final RadioGroup mittwochSamstag;
   final RadioButton mittwoch, samstag, mittwochUndSamstag;
   final Animation losnummerAnim;
   final Activity activity;
   final Fragment fragment;
   final SharedPreferences prefs;
   final String keyGenNewAnim;
   final String keyBallColor, keyBallSize;

   /**
    * Assigned from outside; activateCheckboxAndRadioGroupListeners attaches whatever these hold at
    * that moment, including null.
    */
   public CompoundButton.OnCheckedChangeListener checkboxListener;
   public RadioGroup.OnCheckedChangeListener radioGroupListener;

   /**
    * Duration passed to ZahlView.rotate; zero or less turns the dice animation off.
    */
   int lenGenNewAnim;
   /**
    * Two background colours that alternate by row parity (row index & 1), so row 0 gets the first
    * and row 1 the second.
    */
   public final int[] kugelfarbe = new int[2];
   Toast toast;

   /**
    * Used when no size is stored; it goes unclamped to each new field until a pinch applies the
    * minimum and the row-width cap.
    */
   private static final float DEFAULT_BALL_SIZE = 9999;
   private float currentBallSize;
   private static final float MINIMUM_BALL_SIZE = 25.0f;  // 25 px ist wenig, halbe Kugel jedenfalls gut erkennbar

   private static final String DEFAULT_COLOR_TIPPS = "ffccffff;ffffccff";  // hellblau; gelb

   static final int TOP_BOTTOM_PADDING = 0;

   ScaleGestureDetector scaleGestureDetector;

   /**
    * Keeps alpha and scales each RGB channel to three quarters, masking away bits that drop below
    * the channel. For example, 0xffccffff gives red 0xcc*3/4 = 0x99 and green and blue 0xff*3/4 =
    * 0xbf, so 0xff99bfbf.
    */
   public static int tintedColor(int c){
      return c & 0xff000000 |
            (c & 0xff0000) * 3/4 & 0xff0000 |
            (c & 0xff00) * 3/4 & 0xff00 |
            (c & 0xff)   * 3/4 & 0xff ;
   }

   /**
    * Every event goes to the scale detector before normal dispatch, so a pinch is seen even when
    * child rows consume the touches.
    */
   @Override public boolean dispatchTouchEvent(MotionEvent ev)
   {
      scaleGestureDetector.onTouchEvent(ev);
      return super.dispatchTouchEvent(ev);
   }

   LottozahlenTabellenView(Activity activity, Fragment fragment)
   {
      super(activity);
      this.activity = activity;
      this.fragment = fragment;
      inflate(activity, R.layout.lottozahlen_view, this);
      setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      tipptabelle = findViewById(R.id.Tippreihen);
      ueberschrift = findViewById(R.id.Ueberschrift);
      abgelaufenHinweis = findViewById(R.id.abgelaufenHinweisTextView);
      tippreihenUeberschrift = findViewById(R.id.tippreihenUeberschrift);
      losnummer = findViewById(R.id.losnummer);
      // The layout must run digit, separator, …, digit. For example, 7 children give 4 digits and
      // 3 separators.
      final int len = losnummer.getChildCount();
      if (len % 2 != 1)
      {
         throw new InflateException(getClass().getName()
               + ": Invalid layout: Number of child views of R.id.losnummer must be odd, but is even");
      }
      losnummerDigit = new TextView[(len+1)/2];
      losnummerSeparator = new TextView[(len+1)/2 -1];
      int i=0;
      for(; i< losnummerSeparator.length; i++)
      {
         losnummerDigit[i] = (TextView)losnummer.getChildAt(i*2);
         losnummerSeparator[i] = (TextView)losnummer.getChildAt(i*2 +1);
      }
      // After the loop i equals the separator count, which is the index of the last digit.
      losnummerDigit[i] = (TextView)losnummer.getChildAt(i*2);

      lotto6aus49 = findViewById(R.id.lotto6aus49);
      spiel77 = findViewById(R.id.spiel77);
      super6 = findViewById(R.id.super6);
      gluecksspirale = findViewById(R.id.gluecksspirale);
      mittwochSamstag = findViewById(R.id.radioGroupMittwochSamstag);
      mittwoch = findViewById(R.id.radioMittwoch);
      samstag = findViewById(R.id.radioSamstag);
      mittwochUndSamstag = findViewById(R.id.radioMittwochSamstag);
      laufzeit = findViewById(R.id.laufzeit);
      laufzeitVonBis = findViewById(R.id.textLaufzeitVonBis);
      laufzeitWochen = findViewById(R.id.textLaufzeitWochen);
      losnummerAnim = AnimationUtils.loadAnimation(activity, R.anim.highlight);
      // REVERSE makes each repeat play backwards, so the highlight fades in and out.
      losnummerAnim.setRepeatMode(Animation.REVERSE);
      losnummerAnim.setZAdjustment(Animation.ZORDER_TOP);
      prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
      keyBallColor = this.activity.getString(R.string.prefColorKeyBg);
      keyBallSize = this.activity.getString(R.string.keyTextSize);
      keyGenNewAnim = this.activity.getString(R.string.prefGenerateAnimationKey);
      // Read only once here; after that, pinches update currentBallSize directly.
      currentBallSize = prefs.getFloat(keyBallSize, DEFAULT_BALL_SIZE);  // todo: was tun bei invalid?

      // Colours and animation length must be loaded before the first newTippreihen call, which
      // reads kugelfarbe.
      loadPrefs();
      prefs.registerOnSharedPreferenceChangeListener(this);

      
      scaleGestureDetector = new ScaleGestureDetector(activity, this);
   }

   LottozahlenTabellenView(Context context){
      // Dummy-Konstruktor ohne Layout, alle Views bleiben null
      super(context);
      keyBallColor = keyBallSize = keyGenNewAnim = null;
      prefs = null;
      fragment = null;
      activity = null;
      losnummerAnim = null;
      laufzeitWochen = laufzeitVonBis = null;
      laufzeit = null;
      mittwoch = samstag = mittwochUndSamstag = null;
      mittwochSamstag = null;
      lotto6aus49 = spiel77 = super6 = gluecksspirale = null;
      losnummerSeparator = losnummerDigit = null;
      losnummer = null;
      tipptabelle = null;
      tippreihenUeberschrift = abgelaufenHinweis = ueberschrift = null;
   }

   /**
    * An unparsable colour string gives null and falls back to the two fixed colours. A non-numeric
    * animation length makes Integer.parseInt throw NumberFormatException. New colours only reach
    * rows built later by newTippreihen; existing fields keep their background.
    */
   public void loadPrefs(){
      final Pair<Integer,Integer> c = ColorPickerPreference.stringToColorValues(prefs.getString(keyBallColor,DEFAULT_COLOR_TIPPS));
      kugelfarbe[0] = c!=null? c.first : 0xffccffff;        // todo. default color werte nachschauen
      kugelfarbe[1] = c!=null? c.second : 0xffffccff;

      lenGenNewAnim = Integer.parseInt(prefs.getString(keyGenNewAnim, "5000"));
   }
   
   /**
    * Assumes every child of every row is a ZahlView, as newTippreihen builds them.
    */
   public void animateWuerfeln(){
      if (lenGenNewAnim>0){
         for (int reihe=0; reihe<tipptabelle.getChildCount(); reihe++){
            TableRow tableZeile = (TableRow)tipptabelle.getChildAt(reihe);
            for (int nr=0; nr<tableZeile.getChildCount(); nr++){
               ((ZahlView)tableZeile.getChildAt(nr)).rotate(lenGenNewAnim);
            }
         }
      }
   }

   /**
    * Rebuilds the tip table only when 6aus49 is played, then sets the lottery number, the game and
    * day controls, and the run period text. animateWuerfeln starts the dice rotation at the end,
    * once the new fields exist.
    */
   public void updateAll(Tippschein tippschein, boolean animateWuerfeln){
      if (tippschein.name!=null)
         ueberschrift.setText(tippschein.name);

      // The notice appears only for a ticket with an end date whose next draw has already begun.
      if (tippschein.letzteTeilnahme!=null
            && GewinnzahlenCheckAlarm.nächsteZiehungSchonBegonnen(getContext(), tippschein.letzteTeilnahme))
         abgelaufenHinweis.setVisibility(VISIBLE);
      else
         abgelaufenHinweis.setVisibility(GONE);

      // newTippreihen discards all existing fields, including their marks and animations, before
      // building this many new rows.
      final int alteAnzahlTippreihen = tippschein.getAnzTippreihen();

      if (tippschein.teilnahme6aus49) {
         newTippreihen(alteAnzahlTippreihen, tippschein.getAnzTippsProTippreihe());

         for (int tipreiheNr = 0; tipreiheNr < tippschein.getAnzTippreihen(); tipreiheNr++)
            for (int nr = 0; nr < tippschein.getAnzTippsProTippreihe(); nr++)
               setTipp(tipreiheNr, nr, tippschein.tippreihe.get(tipreiheNr).getTipp(nr));
      }
      // When 6aus49 is not played, the table is only hidden; rows from an earlier call stay inside
      // it.
      tipptabelle.setVisibility(tippschein.teilnahme6aus49 ? VISIBLE : GONE);
      tippreihenUeberschrift.setText(
            tippschein.teilnahme6aus49 ? R.string.titleTippreihen : R.string.titleNoTippreihen);

      setLosnummer(tippschein.losnummer);

      deactivateCheckboxAndRadioGroupListeners();  // Listener bringen nichts, wenn ich setze; NUR wenn der USER klickt
      lotto6aus49.setChecked(tippschein.teilnahme6aus49);
      spiel77.setChecked(tippschein.teilnahmeSpiel77);
      super6.setChecked(tippschein.teilnahmeSuper6);
      gluecksspirale.setChecked(tippschein.teilnahmeGluecksspirale);
      // Both flags set selects both days, only mittwoch selects Wednesday, and every other
      // combination selects Saturday, even when samstag is false.
      mittwochSamstag.check(tippschein.mittwoch ? (tippschein.samstag ? R.id.radioMittwochSamstag : R.id.radioMittwoch) : R.id.radioSamstag);
      activateCheckboxAndRadioGroupListeners();

      // When Glücksspirale is the only game played, only the Saturday option stays enabled.
      final boolean mittwSamstInaktiv =!tippschein.teilnahme6aus49
         && !tippschein.teilnahmeSpiel77
         && !tippschein.teilnahmeSuper6
         &&  tippschein.teilnahmeGluecksspirale;
      mittwochUndSamstag.setEnabled(!mittwSamstInaktiv);
      mittwoch.setEnabled(!mittwSamstInaktiv);
      
      final Resources res = getContext().getResources();
      // Formatting in the lotto time zone keeps the shown dates independent of the device's zone.
      DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
      dateFormat.setTimeZone(MyUtils.lottoTimeZone);
      if (tippschein.letzteTeilnahme != null)
      {
         laufzeitVonBis.setText(res.getString(R.string.from)
               + ": " + dateFormat.format(tippschein.ersteTeilnahme)
               + "\n" + res.getString(R.string.to)
               + ": " + dateFormat.format(tippschein.letzteTeilnahme));
         final int weeks = MyUtils.laufzeitLaenge(tippschein.ersteTeilnahme, tippschein.letzteTeilnahme
               , tippschein.mittwoch, tippschein.samstag);
         // The count is in half weeks. For example, 5 gives "(2½ …)", 1 gives "(½ …)" in singular
         // form, and 4 gives "(2 …)".
         final int ganzeWochen = weeks/2;
         final boolean halbeWoche = weeks%2 != 0;

         if (ganzeWochen==0 && halbeWoche)
            laufzeitWochen.setText("(½ "+ res.getQuantityString(R.plurals.weeks, 1) +")");
         else
            laufzeitWochen.setText("("+ ganzeWochen +(halbeWoche ? "½ " : " ")
               + res.getQuantityText(R.plurals.weeks, halbeWoche?Integer.MAX_VALUE:ganzeWochen)
               + ")");
      }
      else
      {  // Dauertippschein
         // With no end date, only the start date and the Dauertippschein label are shown.
         laufzeitVonBis.setText(res.getString(R.string.ab)
            + ": " + dateFormat.format(tippschein.ersteTeilnahme));
         laufzeitWochen.setText("("+res.getString(R.string.dauertippschein)+")");
      }
      if (animateWuerfeln) animateWuerfeln();
   }


   private void deactivateCheckboxAndRadioGroupListeners(){
      lotto6aus49.setOnCheckedChangeListener(null);
      spiel77.setOnCheckedChangeListener(null);
      super6.setOnCheckedChangeListener(null);
      gluecksspirale.setOnCheckedChangeListener(null);
      mittwochSamstag.setOnCheckedChangeListener(null);
   }


   private void activateCheckboxAndRadioGroupListeners(){
      lotto6aus49.setOnCheckedChangeListener(checkboxListener);
      spiel77.setOnCheckedChangeListener(checkboxListener);
      super6.setOnCheckedChangeListener(checkboxListener);
      gluecksspirale.setOnCheckedChangeListener(checkboxListener);
      mittwochSamstag.setOnCheckedChangeListener(radioGroupListener);
   }


   public void update(){
      throw new IllegalStateException("LottozahlenTabellenView.update() darf eigentlich gar nicht mehr aufgerufen werden");
   }

   
   /**
    * The SparseArray key is a row index and its list holds the column indices to mark in that row.
    * Keys with no matching row are skipped because getChildAt returns null. Every field is
    * unmarked first, so only the current hits stay marked.
    */
   public void updateGewinnzahlenAnimation(SparseArray<List<Integer>> gewinnzahlen, int numberOfAnimatedNumbers)
   {  // zuerst alle Tipps unmarkiert
      for (int reihe=0; reihe<tipptabelle.getChildCount(); reihe++)
      {
         ViewGroup tableZeile = (ViewGroup)tipptabelle.getChildAt( reihe );
         for (int tipNr=0; tipNr<tableZeile.getChildCount(); tipNr++)
         {
            ZahlView zahl = (ZahlView)tableZeile.getChildAt(tipNr) ;
            zahl.animate(false);  // keine Animation, keine Markierung
         }
      }
      
      if (gewinnzahlen != null){
         for (int i=0; i<gewinnzahlen.size(); i++) // i: Tippreihen
         {
            ViewGroup tipreihe = (ViewGroup)tipptabelle.getChildAt(gewinnzahlen.keyAt(i));
            if (tipreihe != null) { // Tippreihe kann fehlen
               List<Integer> richtigeTips = gewinnzahlen.valueAt(i);
               for (int j=0; j< richtigeTips.size(); j++) // j: "richtige Tipps", jeweils Index des richtigen Tippfelds (in dieser Tippreihe)
               {
                  ZahlView zahlView = (ZahlView)tipreihe.getChildAt(richtigeTips.get(j));
                  zahlView.animate(true);
               }
            }
         }
      }

      // Überstehenden nicht mehr animieren, auch wenn zuvor animiert wurde
      for (int i=losnummerDigit.length-1;  i>=0;  i--)
      {  // von rechts die letzten numberOfAnimatedNumbers Ziffern markieren
         TextView zahl = losnummerDigit[i];
         // Pre-decrement counts down from the right. With 4 digits and a count of 2, indices 3 and
         // 2 animate and indices 1 and 0 are cleared. A count of zero or less clears all digits.
         if (--numberOfAnimatedNumbers >= 0)
            zahl.startAnimation(losnummerAnim);
         else
            zahl.clearAnimation();
      }
   }


   /**
    * Both indices must lie inside the table built by newTippreihen, or the cast chain fails on a
    * null child.
    */
   public void setTipp(int tippreihe, int tippspalte, int value)
   {  // Zellen der Tabelle sind ZahlViews, Zeilen sind TableRows
      ZahlView zahl = (ZahlView)((TableRow)tipptabelle.getChildAt(tippreihe)).getChildAt(tippspalte);
      zahl.setZahl(value);
   }
   
   /**
    * Digits beyond the available views are dropped. Views past the end of a shorter array keep
    * their earlier text.
    */
   public void setLosnummer(int[] losnummerZiffern){
      if (losnummerZiffern != null)
      {
         for (int i = 0; i < losnummerZiffern.length; i++)
         {
            if (i<losnummerDigit.length)
            {
               losnummerDigit[i].setText( String.valueOf( losnummerZiffern[i] ) );
               if (i< losnummerSeparator.length)
                  losnummerSeparator[i].setText(R.string.losnummerSeparator);
            }
            else
               break;
         }
      }
      else // no losnummer
      {
         // Separators are blanked too; only the first child then gets the "no number" text.
         for (int i = 0; i < losnummer.getChildCount(); i++) {
            ((TextView)losnummer.getChildAt(i)).setText("");
         }
         ((TextView)losnummer.getChildAt(0)).setText(R.string.keineLosnummer);
      }
   }

   
   /**
    * Each row is registered for the fragment's context menu, and a plain click opens the same
    * menu.
    */
   public void newTippreihen(int anzReihen, int anzTips)
   {  // alte Tippreihen löschen und neue erzeugen
      tipptabelle.removeAllViews();
      for (int tippreihenNr=0; tippreihenNr<anzReihen; tippreihenNr++)
      {
         final TableRow row = new TableRow(activity);
         row.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
         row.setClipChildren(false);
         // The id equals the row's position in the table.
         row.setId(tippreihenNr);
         fragment.registerForContextMenu(row);
         row.setBackgroundResource(android.R.drawable.list_selector_background);
         row.setOnClickListener(new OnClickListener()
         {   // Kontextmenü auch bei Klick auf die Zeile öffnen
            @Override public void onClick(View v)
            {
               activity.openContextMenu(v);
            }
         });
         for (int i=0; i<anzTips; i++)
         {
            final ZahlView tippfeld = new ZahlView(activity);
            row.addView(tippfeld, i);
            tippfeld.setPadding(0,TOP_BOTTOM_PADDING,0,TOP_BOTTOM_PADDING);
            tippfeld.setBackgroundColor(kugelfarbe[tippreihenNr & 1]);
            tippfeld.setSize(currentBallSize);
         }

         tipptabelle.addView(row, tippreihenNr);
      }
      // Together these make the columns fill the table width, growing or shrinking as needed.
      tipptabelle.setStretchAllColumns(true);
      tipptabelle.setShrinkAllColumns(true);
      // The layout is requested from the root view because the table height changes with the row
      // count.
      getRootView().requestLayout();
   }


   public void removeTippreihe(int deletedRow){
   }

   public void addTippreihe(int insertedRow){
   }

   /**
    * Tells the hosting activity, when it is a Lottozahlenmanager, to cancel its horizontal swipe
    * detection. Returning true keeps the detector delivering scale events.
    */
   @Override public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
      if (activity instanceof Lottozahlenmanager)
         ((Lottozahlenmanager)activity).cancelHorzSwipeDetection();
      return true;
   }



   @Override
   public boolean onScale(ScaleGestureDetector scaleGestureDetector)
   {
      // The width cap is taken from row 0.
      TableRow row = (TableRow)tipptabelle.getChildAt(0);
      // The size is multiplied by the pinch factor and floored at 25. For example, 100 × 0.8 gives
      // 80, while 30 × 0.5 gives 15 and is raised to 25. The row-width cap uses integer division.
      currentBallSize = Math.max(MINIMUM_BALL_SIZE, currentBallSize*scaleGestureDetector.getScaleFactor());
      // The width cap is applied after the minimum, so on a narrow row it wins. For example, 700
      // px and 7 fields give at most 100. A table without rows has no cap.
      if (row != null && row.getChildCount() > 0)
         currentBallSize = Math.min(row.getWidth() / row.getChildCount(),currentBallSize);
      setBallSize(currentBallSize);
      return true;
   }

   @Override
   public void onScaleEnd(ScaleGestureDetector sgd) {
      // commit writes synchronously under the same key the constructor read. The change listener
      // then ignores this key, since currentBallSize already holds the value.
      SharedPreferences.Editor e = prefs.edit();
      e.putFloat(activity.getString(R.string.keyTextSize), currentBallSize);
      e.commit();
   }

   /**
    * Resizes existing fields only; currentBallSize is not changed here.
    */
   public void setBallSize(float size){
      for (int reihe=0; reihe<tipptabelle.getChildCount(); reihe++)
      {
         TableRow tableZeile = (TableRow)tipptabelle.getChildAt(reihe);
         for (int nr=0; nr<tableZeile.getChildCount(); nr++)
            ((ZahlView)tableZeile.getChildAt(nr)).setSize(size);
      }
   }


   /**
    * reloads the ball colors and the dice animation length when their preference is changed
    */
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
   {
      if (key.equals(keyBallColor) || key.equals(keyGenNewAnim))
      {
         loadPrefs();
      }
   }

   @Override
   public void onClick(View v) { }

   /**
    * Clears the long-press and pressed state on each table row.
    */
   @Override
   public void cancelLongPress() {
      for (int i=0; i<tipptabelle.getChildCount(); i++)
      {
         final View v = tipptabelle.getChildAt(i);
         v.cancelLongPress();
         v.setPressed(false);
      }
   }
}
