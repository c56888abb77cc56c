/*
 * Lists the Tippscheine rows that a CursorLoader delivers from LottoProvider.URI_GEWINNAUSWERTUNG
 * through TippscheineListAdapter. A single row can be acted on through a context menu, and several
 * rows through a contextual ActionMode. Entering that mode switches the rows to a checkable
 * layout, and leaving it unchecks everything and switches back. While the mode is active, checked
 * positions survive pause/resume through checkStateBackup and recreation through the saved-state
 * bundle, which the first onLoadFinished reapplies. Delete asks for confirmation through
 * DeleteConfirmDlg, and export either opens the filename dialog or parks the ids in
 * pendingExportIds.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.NoSuchElementException;

public class TippscheineListFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, ActionMode.Callback, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Confirmation dialog that deletes, one by one through DataAccess, each id it was shown with.
	 * It is public static, as the fragment framework requires for classes it re-instantiates.
	 */
	public static class DeleteConfirmDlg extends ConfirmDialogFragment {
		@Override
		public void onConfirm(Serializable state) {
			// The state is the ArrayList<Long> that loescheTippscheinIds passes to show; the cast
			// relies on that.
			ArrayList<Long> ids = (ArrayList<Long>) state;
			DataAccess dataAccess = DataAccess.getInstance(getActivity()); 
			for (long id: ids)
				dataAccess.deleteTippschein(id);
		}
	}
	/**
	 * Holds one checked flag per list position, written only while the action mode is active.
	 */
	private static final String KEY_SELECTED_ITEMS = "selectedItems";

	/**
	 * An Activity implementing this receives row taps made outside the action mode.
	 */
	public interface ItemSelectedListener {
		void onItemSelected(int position, long tippscheinId);
	}

	/**
	 * Receives onAttach and supplies the fragment's enter/exit animations.
	 */
	FragmentFlipAnimationDelegate delegate = new FragmentFlipAnimationDelegate();

	private TippscheineListAdapter adapter;
	private ListView listView;
	/**
	 * Id of the row whose context menu was last opened, reused for menu items whose getMenuInfo()
	 * is null.
	 */
	private long savedContextMenuInfoTippscheinId;
	/**
	 * Non-null exactly while the contextual action mode runs; clicks, the context menu and state
	 * saving branch on it.
	 */
	private ActionMode actionMode = null;
	/**
	 * Kept until the first onLoadFinished, because checks can only be restored once rows exist;
	 * nulled after use.
	 */
	private Bundle savedInstanceState = null;
	private AppCompatActivity activity;
	private SparseBooleanArray checkStateBackup;
	/**
	 * Static so that code outside this fragment instance can pick up the ids after the permission
	 * answer.
	 */
	static long[] pendingExportIds;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		this.savedInstanceState = savedInstanceState;
		setHasOptionsMenu(true);
		setEmptyText(getString(R.string.keinTippschein, getString(R.string.MenuAddNew)));
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onPause() {
		// onResume reapplies this snapshot if the action mode is still running.
		checkStateBackup = listView.getCheckedItemPositions();
		super.onPause();
	}

	/** 
	 * Called after onActivityCreated, or after intermediate calls like onPause and onStop
	 * Load cursor
	 */
	@Override
	public void onResume() {
		int count = listView.getCount();
		if (checkStateBackup != null && actionMode != null) {
			for (int i=0; i<checkStateBackup.size(); i++) {
				int position = checkStateBackup.keyAt(i);
				// Positions at or beyond the current row count are skipped, so rows that vanished
				// meanwhile are not checked; false entries are skipped too.
				if (checkStateBackup.valueAt(i) && position<count)
					listView.setItemChecked(position, true);
			}
		}
		// initLoader reuses an existing loader with id 0, so repeated resumes do not start a new
		// query.
		getActivity().getSupportLoaderManager().initLoader(0, null, this);
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = getListView();
		registerForContextMenu(listView);

		// Registered here and unregistered in onDestroyView, so the listener lives exactly as long
		// as the view.
		PreferenceManager.getDefaultSharedPreferences(getActivity())
		.registerOnSharedPreferenceChangeListener(this);
		// In this mode a click toggles the row's check state before onListItemClick runs, which
		// then reads that state.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public void onDestroyView() {
		PreferenceManager.getDefaultSharedPreferences(getActivity())
		.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		delegate.onAttach(activity);

		if (!(activity instanceof FragmentActivity))
			throw new RuntimeException("TippscheineListFragment muss einer SherlockListActivity zugeordnet sein");
		// Kept so that enterActionMode can call startSupportActionMode.
		this.activity = (AppCompatActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// No context menu is built during multi-selection. Otherwise it combines the contextual
		// actions with the single-row items, minus selectAll.
		if (actionMode == null) {
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.tippscheine_contextual_actions, menu);
			inflater.inflate(R.menu.tippscheine_context_menu, menu);
			menu.removeItem(R.id.selectAll); // nur in der Mehrfachauswahl
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Menu info can be null, so the id saved from an earlier call is used instead.
		if (menuInfo != null)
			savedContextMenuInfoTippscheinId = menuInfo.id;
		long tippscheinId = savedContextMenuInfoTippscheinId;

		switch (item.getItemId()) {
		case R.id.anzeigeKonfigurieren:
			startActivity(new Intent(getActivity(), LottozahlenPrefActivityTippscheinInfos.class));
			return true;
		case R.id.duplizieren:
			DuplizierenDlgFragment.show(getActivity(), tippscheinId);
			return true;
		case R.id.sendFile:
			Tippscheine.teilen(getActivity(), new long[] {tippscheinId}, true);
			return true;
		case R.id.sendText:
			Tippscheine.teilen(getActivity(), new long[] {tippscheinId}, false);
			return true;
		case R.id.export:
			exportiereTippscheinIds(new long[] {tippscheinId});
			return true;
		case R.id.delete:
			ArrayList<Long> list = new ArrayList<Long>();
			list.add(tippscheinId);
			loescheTippscheinIds(list);
			return true;
		case R.id.mehrereAuswaehlen:
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo(); 
			// Checks the long-pressed row as the first item of the new multi-selection.
			selectAndEnterActionMode(acmi.position);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		super.onCreateAnimation(transit, enter, nextAnim);
		return delegate.onCreateAnimation(this, transit, enter, nextAnim);
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (actionMode == null) {
			Activity activity = getActivity();
			if (activity instanceof ItemSelectedListener)
				((ItemSelectedListener)activity).onItemSelected(position, id);
		} else if (listView.getCheckedItemPositions().indexOfValue(true) >= 0) {
			updateActionBarTitle();
		} else {
			// not a single item is selected => exit CAB
			leaveActionMode();
		}

		super.onListItemClick(l, v, position, id);
	}

	private void enterActionMode()
	{
		// startSupportActionMode calls onCreateActionMode, which switches to the checkable layout.
		actionMode = activity.startSupportActionMode(this);
	}

	private void leaveActionMode()
	{
		if (actionMode != null)
			actionMode.finish();
	}

	/**
	 * Enters the action mode if needed and checks the item at the given position.
	 */
	private void selectAndEnterActionMode(int position)
	{
		if (actionMode == null) {
			enterActionMode();
		}
		listView.setItemChecked(position, true);
		updateActionBarTitle();
	}

	private void updateActionBarTitle()
	{
		// Shows the number of checked rows in the action bar title.
		actionMode.setTitle(getString(R.string.ausgewählt, getReallyCheckedItemCount()));
	}

	/**
	 * ListView keeps unchecked positions as false entries, so size() alone would overcount.
	 * Example: check rows 2 and 5, then uncheck 5; size() is 2 but this returns 1.
	 */
	private int getReallyCheckedItemCount()
	{
		// count only the positions that are actually checked
		int count = 0;
		SparseBooleanArray itemPositions = listView.getCheckedItemPositions();
		for (int i=0; i<itemPositions.size(); i++)
			if (itemPositions.valueAt(i))
				count++;
		return count;
	}


	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Rows must be re-inflated with the checkable layout; the helper keeps the scroll position
		// while doing so.
		setViewResourceAndMaintainScrollPos(R.layout.list_entry_checkable);

		getActivity().getMenuInflater().inflate(R.menu.tippscheine_contextual_actions, menu);
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem menuitem) {
		// An item with a submenu only opens that submenu; no action runs yet.
		if (menuitem.hasSubMenu())
			return true;
		// let's collect all itemIds in an ArrayList and pass it to any methods that
		// take a list of Ids, or an array, in our case
		SparseBooleanArray itemPositions = listView.getCheckedItemPositions();
		ArrayList<Long> idsList = new ArrayList<Long>();
		// Collects the row ids of true entries only. Example: {0:true, 3:false, 4:true} yields the
		// ids of rows 0 and 4.
		for (int i=0; i<itemPositions.size(); i++)
			if (itemPositions.valueAt(i))
				idsList.add(listView.getItemIdAtPosition(itemPositions.keyAt(i)));
		int length = idsList.size();
		long[] ids = new long[length];
		for (int i=0; i<length; i++)
			ids[i] = idsList.get(i);

		switch (menuitem.getItemId()) {
		case R.id.sendText:
			Tippscheine.teilen(getActivity(), ids, false);
			break;
		case R.id.sendFile:
			Tippscheine.teilen(getActivity(), ids, true);
			break;
		case R.id.export:
			exportiereTippscheinIds(ids);
			break;
		case R.id.delete:
			loescheTippscheinIds(idsList);
			break;
		case R.id.selectAll:
			for (int i=0; i<listView.getCount(); i++) 
				listView.setItemChecked(i, true);
			updateActionBarTitle();
			// Returns before mode.finish(), so the mode stays open with every row checked.
			return true;

		default:
			throw new NoSuchElementException("Unexpected ActionItem ID "+menuitem.getItemId());
		}
		// Ends the mode after any other action; onDestroyActionMode then clears the checks.
		mode.finish(); 
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was not changed.
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// After onLoaderReset the adapter is null and there are no rows to uncheck or re-layout.
		if (adapter != null) {
			for (int i=0; i<adapter.getCount(); i++)
				listView.setItemChecked(i, false);
			setViewResourceAndMaintainScrollPos(R.layout.list_entry);
		}
		actionMode = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the whole URI with an empty projection, no selection and no sort order.
		return new CursorLoader(
				getActivity(), 
				LottoProvider.URI_GEWINNAUSWERTUNG, 
				new String[] {},
				null, // selection string, i.e. "WHERE ..."
				null, // selection args - strings, sub placeholders "?" in selection
				null  // sortOrder
				);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// The first result creates the adapter with the layout matching the current mode; later
		// results only swap the cursor.
		if (adapter == null) {
			adapter = new TippscheineListAdapter(getActivity(), 
					actionMode == null ? R.layout.list_entry : R.layout.list_entry_checkable, 
							cursor, 0);
			setListAdapter(adapter);
		} else {
			adapter.swapCursor(cursor);
		}

		// Tell the cursor to watch the Tippscheine and draws: every write notifies this URI
		cursor.setNotificationUri(cursorLoader.getContext().getContentResolver(), LottoProvider.URI_GEWINNAUSWERTUNG);

		if (savedInstanceState != null) {
			boolean[] selectedItems = savedInstanceState.getBooleanArray(KEY_SELECTED_ITEMS);
			if (selectedItems != null) {
				// A saved array exists only if the action mode was active, so the mode is reopened
				// before the checks are restored.
				enterActionMode();
				for (int i=0; i<selectedItems.length; i++)
					listView.setItemChecked(i, selectedItems[i]);
				updateActionBarTitle();
			}
			// Cleared so that later reloads do not restore the old selection again.
			savedInstanceState = null;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// leave ActionMode before deleting the underlying data source
		leaveActionMode();

		// Dropping the adapter makes the next onLoadFinished build a fresh one.
		adapter = null;
		setListAdapter(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The key is written only in action mode, so its absence on restore means no selection to
		// bring back.
		if (actionMode != null) {
			int size = listView.getCount();
			boolean[] selectedItems = new boolean[size];
			for (int i=0; i<size; i++)
				selectedItems[i] = listView.isItemChecked(i);
			outState.putBooleanArray(KEY_SELECTED_ITEMS, selectedItems);
		}
		super.onSaveInstanceState(outState);
	}


	/**
	 * Setting the adapter again forces rows to be re-inflated with the new layout but resets
	 * scrolling. The first visible position and its pixel offset are therefore restored
	 * afterwards; for example, row 7 at top -20 stays partly scrolled. The adapter must be
	 * non-null.
	 */
	private void setViewResourceAndMaintainScrollPos(int resource)
	{
		int index = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		adapter.setViewResource(resource);

		listView.setAdapter(adapter);
		listView.setSelectionFromTop(index, top);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Rebinds the visible rows so that they reflect any changed display preference.
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	private void loescheTippscheinIds(ArrayList<Long> ids) 
	{
		DataAccess dataAccess = DataAccess.getInstance(getActivity());
		StringBuilder msg = new StringBuilder();
		// The message lists each Tippschein name on its own bulleted line below the question.
		msg.append(getString(R.string.deleteConfirmMsg)).append('\n');
		for (long id: ids)
			msg.append("\n\t").append('\u2022').append(' ').append(dataAccess.getTippscheinName(id));
		new DeleteConfirmDlg().show(getFragmentManager(), msg.toString(), ids);
	}

	void exportiereTippscheinIds(long[] ids)
	{
		// The dialog opens only if storage permission is already granted.
		if (MyUtils.requestStorageAccessPermission(getActivity())) {
			Bundle args = new Bundle();
			args.putLongArray(SaveFilenameDialogFragment.ARG_TIPPSCHEIN_IDS, ids);
			MyUtils.showDialog(getActivity(), SaveFilenameDialogFragment.class, args);
		} else {
			// Lottozahlenmanager.onRequestPermissionsResult exports these once the permission is granted.
			pendingExportIds = ids;
		}
	}

}
