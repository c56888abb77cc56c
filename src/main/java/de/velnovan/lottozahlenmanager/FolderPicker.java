/*
 * Shows a dialog for browsing the file system that lists the subfolders of the current folder
 * mPath and, when built with acceptFiles, its files too. A tap on a folder replaces mPath and
 * rebuilds the list through updateAdapter. In file mode a tap on a file records it in mFilePath
 * and presses OK itself. OK saves the browsed folder to the default shared preferences under the
 * prefFolderKey key, reports BUTTON_POSITIVE to the listener, which reads the choice with getPath,
 * and dismisses. Row icons fade from closed to open while a row stays pressed or selected.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class FolderPicker extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView mFolders;
	private DialogInterface.OnClickListener mListener;
	private FolderAdapter mAdapter;
	/**
	 * Folder whose contents are listed; when it cannot be listed, updateAdapter replaces it with
	 * the external storage root.
	 */
	private Folder mPath;

	private TextView mCurrentFolder;

	private FileFilter mDirFilter = new FileFilter() {
		public boolean accept(File dir) {
			return dir.isDirectory();
		}
	};

	private FileFilter mFileFilter = new FileFilter() {
		public boolean accept(File file) {
			return file.isFile();
		}
	};

	private View mOkButton;

	private boolean mAcceptFiles;
	private SharedPreferences prefs;
	private String keyStartDir;

	/**
	 * File tapped in file mode; it is reset to null after each navigation, so getPath then falls
	 * back to the folder.
	 */
	private Folder mFilePath;

	/**
	 * Passes acceptFiles false, so only folders are listed and chosen.
	 */
	public FolderPicker(Context context,
			DialogInterface.OnClickListener listener, int theme) {
		this(context, listener, theme, false);
	}

	public FolderPicker(Context context,
			DialogInterface.OnClickListener listener, int theme,
			boolean acceptFiles) {
		super(context, theme);
		mListener = listener;
		mAcceptFiles = acceptFiles;
		setTitle(mAcceptFiles ? R.string.pick_file : R.string.pick_folder);

		setContentView(R.layout.folders);
		mOkButton = findViewById(R.id.buttonOK);
		mOkButton.setOnClickListener(this);
		findViewById(R.id.buttonCancel).setOnClickListener(this);
		mCurrentFolder = (TextView) findViewById(R.id.current_folder);
		mCurrentFolder.setSelected(true);
		mFolders = (ListView) findViewById(R.id.folders);
		mFolders.setOnItemClickListener(this);
		// The list fades in over 250 ms each time updateAdapter calls startLayoutAnimation.
		AlphaAnimation showAnimation = new AlphaAnimation(0, 1);
		showAnimation.setDuration(250);
		mFolders.setLayoutAnimation(new LayoutAnimationController(showAnimation));
		mAdapter = new FolderAdapter();
		mFolders.setAdapter(mAdapter);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		keyStartDir = context.getString(R.string.prefFolderKey);
		// Starts in the folder saved by the last OK, or in the external storage root when nothing
		// is saved.
		String lastPath = prefs.getString(keyStartDir, Environment
				.getExternalStorageDirectory().getAbsolutePath());
		mPath = new Folder(lastPath);
		updateAdapter();

	}

	/**
	 * Folder mode returns the browsed folder; file mode returns the tapped file, or the folder
	 * when no file was tapped since the last navigation.
	 */
	public String getPath() {
		if (!mAcceptFiles) {
			return mPath.getAbsolutePath();
		} else if (mFilePath != null) {
			return mFilePath.getAbsolutePath();
		} else {
			return mPath.getAbsolutePath();
		}
	}

	@Override
	public void onClick(View v) {
		// Cancel and any other click skip this block and only dismiss.
		if (v == mOkButton) {
			SharedPreferences.Editor spe = prefs.edit();
			// Only a folder is stored: if mPath is a file, its parent is kept instead.
			if (mPath.isFile()) {
				spe.putString(keyStartDir, mPath.getParent());
			} else {
				spe.putString(keyStartDir, mPath.getAbsolutePath());
			}
			// commit writes synchronously, so the path is stored before the listener runs.
			spe.commit();
			if (mListener != null) {
				mListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			}
		}
		dismiss();
	}

	/**
	 * Rebuilds the rows for mPath in this order: an optional "[..]" parent row, then subfolders,
	 * then files in file mode, each group sorted.
	 */
	private void updateAdapter() {
		mCurrentFolder.setText(mPath.getAbsolutePath());
		mAdapter.clear();
		// The parent row appears only when a parent exists and can be listed, so "/" and folders
		// with an unreadable parent offer no way up.
		if (mPath.getParentFile() != null && mPath.getParentFile().listFiles() != null)
			mAdapter.add(new Folder(mPath, true));
		File[] f = mPath.listFiles(mDirFilter);
		// listFiles returns null when mPath is not a readable directory; clearing here also drops
		// the parent row already added for the failed path.
		if (f == null) {
			// unreadable folder: fall back to external storage
			mAdapter.clear();
			mPath = new Folder(Environment.getExternalStorageDirectory());
			mCurrentFolder.setText(mPath.getAbsolutePath());
			f = mPath.listFiles(mDirFilter);
			if (mPath.getParentFile() != null && mPath.getParentFile().listFiles() != null)
				mAdapter.add(new Folder(mPath, true));
		}
		if (f != null) {
			// Arrays.sort uses File's natural order, which compares path names.
			Arrays.sort(f);
			for (int i = 0; i < f.length; i++) {
				mAdapter.add(new Folder(f[i]));
			}
		}
		if (mAcceptFiles) {
			f = mPath.listFiles(mFileFilter);
			if (f != null) {
				Arrays.sort(f);
				for (int i = 0; i < f.length; i++) {
					mAdapter.add(new Folder(f[i]));
				}
			}
		}
		mAdapter.notifyDataSetChanged();
		mFolders.setSelection(0);
		mFolders.startLayoutAnimation();
	}

	/**
	 * position indexes mAdapter's list directly, since getItemId returns the position.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mAcceptFiles) {
			Folder p = (Folder) mAdapter.getItem(position);
			if (p.isDirectory()) {
				mPath = p;
				updateAdapter();
				// Cleared after navigating, so a file picked in an earlier folder is no longer
				// returned by getPath.
				mFilePath = null;
			} else {
				mCurrentFolder.setText(p.getAbsolutePath());
				mFilePath = p;
				// performClick runs onClick, which saves mPath, the folder holding the file, and
				// dismisses.
				mOkButton.performClick();
			}
		} else {
			// Folder mode lists only folders and the parent row, so every item is a directory to
			// enter.
			mPath = (Folder) mAdapter.getItem(position);
			updateAdapter();
		}
	}

	/**
	 * List row backed by a path; isParent marks the "[..]" row that leads up one level.
	 */
	class Folder extends File {
		private boolean isParent;

		public Folder(String path) {
			super(path);
		}

		public Folder(File file) {
			super(file.getAbsolutePath());
		}

		/**
		 * Points to the parent of file, or to "/" when file has none; for example,
		 * /sdcard/Download gives /sdcard.
		 */
		public Folder(File file, boolean isParent) {
			super((file.getParent() == null) ? "/" : file.getParent());
			this.isParent = true;
		}
	}

	/**
	 * Feeds the ListView from mFolders, which updateAdapter fills through clear and add before
	 * calling notifyDataSetChanged.
	 */
	class FolderAdapter extends BaseAdapter {

		private Drawable[] mFolderLayers;
		private Drawable[] mFolderUpLayers;
		private Drawable mFileDrawable;
		ArrayList<Folder> mFolders = new ArrayList<Folder>();
		LayoutInflater mInflater = LayoutInflater.from(getContext());

		public FolderAdapter() {
			Resources resources = getContext().getResources();
			mFolderUpLayers = new Drawable[] {
					resources.getDrawable(R.drawable.ic_launcher_folder_up_closed),
					resources.getDrawable(R.drawable.ic_launcher_folder_up_open), };
			mFolderLayers = new Drawable[] {
					resources.getDrawable(R.drawable.ic_launcher_folder_closed),
					resources.getDrawable(R.drawable.ic_launcher_folder_open), };
			mFileDrawable = resources.getDrawable(R.drawable.file);
		}

		@Override
		public int getCount() {
			return mFolders.size();
		}

		public void add(Folder folder) {
			mFolders.add(folder);
		}

		public void clear() {
			mFolders.clear();
		}

		@Override
		public Object getItem(int position) {
			return mFolders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row and creates its own FolderTransitionDrawable, so rows
			// share no icon animation state.
			convertView = mInflater.inflate(R.layout.folder, parent, false);
			Folder folder = mFolders.get(position);
			TextView tv = (TextView) convertView
					.findViewById(R.id.folder_icon_plus_name);

			Drawable drawable = null;

			if (folder.isParent) {
				tv.setText("[..]");
				drawable = new FolderTransitionDrawable(mFolderUpLayers);
			} else {
				tv.setText(folder.getName());
				if (folder.isDirectory()) {
					drawable = new FolderTransitionDrawable(mFolderLayers);
				} else {
					drawable = mFileDrawable;
				}
			}

			tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,
					null);

			return convertView;
		}

	}

	/**
	 * Two-layer icon in which layer 0 (closed) fades out and layer 1 (open) fades in; mAlpha is
	 * the alpha of layer 0, and layer 1 gets 255 minus it.
	 */
	static class FolderTransitionDrawable extends LayerDrawable implements
			Runnable {
		private static final int TRANSITION_DURATION = 400;

		private static final int[] STATE_SELECTED = { android.R.attr.state_selected };
		private static final int[] STATE_PRESSED = { android.R.attr.state_pressed };

		private long mEndTime;
		/**
		 * A value of 0 means no fade is running, and draw then keeps mAlpha as it is.
		 */
		private long mStartTime;

		private int mAlpha = 0xFF;
		private int mFrom;
		private int mTo;

		private boolean mActive;

		public FolderTransitionDrawable(Drawable[] layers) {
			super(layers);
		}

		@Override
		protected boolean onStateChange(int[] stateSet) {
			// Being selected and being pressed both count as active.
			boolean pressed = StateSet.stateSetMatches(STATE_SELECTED, stateSet)
					| StateSet.stateSetMatches(STATE_PRESSED, stateSet);

			if (pressed != mActive) {
				mActive = pressed;
				if (!pressed) {
					// Releasing cancels an opening that has not started yet; if the icon has begun
					// opening, it fades back to closed.
					unscheduleSelf(this);
					if (mAlpha != 0xFF) {
						startTransition(false);
					}
				} else {
					// Opening begins through run only after 500 ms of press or selection.
					scheduleSelf(this, SystemClock.uptimeMillis() + 500);
				}
				// Returning true tells the framework the drawable changed and must be redrawn.
				return true;
			}

			return false;
		}

		@Override
		public void run() {
			startTransition(true);
		}

		/**
		 * Fades from the current mAlpha, and the time scales with the distance left; a full fade
		 * takes 400 ms, and going from mAlpha 128 back to 255 takes 400*127/255 = 199 ms.
		 */
		private void startTransition(boolean up) {
			long now = SystemClock.uptimeMillis();

			mStartTime = now;

			mFrom = mAlpha;
			mEndTime = now;

			if (up) {
				mTo = 0x00;
				mEndTime += TRANSITION_DURATION * mAlpha / 0xFF;
			} else {
				mTo = 0xFF;
				mEndTime += TRANSITION_DURATION * (0xFF - mAlpha) / 0xFF;
			}

			invalidateSelf();
		}

		@Override
		public void draw(Canvas canvas) {
			boolean done = true;

			// Interpolates linearly from mFrom to mTo; for example, 100 ms into a 400 ms opening
			// from 255 gives 255 - 255*0.25 = 191.25, which the cast makes 191.
			if (mStartTime != 0) {
				long time = SystemClock.uptimeMillis();

				done = time > mEndTime;

				if (done) {
					mStartTime = 0;
					mAlpha = mTo;
				} else {
					mAlpha = (int) (mFrom + (mTo - mFrom)
							* ((time - mStartTime) / (float) (mEndTime - mStartTime)));
				}
			}

			Drawable bottom = getDrawable(0);
			bottom.setAlpha(mAlpha);
			bottom.draw(canvas);

			Drawable top = getDrawable(1);
			top.setAlpha(0xFF - mAlpha);
			top.draw(canvas);

			// Requests another frame until the end time has passed.
			if (!done) {
				invalidateSelf();
			}
		}

		@Override
		public boolean isStateful() {
			return true;
		}
	}

}
