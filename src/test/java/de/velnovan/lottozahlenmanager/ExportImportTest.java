/*
 * Drives the ticket list UI end to end. Tickets are stored directly through DataAccess, exported
 * through the row context menu, the multi-select action mode or the ticket screen, and imported
 * through the folder picker in the main menu. Written files are compared with the stored tickets'
 * string form. The storage permissions are granted or denied on the shadow application, and one
 * test feeds onRequestPermissionsResult to see that the pending export or import goes on. Exports
 * land in the Lotto3 folder on external storage.
 */
package de.velnovan.lottozahlenmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Export of tickets to .lom files, import of a .lom file, and where the storage permission answer leads. */
public class ExportImportTest extends AppTestBase {
    /**
     * Both storage permissions are always granted or denied together.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private Lottozahlenmanager main;
    /**
     * This is the folder the export dialog proposes, as the first test asserts.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Lotto3");

    /**
     * Stores a ticket with two rows, where tip i of row r is start + r + 7i. Start 1 gives 1, 8,
     * 15, 22, 29, 36 and 2, 9, 16, 23, 30, 37. The ticket number ends in start % 10, so start 11
     * ends in 1. Returns the new row id.
     */
    private long neuerSchein(String name, int start) {
        Tippschein t = new Tippschein(true, true, false, true, false, true, 8);
        t.name = name;
        for (int r = 0; r < 2; r++) {
            Tippreihe reihe = new Tippreihe();
            for (int i = 0; i < 6; i++) reihe.setTipp(i, start + r + 7 * i);
            t.tippreihe.add(reihe);
        }
        t.losnummer = new int[] {1, 2, 3, 4, 5, 6, start % 10};
        return DataAccess.getInstance(main).insertNewTippschein(t);
    }

    /**
     * The list fills asynchronously, so this polls up to 200 times at 10 ms, idling the main
     * looper, and then asserts the row count.
     */
    private ListView liste(int zeilen) throws Exception {
        ListView lv = main.tsFragment.getListView();
        for (int i = 0; i < 200 && lv.getCount() != zeilen; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(zeilen, lv.getCount());
        return lv;
    }

    /** Long-presses a row of the ticket list and picks an item of its context menu. */
    private void kontextmenue(int zeile, int itemId) throws Exception {
        // liste(2) waits for exactly two rows, so callers must have stored two tickets first.
        liste(2).getChildAt(zeile).performLongClick();
        // The context menu appears as a platform AlertDialog whose list items are MenuItems, which
        // lets the item be found by its id.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) items.performItemClick(null, i, i);
        idle();
    }

    /**
     * Clicks a button of the newest dialog and returns the newest dialog after idling. This is the
     * same dialog if the click opened no new one.
     */
    private static Dialog klick(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String lies(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /**
     * Builds the expected file text: each ticket's string followed by a newline, with a blank line
     * between tickets. Two tickets give "A\n\nB\n" in shape.
     */
    private String dateiinhalt(long... ids) {
        StringBuilder s = new StringBuilder();
        for (long id : ids) s.append(s.length() > 0 ? "\n" : "").append(DataAccess.getInstance(main).getTippschein(id)).append('\n');
        return s.toString();
    }

    /** Selects both rows of the ticket list and exports them from the multi-select actions. */
    private void exportiereBeide(long b) throws Exception {
        // The context menu on row 0 starts multi-select, and clicking row 1 adds the second
        // ticket.
        kontextmenue(0, R.id.mehrereAuswaehlen);
        liste(2).performItemClick(null, 1, b);
        // actionMode is private, so reflection reaches its menu to fire the export action.
        Field f = TippscheineListFragment.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        ((ActionMode) f.get(main.tsFragment)).getMenu().performIdentifierAction(R.id.export, 0);
        idle();
    }

    /** Picks a file in the import picker opened from the main menu. */
    private void importiere(String name) {
        shadowOf(main).clickMenuItem(R.id.importFromPath);
        FolderPicker picker = (FolderPicker) ShadowDialog.getLatestDialog();
        ListView lv = picker.findViewById(R.id.folders);
        for (int i = 0; i < lv.getCount(); i++)
            if (((File) lv.getItemAtPosition(i)).getName().equals(name)) lv.performItemClick(null, i, i);
        idle();
    }

    @Test
    public void exportFromListAsksBeforeCreatingFolderAndOverwriting() throws Exception {
        // Granting storage first keeps this test off the permission request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        main = startApp().get();
        long a = neuerSchein("A", 1), b = neuerSchein("B", 11);

        // Several tickets from the multi-select actions: one file each by default, in a folder made after the question.
        exportiereBeide(b);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals(folder.getPath(), text(dlg, R.id.EditFolderTextbox));
        assertEquals("A.lom\nB.lom", text(dlg, R.id.nonEditableFileNameList));
        // The first confirmation only leads to a question naming the missing folder; the folder is
        // not created yet.
        dlg = klick(DialogInterface.BUTTON_POSITIVE);
        assertFalse(folder.exists());
        assertTrue(text(dlg, android.R.id.message).contains(folder.getPath()));
        // Confirming the folder question creates the folder and writes one file per ticket.
        klick(DialogInterface.BUTTON_POSITIVE);
        assertEquals(dateiinhalt(a), lies(new File(folder, "A.lom")));
        assertEquals(dateiinhalt(b), lies(new File(folder, "B.lom")));

        // One ticket from the context menu: its existing file is replaced only after the question.
        Files.write(new File(folder, "A.lom").toPath(), "alt".getBytes());
        kontextmenue(0, R.id.export);
        assertEquals("A.lom", text(ShadowDialog.getLatestDialog(), R.id.EditFileNameTextbox));
        // A file of that name exists, so the first OK only asks about overwriting, and the old
        // content stays.
        klick(DialogInterface.BUTTON_POSITIVE);
        assertEquals("alt", lies(new File(folder, "A.lom")));
        klick(DialogInterface.BUTTON_POSITIVE);
        assertEquals(dateiinhalt(a), lies(new File(folder, "A.lom")));

        // Several tickets in one file, when that is chosen.
        exportiereBeide(b);
        // Ticking "all in one file" switches to a single file, Tippscheine.lom, holding both
        // tickets.
        ShadowDialog.getLatestDialog().findViewById(R.id.tippscheinExportAlleInEinerDatei).performClick();
        klick(DialogInterface.BUTTON_POSITIVE);
        assertEquals(dateiinhalt(a, b), lies(new File(folder, "Tippscheine.lom")));
    }

    @Test
    public void importBringsBackExportedTicketAndRefusesOtherFiles() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        main = startApp().get();
        long a = neuerSchein("A", 1);
        neuerSchein("B", 11);

        // Export from the ticket screen, then import the file from the main menu.
        liste(2).performItemClick(null, 0, a);
        Activity ticket = Robolectric.buildActivity(TippscheinActivity.Black.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(ticket).clickMenuItem(R.id.speichern);
        idle();
        // The two clicks accept the export dialog and the question that follows it.
        klick(DialogInterface.BUTTON_POSITIVE);
        klick(DialogInterface.BUTTON_POSITIVE);
        importiere("A.lom");
        liste(3);
        DataAccess da = DataAccess.getInstance(main);
        // The import is the third stored ticket, so its id is taken as a + 2.
        Tippschein original = da.getTippschein(a), importiert = da.getTippschein(a + 2);
        // An imported name that already exists gets " (1)" appended. With the names aligned, the
        // rest must equal the original.
        assertEquals("A (1)", importiert.name);
        importiert.name = original.name;
        assertEquals(original, importiert);

        Files.write(new File(folder, "kein.lom").toPath(), "Hallo Welt\n".getBytes());
        importiere("kein.lom");
        // A file with unknown content yields the parse error naming the file's path, and the
        // ticket count stays at 3.
        assertEquals(main.getString(R.string.parseError, new File(folder, "kein.lom").getPath(), "Unknown keyword"),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
        assertEquals(3, da.getAnzTippscheine());

        // the parent entry leads up to the file system's root, which has none
        shadowOf(main).clickMenuItem(R.id.importFromPath);
        FolderPicker picker = (FolderPicker) ShadowDialog.getLatestDialog();
        // Entry 0 is the parent entry. Up to 20 clicks climb to "/", and the path must stay there.
        for (int i = 0; i < 20 && !picker.getPath().equals("/"); i++)
            ((ListView) picker.findViewById(R.id.folders)).performItemClick(null, 0, 0);
        assertEquals("/", picker.getPath());
    }

    @Test
    public void permissionAnswerLeadsBackToExportOrImport() throws Exception {
        // No storage permission is granted here, so the export requests it with request code 0.
        main = startApp().get();
        neuerSchein("A", 1);
        neuerSchein("B", 11);
        int[] erteilt = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

        kontextmenue(1, R.id.export);
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The granted answer lets the activity continue the export of row 1, which proposes B.lom.
        main.onRequestPermissionsResult(0, STORAGE, erteilt);
        idle();
        assertEquals("B.lom", text(ShadowDialog.getLatestDialog(), R.id.EditFileNameTextbox));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        // With storage denied, the import opens no picker and requests the permission instead.
        shadowOf(main).clickMenuItem(R.id.importFromPath);
        assertFalse(ShadowDialog.getLatestDialog() instanceof FolderPicker);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The same request code 0 now leads to the picker, so the activity picks the action that
        // was pending.
        main.onRequestPermissionsResult(0, STORAGE, erteilt);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FolderPicker);
    }
}
