package de.velnovan.lottozahlenmanager;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * Eingabefeld, das die Einzeleingabe einer Zahl für ein WheelView ermöglicht
 */
public class WheelEditText extends AppCompatEditText implements TextWatcher, OnWheelChangedListener {
    /**
     * Callback, um dem Aufrufer das Ende der Eingabe zu signalisieren
     */
    public interface EditCompleteListener {
        /**
         * Wird aufgerufen, wenn mit Eingabe der Zahl fertig ist
         * @param index Wheel-Index der Eingabe
         * @param isOk x true = User möchte den eingegebenen Wert speichern. x false = User hat modalen Editor ohne
         *             Änderungen wieder geschlossen
         */
        void onWheelEditComplete(int index, boolean isOk);
    }

    private Context mCtx;
    private int mCurrentIndex = -1;
    private int mMin;
    private int mMax;

    /** Maximale Stringlänge, die durch das Eingabefeld akzeptiert wird */
    private int mMaxStrLen;

    private WheelView mWheelView;
    private ViewGroup mViewGroup = null;

    private EditCompleteListener mListener;

    /** In der aktuellen Eingabe über die Tastatur eingegebener Wert (um setVal() und onChanged() nicht
     * gegeneinander "arbeiten" zu lassen) */
    private int mValEnteredViaKeyboard = -1;

    /** Ständig benötigte Instanz für Tastatursteuerung */
    private final InputMethodManager mInputMethodManager;

    public WheelEditText(Context context) {
        this(context, null);
    }

    public WheelEditText(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public WheelEditText(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        mCtx = ctx;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(lp);
        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        addTextChangedListener(this);
        mInputMethodManager = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Einige der im Konstruktor nicht setzbaren Optionen setzen
     * @param min Kleinster eingebbarer Wert
     * @param max Größter eingebbarer Wert
     * @param farbTextEingabe Farbe des Eingabetextes
     * @param textSizePx Schriftgröße Eingabefeld
     * @param listener Callback für EditComplete-Events
     */
    public void setOptions(int min, int max, int farbTextEingabe, int textSizePx, EditCompleteListener listener) {
        mMin = min;
        mMax = max;
        // Longest allowed input is the longer decimal form of min or max. For example, min 1 and
        // max 49 give 2, and min -5 with max 9 also gives 2 because the minus sign counts.
        mMaxStrLen = Math.max(Integer.toString(mMax).length(), Integer.toString(mMin).length());
        setTextColor(farbTextEingabe);
        setTextSize(textSizePx);
        mListener = listener;
    }

    /**
     * "Angeschlossenes Ziel" setzen
     * @param container ViewGroup, in die das Eingabefeld eingefügt wird
     * @param wheelView Ziel-WheelView, für das ab sofort Eingaben vorgenommen werden sollen
     * @param index Index der Zeile im WheelView
     */
    public void attach(ViewGroup container, WheelView wheelView, int index) {
        // Attaching again to the current index does nothing, so the text being typed is not reset.
        // Switching rows uses detach(false), so the keyboard stays open.
        if (index != mCurrentIndex) {
            detach(false);
            mWheelView = wheelView;
            mCurrentIndex = index;
            // Clears any pending typed value, so onChanged() follows the new wheel again.
            mValEnteredViaKeyboard = -1;
            mViewGroup = container;
            container.addView(this);
            requestFocus();
            // The wheel item is a zero-based offset from mMin. For example, item 0 with min 1
            // shows "1".
            setVal(mWheelView.getCurrentItem() + mMin);
            // detach() has already removed this listener from the previous wheel, so only the
            // current wheel reports to this field.
            mWheelView.addChangingListener(this);
            showKeyboard();
        }
    }

    /**
     * Einige Resourcen freigeben und WheelEditText vollständig ausblenden
     * @param autoHideKeyboard x true = Tastatur automatisch ausblenden
     */
    private void detach(boolean autoHideKeyboard) {
        if (autoHideKeyboard) hideKeyboard();
        // mWheelView is kept here, so isAttached() stays true after detach.
        if (mWheelView != null) mWheelView.removeChangingListener(this);
        if (mViewGroup != null) mViewGroup.removeView(this);
        mViewGroup = null;
        mCurrentIndex = -1;
    }

    /**
     * Einige Resourcen freigeben und WheelEditText vollständig ausblenden
     */
    public void detach() {
        detach(true);
    }

    /**
     * Anzuzeigenden Wert einstellen (ohne ihn zu übernehmen, also ohne onWheelViewEditComplete-Event)
     * @param val Anzuzeigender Wert
     */
    private void setVal(int val) {
        // TextWatcher kurz entfernen, damit afterTextChanged() nicht ausgelöst wird
        removeTextChangedListener(this);
        // The watcher is off during setText, so afterTextChanged() neither moves the wheel nor
        // ends the input.
        setText(Integer.toString(val));
        // With everything selected, the next keystroke replaces the whole number instead of
        // appending to it.
        selectAll();
        addTextChangedListener(this);
    }

    private void showKeyboard() {
        mInputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        mInputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Wird aufgerufen, wenn die Eingaben beendet wurden
     * @param keepValue Übereinstimmung mit Listener.onWheelEditComplete(keepValue)
     */
    private void onWheelViewEditComplete(boolean keepValue) {
        if (mListener != null) mListener.onWheelEditComplete(mCurrentIndex, keepValue);
    }

    /**
     * TextWatcher-Implementation
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /**
     * TextWatcher-Implementation
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * TextWatcher-Implementation
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Bearbeitete Stringlänge auf Sinnigkeit erzwingen
        if (s.length() > mMaxStrLen) s.delete(mMaxStrLen, s.length());
        // Wert ebenfalls auf Sinnigkeit erzwingen
        try {
            while (Integer.parseInt(s.toString()) > mMax) s.delete(s.length() - 1, s.length());
        } catch(NumberFormatException ignored){}
        // Wheel dem Eingetippten anpassen
        try {
            // s is this field's text, so this parses the value after the length and max trimming
            // above. Empty or non-numeric text throws and leaves the wheel unchanged.
            int zahl = Integer.parseInt(this.getText().toString());
            // Remembers the target index, so the wheel's intermediate onChanged() calls during the
            // animation do not overwrite the typed text.
            mValEnteredViaKeyboard = zahl - mMin;
            mWheelView.setCurrentItem(zahl - mMin, true);
        } catch(NumberFormatException ignored){}
        // Prüfen, ob die Eingabe rein inhaltlich automatisch beendet werden sollte
        try {
            // Ends the input once the maximum length is reached, or once no further digit could
            // fit. For example, with max 49, typing "7" completes because 70 > 49, while "4" waits
            // because 40 <= 49. Empty text parses "0", so it does not complete here.
            if ((s.length() == mMaxStrLen) || (Integer.parseInt(s.toString() + "0") > mMax)) onWheelViewEditComplete(true);
        } catch(NumberFormatException ignored){}
    }

    public boolean isAttached() {
        return mWheelView != null;
    }

    @Override
    public void onEditorAction(int actionCode) {
        switch (actionCode) {
            case EditorInfo.IME_ACTION_NEXT:
                // NEXT reports the value as accepted; DONE reports that the editor was closed
                // without keeping it.
                onWheelViewEditComplete(true);
                break;
            case EditorInfo.IME_ACTION_DONE:
                onWheelViewEditComplete(false);
                break;
            default:
                break;
        }

        // The default editor action handling still runs after the listener has been notified.
        super.onEditorAction(actionCode);
    }

    /**
     * Zurück-Taste beendet die Eingabe ohne Übernahme des Wertes
     * @param keyCode KeyEvent.KEYCODE_BACK mit KeyEvent.ACTION_UP = Eingabe ohne Übernahme beenden
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Reacting only to ACTION_UP reports one back press once. The event is not consumed, so
        // the normal back handling still follows.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) onWheelViewEditComplete(false);
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Wird aufgerufen, wenn sich der im WheelView angezeigte Wert ändert
     * @param wheel Das aufrufende WheelView
     * @param oldValue Hier ungenutzt
     * @param newValue Neuer Index im WheelView
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Nothing is pending from the keyboard, so the wheel was moved directly and its value is
        // mirrored into the text.
        if (mValEnteredViaKeyboard < 0) {
            setVal(wheel.getCurrentItem() + mMin);
        }
        else if (mValEnteredViaKeyboard == newValue) {
            mValEnteredViaKeyboard = -1;
        }
    }
}
