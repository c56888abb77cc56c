/*
 * Shows the rows of one lottery slip in a LottozahlenTabellenView and routes header clicks,
 * option-menu and context-menu choices to dialogs or DataAccess calls, all keyed by
 * currentTippscheinId. updateContent is the central refresh: it registers a ContentObserver on the
 * slip's provider URI, reloads the slip, pushes it into the view and recomputes the hit animation,
 * and that observer calls updateContent again when the slip's data changes. Checkbox and radio
 * changes write the participation choice both to SharedPreferences defaults and to the database.
 * The animation mode is read from preferences in onCreateView and kept current by the preference
 * listener, and onDetach unregisters both listeners.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Ein Fragment, das alle Tippreihen eines Scheins anzeigt.
 */
public class TippreihenFragment extends Fragment
        implements ZahlenErzeugenDlgFragment.WuerfelListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Obtained in onCreateView; used to store participation defaults, to read the animation mode,
     * and to unregister the listener in onDetach.
     */
    SharedPreferences prefs;
    /**
     * Loaded by updateContent and null until its first call; the menu, Losnummer dialog, sharing
     * and animateTreffer read rows and the Losnummer from it.
     */
    Tippschein tippschein = null;
    private LottozahlenTabellenView view;

    private long currentTippscheinId;       // Id des Tippscheins, der z.Z. angezeigt wird
    /**
     * The view that opened the context menu; onContextItemSelected uses its id as the row index.
     */
    private View contextMenuTargetView;
    /**
     * Null means no observer is registered, and updateContent then registers one even when the id
     * is unchanged, which is how observation resumes after a dice roll.
     */
    private ContentObserver contentObserver = null;
    /**
     * Resource ids R.id.submenu0 onwards, one per possible row, so index i of this array stands
     * for row i in the options menu.
     */
    private final int[] submenuIds = new int[Tippschein.MAX_TIPPREIHEN];

    // *** Vorbereitungen für Gewinnzahlen-Animation

    private String animPref;
    /**
     * The animation mode values below are filled in onAttach from the gewinnzahlenAnimationValues
     * array, and animateTreffer compares animPref against them with equals.
     */
    private String none;
    private String winnersOnlyLastDraw;
    private String winnersOnlyAllDraws;
    private String allHitsAllDraws;
    private String keyAnim;

    /**
     * The submenu ids are resolved by reflection on R.id; for i = 0 this reads the static field
     * submenu0, and a missing field fails construction with a RuntimeException.
     */
    public TippreihenFragment() {
        // Suche die Ressourcen-Ids für die Submenus heraus
        for (int i = 0; i < submenuIds.length; i++) {
            try {
                Field field = R.id.class.getField("submenu" + i);
                submenuIds[i] = field.getInt(null);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException("R.id.submenu" + (i) + " existiert nicht", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Kein Zugriff auf R.id.submenu" + (i), e);
            }
        }

        // Without this call the fragment would not receive onCreateOptionsMenu,
        // onPrepareOptionsMenu or onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(final Activity activity) {
        // Vorbereitungen für Gewinnzahlen-Animation
        keyAnim = activity.getString(R.string.prefAnimKey);
        // Entries 0, 1, 2 and 4 are read, so the array needs at least five entries or attaching
        // throws ArrayIndexOutOfBoundsException.
        String[] animValues = activity.getResources().getStringArray(R.array.gewinnzahlenAnimationValues);
        none = animValues[0];
        winnersOnlyLastDraw = animValues[1];
        winnersOnlyAllDraws = animValues[2];
        allHitsAllDraws = animValues[4];

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An empty default means an unset preference matches none of the mode strings unless one
        // of them is itself empty.
        animPref = prefs.getString(keyAnim, "");
        prefs.registerOnSharedPreferenceChangeListener(this);

        view = new LottozahlenTabellenView(getActivity(), this);
        view.ueberschrift.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onTitle();
            }
        });
        view.losnummer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onLosnummer();
            }
        });
        view.laufzeit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onLaufzeit();
            }
        });
        // Every checkbox or radio change rewrites the full participation state rather than just
        // the changed option.
        view.checkboxListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTeilnahmenInDatenbank(view);
            }
        };
        view.radioGroupListener = new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateTeilnahmenInDatenbank(view);
            }
        };

        // Long presses on the table view then reach onCreateContextMenu below.
        getActivity().registerForContextMenu(view);

        return view;
    }

    /**
     * Reads all participation widgets at once, maps the single radio choice onto two day flags,
     * stores them as defaults for new slips and writes them to the current slip.
     */
    private void updateTeilnahmenInDatenbank(LottozahlenTabellenView view) {
        boolean mittwoch, samstag;

        int idRadiobutton = view.mittwochSamstag.getCheckedRadioButtonId();
        boolean l6aus49 = view.lotto6aus49.isChecked();
        boolean spiel77 = view.spiel77.isChecked();
        boolean super6 = view.super6.isChecked();
        boolean gluecksSpirale = view.gluecksspirale.isChecked();
        // Example: radioMittwochSamstag gives mittwoch and samstag true, radioSamstag gives only
        // samstag true, and no checked button (-1) gives both false.
        mittwoch = (idRadiobutton == R.id.radioMittwoch
                || idRadiobutton == R.id.radioMittwochSamstag);
        samstag = (idRadiobutton == R.id.radioSamstag
                || idRadiobutton == R.id.radioMittwochSamstag);

        // Speichere die Auswahl als neue Default-Preferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Tippschein.PREF_KEY_TEILNAHME_6AUS49, l6aus49);
        editor.putBoolean(Tippschein.PREF_KEY_TEILNAHME_SPIEL77, spiel77);
        editor.putBoolean(Tippschein.PREF_KEY_TEILNAHME_SUPER6, super6);
        editor.putBoolean(Tippschein.PREF_KEY_TEILNAHME_GLUECKSSPIRALE, gluecksSpirale);
        editor.putBoolean(Tippschein.PREF_KEY_TEILNAHME_MITTWOCH, mittwoch);
        editor.putBoolean(Tippschein.PREF_KEY_TEILNAHME_SAMSTAG, samstag);
        // commit writes synchronously and returns only after the defaults are saved.
        editor.commit();

        // Setze die Auswahl für den Tippschein auch in der Datenbank
        DataAccess da = DataAccess.getInstance(getActivity());
        da.replaceTeilnahmen(currentTippscheinId, l6aus49, spiel77, super6,
                gluecksSpirale, mittwoch, samstag);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.options_menu_tippschein, menu);
        // The debug group becomes visible only when MyUtils.easteregg is set.
        if (MyUtils.easteregg) {
            menu.setGroupVisible(R.id.debugMenuGroup, true);
        }
    }

    /**
     * Rebuilds the "eingeben" submenu each time the menu is prepared; clear() keeps entries from
     * piling up across calls, and the Losnummer entry is always present.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu = menu.findItem(R.id.eingeben).getSubMenu();
        submenu.clear();
        submenu.add(0, R.id.losnummer, 0, R.string.menuLosnummer);

        // Untermenü nur, wenn das Activity mit einem Schein gefüllt ist
        if (currentTippscheinId >= 0) {
            DataAccess da = DataAccess.getInstance(getActivity());
            boolean mitLotto = da.getTeilnahme6aus49(currentTippscheinId);
            // Without 6aus49 participation there are no rows to edit, so only an entry to switch
            // it on is offered.
            if (mitLotto) {
                int anzahl = da.getAnzTippreihen(currentTippscheinId);
                // Bounded by both the row count and the id array; example: three rows add entries
                // titled 1, 2 and 3 with ids submenu0 to submenu2.
                for (int i = 0; i < anzahl && i < submenuIds.length; ++i) {
                    submenu.add(0, submenuIds[i], 0,
                            getString(R.string.submenuTitle, i + 1));
                }
                // The new-row entry is offered only while the loaded slip has fewer than
                // MAX_TIPPREIHEN rows.
                if (tippschein.tippreihe.size() < Tippschein.MAX_TIPPREIHEN) {
                    submenu.add(0, R.id.newRow, 0, R.string.menuEnterNewRow);
                }
            } else {
                submenu.add(0, R.id.aktiviere6aus49, 0, R.string.activate6aus49);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.prefs:
                startActivity(new Intent(getActivity(), LottozahlenPreferenceActivity.class));
                return true;
            case R.id.wuerfeln:
                onWuerfeln();
                return true;
            case R.id.aktiviere6aus49:
                DataAccess da = DataAccess.getInstance(getActivity());
                da.setTeilnahme6aus49(currentTippscheinId, true);
                return true;
            case R.id.losnummer:
                onLosnummer();
                return true;
            case R.id.sendText:
                Tippscheine.teilen(getActivity(), tippschein, false);
                return true;
            case R.id.sendFile:
                Tippscheine.teilen(getActivity(), tippschein, true);
                return true;
            case R.id.newRow:
                editTippreihe(-1, false);
                return true;
            case R.id.speichern:
                onSpeichern(null);
                return true;
            case R.id.löschen:
                DataAccess das = DataAccess.getInstance(getActivity());
                // The confirmation text is the message, a blank line, a tab and bullet, then the
                // slip name; the id travels as the dialog's extra and DeleteConfirmDlgFragment
                // casts it back to Long.
                String message = getString(R.string.deleteConfirmMsg) + "\n\n"
                        + "\t\u2022 ";
                message += das.getTippscheinName(currentTippscheinId);
                DeleteConfirmDlgFragment dlg = new DeleteConfirmDlgFragment();
                dlg.show(getFragmentManager(), message, Long.valueOf(currentTippscheinId));
                return true;
            case R.id.duplizieren:
                DuplizierenDlgFragment dlgd = DuplizierenDlgFragment.show(getActivity(), currentTippscheinId);
                dlgd.setListener(new DuplizierenDlgFragment.OnConfirmListener() {
                    @Override
                    public void onConfirm(long newTippscheinId) {
                        // The new slip's id is handed back to the calling activity as a RESULT_OK
                        // extra under NEUE_TIPPSCHEIN_ID before this activity finishes.
                        Activity parent = getActivity();
                        Intent i = new Intent();
                        i.putExtra(TippscheinActivity.NEUE_TIPPSCHEIN_ID, newTippscheinId);
                        parent.setResult(Activity.RESULT_OK, i);
                        parent.finish();
                    }
                });
                return true;
            default:
                // Remaining ids are matched against the row submenu ids; a hit at index i edits
                // row i, and no hit falls through to the superclass.
                for (int i = 0; i < submenuIds.length; ++i) {
                    if (item.getItemId() == submenuIds[i]) {
                        editTippreihe(i, false);
                        return true;
                    }
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getActivity().getMenuInflater().inflate(R.menu.lztv_context_menu, menu);
        contextMenuTargetView = v;

        DataAccess da = DataAccess.getInstance(getActivity());
        int anzTippreihen = da.getAnzTippreihen(currentTippscheinId);
        // A full slip cannot take another row, so both insert entries are disabled; the helper
        // tolerates a menu resource that lacks either item.
        if (anzTippreihen >= Tippschein.MAX_TIPPREIHEN) {
            setMenuItemEnabledIfExists(menu, R.id.trEinfuegenHier, false);
            setMenuItemEnabledIfExists(menu, R.id.trEinfuegenEnde, false);
        }
    }

    private void setMenuItemEnabledIfExists(ContextMenu menu, int idMenuItem, boolean value) {
        MenuItem item = menu.findItem(idMenuItem);
        if (item != null) {
            item.setEnabled(value);
        }
    }

    /**
     * The target view's id is passed as the row index; insert-here edits with inserting true at
     * that index, while append uses index -1.
     */
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.trBearbeiten:
                editTippreihe(contextMenuTargetView.getId(), false);
                return true;
            case R.id.trLoeschen:
                deleteTippreihe(contextMenuTargetView.getId());
                return true;
            case R.id.trEinfuegenHier:
                editTippreihe(contextMenuTargetView.getId(), true);
                return true;
            case R.id.trEinfuegenEnde:
                editTippreihe(-1, false);
                return true;
        }
        return false;
    }

    private void onWuerfeln() {
        // Passing this as listener makes the dialog call onTippscheinWuerfelnVorbereitung before
        // and onTippscheinGewuerfelt after generating numbers.
        ZahlenErzeugenDlgFragment.show(getActivity(), currentTippscheinId, this);
    }

    private void onTitle() {
        Bundle b = new Bundle();
        b.putLong(EditTippscheinNameDlgFragment.ARG_TIPPSCHEIN_ID, currentTippscheinId);
        MyUtils.showDialog(getActivity(), EditTippscheinNameDlgFragment.class, b);
    }

    private void onLosnummer() {
        EditLosnummerDlgFragment dlg;

        // The dialog is shown first and then receives the current Losnummer and slip id.
        dlg = (EditLosnummerDlgFragment) MyUtils.showDialog(getActivity(), EditLosnummerDlgFragment.class);
        dlg.setNumber(tippschein.losnummer);
        dlg.setTippscheinId(currentTippscheinId);
    }

    private void onLaufzeit() {
        Bundle b = new Bundle();
        b.putLong(LaufzeitDlgFragment.ARG_TIPPSCHEIN_ID, currentTippscheinId);
        MyUtils.showDialog(getActivity(), LaufzeitDlgFragment.class, b);
    }

    private void onSpeichern(View view) {
        // speichern runs here only when the permission call returns true.
        if (MyUtils.requestStorageAccessPermission(getActivity())) {
            speichern();
        }
    }

    public void speichern() {
        try {
            Bundle b = new Bundle();
            // The save dialog takes an array of ids; here it holds just the displayed slip, and
            // any exception while showing it is reported in a message box.
            b.putLongArray(SaveFilenameDialogFragment.ARG_TIPPSCHEIN_IDS, new long[]{currentTippscheinId});

            MyUtils.showDialog(getActivity(), SaveFilenameDialogFragment.class, b);
        } catch (Exception e) {
            MsgBox.show(getActivity(), e.getLocalizedMessage());
        }
    }

    /**
     * idx -1 asks for a row at the end, and inserting true asks for a new row at idx instead of
     * editing the existing one.
     */
    private void editTippreihe(int idx, boolean inserting) {
        Bundle b = new Bundle();
        b.putInt(EditTippreihenDialogFragment.ARG_KEY_TIPPREIHEN_IDX, idx);
        b.putLong(EditTippreihenDialogFragment.ARG_KEY_TIPPSCHEIN_ID, currentTippscheinId);
        b.putBoolean(EditTippreihenDialogFragment.ARG_KEY_INSERT_FLAG, inserting);
        MyUtils.showDialog(getActivity(), EditTippreihenDialogFragment.class, b);
    }

    /**
     * Observer registration is redone only when the id changes or none is registered; observer
     * callbacks pass the same id, so they just reload the slip and view.
     */
    public void updateContent(long tippscheinId, boolean setupAnimation) {
        if (tippscheinId != currentTippscheinId || contentObserver == null) {
            currentTippscheinId = tippscheinId;

            ContentResolver cr = getActivity().getContentResolver();

            // Deregistriere Listener für vorherigen Schein-Inhalt
            if (contentObserver != null) {
                cr.unregisterContentObserver(contentObserver);
            }

            // Registriere Listener für den neuen Schein-Inhalt
            contentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    updateContent(currentTippscheinId, false);
                }
            };

            Uri uri = LottoProvider.URI_TIPPSCHEINE;
            // Example: id 7 observes URI_TIPPSCHEINE with "/7" appended; notifyForDescendants true
            // also covers URIs below it.
            uri = Uri.withAppendedPath(uri, String.valueOf(currentTippscheinId));
            cr.registerContentObserver(uri, true, contentObserver);
        }

        DataAccess da = DataAccess.getInstance(getActivity());
        // Lies neuen Schein (z.B. nach dem Würfeln)
        tippschein = da.getTippschein(tippscheinId);
        if (tippschein != null) {
            // Before onCreateView there is no view, so only the options menu is invalidated.
            if (view != null) {
                view.updateAll(tippschein, setupAnimation);
                animateTreffer();
            }
            getActivity().supportInvalidateOptionsMenu();
        } else {
            // A null result means the slip no longer exists, for example after deletion, so the
            // activity is closed.
            getActivity().finish();
        }
    }

    @Override
    public void onDetach() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        if (contentObserver != null) {
            ContentResolver cr = getActivity().getContentResolver();
            if (cr != null) {
                cr.unregisterContentObserver(contentObserver);
            }
        }
        super.onDetach();
    }

    private void deleteTippreihe(int idx) {
        DataAccess da = DataAccess.getInstance(getActivity());
        da.deleteTippreihe(currentTippscheinId, contextMenuTargetView.getId());
    }

    /**
     * @return            Id des Tippscheins, der z.Z. angezeigt wird.
     */
    public long getCurrentlyDisplayedTippscheinId() {
        return currentTippscheinId;
    }

    /**
     * While the observer is unregistered, database changes to the slip cause no refresh; nulling
     * it forces updateContent to register a new observer afterwards even for the same id.
     */
    @Override
    public void onTippscheinWuerfelnVorbereitung(long tippscheinId) {
        // Deregistriere Content-Observer für den dargestellten Schein
        if (contentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    @Override
    public void onTippscheinGewuerfelt(long tippscheinId) {
        // setupAnimation true here, unlike the observer's refreshes, which pass false.
        updateContent(tippscheinId, true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the animation key matters; other preference changes are ignored.
        if (key.equals(keyAnim)) {
            animPref = prefs.getString(keyAnim, "");
            animateTreffer();
        }
    }

    /**
     * Collects which tip positions and whether the Losnummer hit a draw and hands them to the
     * view; with no mode, mode none or a negative id, it passes null flags and Losnummer 0.
     */
    private void animateTreffer() {
        DataAccess da = DataAccess.getInstance(this.getActivity());

        // Datenhaltung für Treffer-Markierung
        List<Pair<Integer, Integer>> treffer = null;
        int losnummerGezogen = 0;       // if >0, Losnummer muss zusaetzlich animiert werden

        // Wenn Animation aktiv ist, bestimme Daten, die dafür nötig sind.
        // (Startpunkte für die Animation)
        if (animPref != null && currentTippscheinId >= 0 && !animPref.equals(none)) {
            // Mode mapping: winnersOnlyLastDraw gives winnersOnly only, winnersOnlyAllDraws gives
            // both flags, allHitsAllDraws gives allDraws only, and any other non-none value gives
            // neither.
            boolean winnersOnly = animPref.equals(winnersOnlyAllDraws)
                    || animPref.equals(winnersOnlyLastDraw);
            boolean allDraws = animPref.equals(winnersOnlyAllDraws) || animPref.equals(allHitsAllDraws);
            treffer = da.getTippscheinWinningNumbers(currentTippscheinId, winnersOnly, allDraws);
            losnummerGezogen = da.getTippscheinLosnummerTreffer(currentTippscheinId, allDraws);
        }

        // Konvertiere treffer (Liste von gewonnenen Tipps) in eine Tabelle mit der Information,
        // ob eine Zahl in einem bestimmten Tipp gezogen wurde (wird weiter unten als
        // "mustAnimFlags" bezeichnet)
        SparseArray<List<Integer>> mustAnimFlags = null;
        if (treffer != null) {
            mustAnimFlags = new SparseArray<List<Integer>>();
            // Each pair holds a row index and a drawn number; example: pair (2, 17) with row 2
            // holding 17 at position 1 adds 1 to the list under key 2.
            for (Pair<Integer, Integer> p : treffer) {
                // p.first liefert den Index der betroffenen Tippreihe, p.second die gezogene Zahl
                Tippreihe tr = tippschein.tippreihe.get(p.first);
                for (int posInTippreihe = 0; posInTippreihe < tr.tipp.length; ++posInTippreihe) {
                    if (tr.tipp[posInTippreihe] == p.second) {
                        // Tipp wurde gefunden
                        List<Integer> flagsThisTippreihe = mustAnimFlags.get(p.first);
                        if (flagsThisTippreihe == null) {
                            flagsThisTippreihe = new ArrayList<Integer>();
                            mustAnimFlags.put(p.first, flagsThisTippreihe);
                        }
                        flagsThisTippreihe.add(posInTippreihe);
                        // Only the first matching position is recorded, and a pair whose number is
                        // not in the row adds nothing.
                        break;
                    }
                }
            }
        }
        view.updateGewinnzahlenAnimation(mustAnimFlags, losnummerGezogen);
    }

    /**
     * Confirms deletion of the slip whose id was passed as extra from the löschen menu item; when
     * updateContent later finds no slip, it finishes the activity.
     */
    public static class DeleteConfirmDlgFragment extends ConfirmDialogFragment {
        public void onConfirm(Serializable extra) {
            long id = (Long) extra;
            DataAccess da = DataAccess.getInstance(getActivity());
            da.deleteTippschein(id);
        }
    }
}
