/*
 * Shows a save dialog that collects a target folder and one or more file names for the slips whose
 * IDs arrive as fragment arguments, then writes them through Tippschein.speichereMehrereInDatei.
 * onCreateDialog reads the IDs and the stored one-file-or-many preference, builds the layout and
 * sets the mode through the radio buttons. Their handlers swap the visible name field and store
 * the choice back in SharedPreferences. OK passes folder and names to checkAndSave, which may
 * first offer to create the folder; save then writes each file or asks before overwriting. The
 * fragment also receives the FolderPicker result, which replaces the folder text.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;

/*
	 * Bei einem einzigen Tippschein wird ein Dateiname vorgeschlagen.
	 * 
	 * Wurden mehr als ein Tippschein ausgewählt, dann muss man wählen ob die
	 * Tippscheine alle in einer Datei gespeichert werden sollen oder ob jeder
	 * in eine eigene Datei.
	 */
public class SaveFilenameDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	/**
	 * Appended to every suggested name in both modes, e.g. a slip named "Samstag" is suggested as
	 * "Samstag.lom".
	 */
	public static final String DEFAULT_EXPORT_FILENAME_EXTENSION = ".lom";
	/**
	 * Die LongArrayExtra Liste mit den anzuzeigenden/speichernden Schein-IDs
	 * Die Reihenfolge der IDs bestimmt die Speicherreihenfolge (wichtig wenn
	 * mehrere Tippscheine in einer Datei gespeichert werden)
	 */
	public static final String ARG_TIPPSCHEIN_IDS = "tippscheinIds";
	/**
	 * Prefs Key: ob mehrere Tippscheine jeweils in eine eigene Datei
	 * gespeichert werden.
	 */
	public static final String PREF_KEY_MEHRERE_DATEIEN = "mehrereTippscheineMehrereDateien";
	/**
	 * True means one file per ID, where the i-th name line in save belongs to tippscheinIds[i]. It
	 * is set in onCreateDialog and then overwritten by setzeEinzelDateiDialog and
	 * setzeMultiDateiDialog, and the OK handler and save read it.
	 */
	private boolean mehrereDateienZuSpeichern;
	/**
	 * Never null or empty once onCreateDialog has passed its checks.
	 */
	private long[] tippscheinIds;
	/**
	 * Kept as a field so the mode handlers can store the user's choice.
	 */
	private SharedPreferences prefs;
	private DataAccess dataAccess;
	private EditText editTextFolder;
	private EditText editTextFilename;
	private TextView nonEditableFileNamesList;
	private TextView fileNameTitle;

	/**
	 * Initializes the Dialog. Requires the fragment to receive arguments from
	 * getActivity() via setArguments(bundle). Die Argumente müssen
	 * {@link SaveFilenameDialogFragment#ARG_TIPPSCHEIN_IDS} enthalten, gesetzt mit
	 * {@link android.os.Bundle#putLongArray(String, long[])}. Die Listenreihenfolge
	 * bestimmt die Speicherreihenfolge, ist also wichtig wenn mehrere Scheine in
	 * eine Datei gespeichert werden
	 * 
	 * @param savedInstanceState gespeicherter Zustand des Fragments
	 * @return der erzeugte Dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

		Bundle args = getArguments();
		if (args == null) {
			throw new IllegalStateException("SaveFilenameDialogFragment: keine Argumente gesetzt");
		}
		tippscheinIds = args.getLongArray(ARG_TIPPSCHEIN_IDS);
		// An empty list is rejected because later code reads tippscheinIds[0] and deletes the last
		// character of a name list built from the IDs, which would fail with no IDs.
		if (tippscheinIds == null || tippscheinIds.length == 0) {
			throw new IllegalStateException(
					"SaveFilenameDialogFragment: Argument ARG_TIPPSCHEIN_IDS nicht gesetzt oder Liste leer");
		}
		boolean mehrereTippscheine = tippscheinIds.length > 1;
		// A single slip always uses one-file mode regardless of the preference; with several slips
		// a missing preference defaults to one file per slip.
		mehrereDateienZuSpeichern = mehrereTippscheine ? prefs.getBoolean(PREF_KEY_MEHRERE_DATEIEN, true) : false;

		final Activity context = getActivity();
		dataAccess = DataAccess.getInstance(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.Speichern);

		LayoutInflater inflater = context.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.save_filename_dlg, null);
		editTextFolder = (EditText) dialogLayout.findViewById(R.id.EditFolderTextbox);
		editTextFilename = (EditText) dialogLayout.findViewById(R.id.EditFileNameTextbox);
		nonEditableFileNamesList = (TextView) dialogLayout.findViewById(R.id.nonEditableFileNameList);
		fileNameTitle = (TextView) dialogLayout.findViewById(R.id.fileNameTitle);

		View tippscheinExportRadioGroup = dialogLayout.findViewById(R.id.tippscheinExportRadioGroup);
		final RadioButton tippscheinExportAlleInEinerDatei = (RadioButton) dialogLayout.findViewById(R.id.tippscheinExportAlleInEinerDatei);
		final RadioButton tippscheinExportJederInEigenerDatei = (RadioButton) dialogLayout.findViewById(R.id.tippscheinExportJederInEigenerDatei);
		View separatorTop = dialogLayout.findViewById(R.id.tippscheinExportRadioGroupSeparatorTop);
		View separatorBottom = dialogLayout.findViewById(R.id.tippscheinExportRadioGroupSeparatorBottom);
		if (mehrereTippscheine) {
			tippscheinExportRadioGroup.setVisibility(View.VISIBLE);
			separatorTop.setVisibility(View.VISIBLE);
			separatorBottom.setVisibility(View.VISIBLE);
			editTextFilename.setText(getString(R.string.defaultMultiTippscheinExportDateiname) + DEFAULT_EXPORT_FILENAME_EXTENSION);
		} else {
			tippscheinExportRadioGroup.setVisibility(View.GONE);
			separatorTop.setVisibility(View.GONE);
			separatorBottom.setVisibility(View.GONE);
			editTextFilename.setText(dataAccess.getTippscheinName(tippscheinIds[0]) + DEFAULT_EXPORT_FILENAME_EXTENSION);
		}
		builder.setView(dialogLayout);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefsPathString = getString(R.string.prefFolderKey);
		// Fallback when no folder has been stored under prefFolderKey: the first entry returned by
		// File.listRoots().
		String defaultFolder = File.listRoots()[0].getAbsolutePath();
		editTextFolder.setText(prefs.getString(prefsPathString, defaultFolder));

		builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// In multi-file mode the names come from the read-only newline-separated list,
				// otherwise from the editable field.
				TextView dateinamenFeld = mehrereDateienZuSpeichern ? nonEditableFileNamesList : editTextFilename;
				checkAndSave(editTextFolder.getText().toString(), dateinamenFeld.getText().toString());
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		Button folderPickerButton = (Button) dialogLayout.findViewById(R.id.folderPickerButton);
		folderPickerButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onFolderPickerClick();
			}
		});

		tippscheinExportAlleInEinerDatei.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setzeEinzelDateiDialog();
			}
		});

		tippscheinExportJederInEigenerDatei.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setzeMultiDateiDialog();
			}
		});
		// performClick runs the listeners registered just above, so they must be set first; it
		// checks the button, switches the views and stores the same mode back into the preference.
		if (mehrereTippscheine) { // zum setzen der Checkbox und der View
			if (mehrereDateienZuSpeichern) {
				tippscheinExportJederInEigenerDatei.performClick();
			} else {
				tippscheinExportAlleInEinerDatei.performClick();
			}
		} else {
			// The radio group is hidden here, so the handler is called directly; it stores false
			// under PREF_KEY_MEHRERE_DATEIEN, so a later multi-slip dialog starts in one-file
			// mode.
			setzeEinzelDateiDialog();
		}
		return builder.create();
	}

	private void setzeEinzelDateiDialog() {
		mehrereDateienZuSpeichern = false;
		fileNameTitle.setText(R.string.filename);
		nonEditableFileNamesList.setVisibility(View.GONE);
		editTextFilename.setVisibility(View.VISIBLE);

		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(PREF_KEY_MEHRERE_DATEIEN, false);
		prefsEditor.apply();
	}

	private void setzeMultiDateiDialog() {
		mehrereDateienZuSpeichern = true;
		fileNameTitle.setText(R.string.filenames);
		editTextFilename.setVisibility(View.GONE);

		// Builds one name per ID in ID order, e.g. two IDs give "A.lom\nB.lom" after the trailing
		// newline is removed below.
		StringBuilder filenameSuggestionCollector = new StringBuilder();
		for (long id : tippscheinIds) {
			filenameSuggestionCollector.append(dataAccess.getTippscheinName(id));
			filenameSuggestionCollector.append(DEFAULT_EXPORT_FILENAME_EXTENSION);
			filenameSuggestionCollector.append('\n');
		}
		filenameSuggestionCollector.deleteCharAt(filenameSuggestionCollector.length()-1); //löscht das letzte \n
		nonEditableFileNamesList.setVisibility(View.VISIBLE);
		nonEditableFileNamesList.setText(filenameSuggestionCollector.toString());

		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(PREF_KEY_MEHRERE_DATEIEN, true);
		prefsEditor.apply();
	}

	private void onFolderPickerClick() {
		// Passes this fragment as the click listener, so the chosen path arrives in onClick at the
		// end of this class.
		FolderPicker folderPicker = new FolderPicker(getActivity(), SaveFilenameDialogFragment.this, 0, false);
		folderPicker.show();
	}

	public interface OnOKListener {
		public void onOK(String filename);
	}

	/**
	 * If the folder is missing, the user is asked first and saving only continues after "yes"
	 * creates it. Any exception, e.g. from unusable input, ends the call silently.
	 */
	public void checkAndSave(String foldername, String filenames) {
		try {
			final File folder = new File(foldername);

			final Context context = getActivity();
			if (!folder.exists()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				String title = getString(R.string.createDir).replace("%d", folder.getAbsolutePath());
				builder.setMessage(title);
				builder.setPositiveButton(android.R.string.yes, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						folder.mkdirs();

						// Runs after the question dialog closes; the context captured above is
						// used because this fragment may no longer be attached by then.
						save(context, foldername, filenames);
					}
				});
				builder.setNegativeButton(android.R.string.no, null);
				builder.show();
			} else {
				save(context, foldername, filenames);
			}
		} catch (Exception ex) {
			// Fehler bei ungültigen Eingaben im Speicherdialog werden ignoriert
		}
	}

	private void save(Context context, String folderName, String fileNames) {
		// Splitting on runs of newlines drops empty lines. In one-file mode the single name yields
		// one element and all IDs go into that file.
		String[] filenames = fileNames.split("\n+");
		// Walks the names from last to first; each existing file opens its own overwrite
		// confirmation, while new files are written immediately.
		for (int i = filenames.length - 1; i >= 0; --i) {
			final File file = new File(folderName, filenames[i]);
			final long[] exportIds;
			if (mehrereDateienZuSpeichern) {
				exportIds = new long[]{tippscheinIds[i]};
			} else {
				exportIds = tippscheinIds;
			}

			// A new file is created empty and then filled. A failure to create it shows an error
			// naming the path instead of aborting the remaining names.
			if (!file.exists()) {
				try {
					file.createNewFile();
					speichereTippscheine(context, exportIds, file);
				} catch (IOException e) {
					MsgBox.show(context, R.string.gewinnzahlenCheckErrorTitle, R.string.createError, file.getAbsolutePath());
				}
			} else {
				// After the folder question this fragment is gone, so its activity serves instead.
				String title = context.getString(R.string.confirmOverwriteText, file.getAbsolutePath());
				// The confirmation dialog receives the file and the IDs for that file. The cast
				// requires the context to be a FragmentActivity.
				new OverwriteConfirmDlg().show(((FragmentActivity) context).getSupportFragmentManager(), title, new OverwriteConfirmDlg.Args(file, exportIds));
			}
		}
	}

	/**
	 * Loads each slip by ID in array order, which becomes the order inside the file. Write errors
	 * are reported in a message box rather than thrown, so callers continue.
	 */
	protected static void speichereTippscheine(Context context, long[] ids, File file) {
		Tippschein[] scheine = new Tippschein[ids.length];
		DataAccess da = DataAccess.getInstance(context);
		for (int i = 0; i < ids.length; i++) {
			scheine[i] = da.getTippschein(ids[i]);
		}

		try {
			Tippschein.speichereMehrereInDatei(scheine, file);
		} catch (IOException ioEx) {
			MsgBox.show(context, R.string.gewinnzahlenCheckErrorTitle, R.string.writeError, file.getAbsolutePath());
		}
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		// Called when the FolderPicker started in onFolderPickerClick is confirmed; the cast
		// relies on that picker being the only dialog given this fragment as listener.
		String pfad = ((FolderPicker) dlg).getPath();
		editTextFolder.setText(pfad);
	}
}
