package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Statische Hilfsklasse für Liefer- und Sende-Operationen an die DB-relevanten Tippreihen:
 */
public class Tippscheine {

    /**
     * Subdirectory in dem externen Speicher, welches temporäre Dateien enthalten kann.
     */
    private static final String TMP_SUBDIR = ".tmp";

    /**
     * Teilt alle übergebenen Tippscheine über den "Teilen"-Mechanismus
     *
     * @param act      die aktuelle Activity (zur Festlegung der Kommunikationsbasis)
     * @param ids      die IDs der zu behandelnden Tippscheine
     * @param asFile   TRUE: erzeuge eine Datei und übergebe deren Adresse; FALSE: schicke (nur!)
     *                 den Text
     */
    public static void teilen(Activity act, long[] ids, boolean asFile) {
        teilen(act, getTippscheine(act, ids), asFile);
    }

    /**
     * Teilt den übergebenen Tippschein über den "Teilen"-Mechanismus
     *
     * @param act      die aktuelle Activity (zur Festlegung der Kommunikationsbasis)
     * @param ts       der zu behandelnde Tippschein
     * @param asFile   TRUE: erzeuge eine Datei und übergebe deren Adresse; FALSE: schicke (nur!)
     *                 den Text
     */
    public static void teilen(Activity act, Tippschein ts, boolean asFile) {
        teilen(act, new Tippschein[] { ts }, asFile);
    }

    /**
     * Kapselt den Aufruf-Mechanismus für den "Teilen"-Mechanismus
     * des Tippscheintextes.
     *
     * @param act      die aktuelle Activity (zur Festlegung der Kommunikationsbasis)
     * @param tippscheine die zu berücksichtigenden Tippscheine
     * @param asFile   TRUE: erzeuge eine Datei und übergebe deren Adresse; FALSE: schicke (nur!)
     *                 den Text
     */
    public static void teilen(Activity act, Tippschein[] tippscheine, boolean asFile) {
        // Vorbereitung des Sende-Intent
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // With an attached file the intent uses its own MIME type; for text only it uses
        // text/plain.
        sendIntent.setType(asFile ? "text/x-lottozahlen" : "text/plain");

        // Den Text erzeugen

        String explicitRcpt;
        String explicitBetreff;
        String explicitDatName;
        String text;

        // At least one ticket is required. A single ticket supplies its own name as the file name.
        // Several tickets use a fixed name from the resources.
        text = tippscheineToString(tippscheine);
        // Dateiname für eine ggf. verwendete Attachment-Datei, auch im Betreff verwendet.
        explicitDatName = tippscheine.length > 1
                ? act.getString(R.string.defaultMultiTippscheinExportDateiname)
                : tippscheine[0].name;
        // The name is used both as the file name and in the subject, so an unnamed ticket falls
        // back to a resource string.
        if (explicitDatName == null) {
            explicitDatName = act.getString(R.string.subjectNoFilename);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        // Empfänger
        explicitRcpt = prefs.getString(act.getString(R.string.prefEMailAddressKey), "");
        // If no address is configured, an empty string is still passed as a one-element recipient
        // array.
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { explicitRcpt });
        // Betreff
        if (prefs.getBoolean(act.getString(R.string.prefSendWithSubjectKey), false)) {
            explicitBetreff = prefs.getString(
                    act.getString(R.string.prefSendSubjectKey),
                    act.getString(R.string.prefSendSubjectDefault));
            // Every "%f" in the subject template is replaced by the file name. For example, "Tipps
            // %f" with the name "Samstag" gives "Tipps Samstag".
            explicitBetreff = explicitBetreff.replace("%f", explicitDatName);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, explicitBetreff);
        }

        // Datei-Inhalt für das Attachment
        if (asFile) {
            // If the file cannot be written, a message has already been shown and the intent goes
            // out without an attachment. The body text is added in every case.
            final Uri streamUri = speichereInTempFile(act, explicitDatName, text);
            // Attachment
            if (streamUri != null) {
                sendIntent.putExtra(Intent.EXTRA_STREAM, streamUri); // Anhang
            }
        }

        // Body-Text
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        // Starte die ActivityChooser-Activity.
        act.startActivityForResult(Intent.createChooser(sendIntent,
                act.getString(R.string.ActivityChooserTitle)), 123);
    }

    /**
     * Speichert übergebenen Text in einer Datei im dafür vorgesehenen Bereich.
     * @param act Activity-Context
     * @param name Dateiname ohne Postfix
     * @param plan Dateiinhalt
     * @return URI der gespeicherten Datei oder {@code null} im Fehlerfall
     */
    private static Uri speichereInTempFile(Context act, String name, String plan) {
        File tmpPath;
        // Bestimme Dateiname und Dateipfad
        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Before Android N a plain file URI is shared, so the file has to live in external
            // storage that the receiving app can read. From N on, file URIs passed to other apps
            // are refused, so the cache directory and a FileProvider content URI are used instead.
            File extStorage = MyUtils.getExternalStorageDir(act);
            tmpPath = new File(extStorage, TMP_SUBDIR);
            if ( ! tmpPath.isDirectory()) {
                if ( ! tmpPath.mkdir()) {
                    // Fehler: Konnte Temp-Directory nicht anlegen.
                    MsgBox.show(act, act.getString(R.string.errCantCreateTmpDir,
                            extStorage.getPath()));
                    return null;
                }
            }
        } else {
            // Ab Android N: Datei im Cache-Verzeichnis, Freigabe über den FileProvider.
            tmpPath = new File(act.getCacheDir(), "filesToShare");
            // This returns false even when the directory already exists. A real failure shows up
            // as an IOException from createNewFile below.
            tmpPath.mkdirs();
        }
        File tmpFile = null;
        try {
            // A fixed name per ticket means an earlier share file is reused. createNewFile leaves
            // an existing file alone, and FileWriter truncates it.
            tmpFile = new File(tmpPath, name + ".lom");
            tmpFile.createNewFile();
            // Schreibe Datei
            try (FileWriter fw = new FileWriter(tmpFile)) {
                fw.write(plan);
                // The file content always ends with a newline after the text.
                fw.write('\n');
            }
            //noinspection ConstantConditions
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Direkte file-URI
                return Uri.fromFile(tmpFile);
            } else {
                // content-URI über den im Manifest eingetragenen FileProvider
                return FileProvider.getUriForFile(act,
                        "de.velnovan.lottozahlenmanager.fileprovider", tmpFile);
            }

        } catch (IOException e) {
            // Fehler: Konnte Datei nicht anlegen!
            MsgBox.show(act, act.getString(R.string.writeError,
                    tmpFile == null ? "<noFile>" : tmpFile.getPath()));
            return null;
        }
    }

    /**
     * Erzeugt einen neuen Tippschein mit neuem Namen und denselben Daten
     *
     * @param act      die aktuelle Activity (zur Festlegung der Kommunikationsbasis)
     * @param id ID des zu  klonenden Tippscheins
     * @param neuName  neuer Tippschein-Name
     * @return ID des neuen Tippscheins
     */
    static long dupliziere(Activity act, long id, String neuName) {
        DataAccess dataAccess = DataAccess.getInstance(act);
        Tippschein content = dataAccess.getTippschein(id);
        // Every other field is copied unchanged; only the trimmed name differs. The insert returns
        // the new ID.
        content.name = neuName.trim(); // alle sonstigen Angaben bleiben selbstverständlich
        return dataAccess.insertNewTippschein(content);
    }

    /**
     * Liest Tippscheine anhand ihrer IDs aus der DB.
     *
     * @param act      der aktuelle Context
     * @param ids      die zu lesenden Tippscheine
     * @return gefundene Einträge
     */
    private static Tippschein[] getTippscheine(Context act, long[] ids) {
        // The result has the same length and order as ids.
        Tippschein[] tippscheine = new Tippschein[ids.length];
        DataAccess dataAccess = DataAccess.getInstance(act);
        for (int i = 0; i < ids.length; i++) {
            tippscheine[i] = dataAccess.getTippschein(ids[i]);
        }
        return tippscheine;
    }

    /**
     * Formatiert die übergebenen Tippscheine als einzelner lesbarer Text.
     *
     * @param tippscheine die zu konvertierenden Tippscheine
     * @return Text-Repräsentation der Tippscheine
     */
    private static String tippscheineToString(Tippschein[] tippscheine) {
        // Tickets are separated by one blank line, with none after the last. For example, three
        // tickets give two separators.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tippscheine.length; i++) {
            sb.append(tippscheine[i].toString());
            if (i < tippscheine.length - 1) {
                sb.append("\n\n");
            }
        }
        return sb.toString();
    }
}
