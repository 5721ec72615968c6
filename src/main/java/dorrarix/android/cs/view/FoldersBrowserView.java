/*
 * Shows one folder's subfolders and audio files. onCreate picks the folder and asks
 * FolderEntry.getEntries for its entries through a callback, and the callback passes them to show.
 * show stores the entries' ids as a one-column cursor in mItemCursor, binds the entries to rows
 * with an ArrayAdapter, and routes taps. A folder broadcasts BROWSE_FOLDERS_VIEW with its absolute
 * path, and a file goes to scrollToAndPlaySelection with its id.
 */
package dorrarix.android.cs.view;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dorrarix.android.cs.SlideyNavigationManager;
import dorrarix.android.cs.model.FolderEntry;
import dorrarix.android.cs.util.CloudskipperUtil;
import dorrarix.cloudskipper.R;

import java.io.File;
import java.util.List;

/**
 * The folders and audio files of the storage Music folder, or of the folder the
 * selected_folder_path extra names. A folder tap opens it in the next pane, a file tap plays the
 * folder's files from that one.
 */
public class FoldersBrowserView extends BrowserView {

	public FoldersBrowserView(Activity a, Intent i) {
		super(a, i);
	}

	public FoldersBrowserView(Activity a, Intent i, boolean delayed) {
		super(a, i, delayed);
	}

	@Override
	public void onCreate(Bundle params) {
		super.onCreate(params);
		if ($delayOnCreate) return;
		// A null Bundle or a missing extra falls back to the external Music folder, then to the
		// internal one. When both are null the pane is left untitled and empty.
		String path = params == null ? null : params.getString(SlideyNavigationManager.EXTRA_SELECTED_FOLDER_PATH);
		File dir = path != null ? new File(path) : CloudskipperUtil.getExternalMusicFolder(mActivity);
		if (dir == null) dir = CloudskipperUtil.getInternalMusicFolder(mActivity);
		if (dir == null) return;
		mTitle = dir.getName();
		showCurrentTitle();
		FolderEntry.getEntries(mActivity, new FolderEntry(dir), new FolderEntry.OnGetEntriesListener() {
			public void onComplete(final List<FolderEntry> entries) {
				// runOnUiThread runs the update on the main thread, posting it when the callback
				// comes from another thread. A null list leaves the pane empty.
				if (entries != null) mActivity.runOnUiThread(new Runnable() {
					public void run() {
						show(entries);
					}
				});
			}
		});
	}

	protected void show(final List<FolderEntry> entries) {
		// This cursor carries only the ids from getEntryIDs; the visible rows come from the
		// ArrayAdapter below, not from it.
		MatrixCursor files = new MatrixCursor(new String[] { "_id" });
		for (long id : FolderEntry.getEntryIDs(entries)) files.addRow(new Object[] { id });
		mItemCursor = files;
		mList.setAdapter(new ArrayAdapter<FolderEntry>(mActivity, R.layout.list_item_track, R.id.line1, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// Folders show their name over an empty second line. Files show their title, with
				// the artist and the duration, two spaces apart, on line2.
				FolderEntry e = getItem(position);
				((TextView) v.findViewById(R.id.line1)).setText(e.isDir() ? e.getName() : e.getTitle());
				((TextView) v.findViewById(R.id.line2)).setText(e.isDir() ? "" : e.getArtist() + "  " + e.getDuration());
				return v;
			}
		});
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Indexes the list that was passed to show, which is the same list the adapter
				// displays, so position picks the tapped entry.
				FolderEntry e = entries.get(position);
				if (e.isDir())
					mActivity.sendBroadcast(new Intent(SlideyNavigationManager.BROWSE_FOLDERS_VIEW)
							.putExtra(SlideyNavigationManager.EXTRA_SELECTED_FOLDER_PATH, e.getAbsolutePath()));
				else
					scrollToAndPlaySelection(e.getID());
			}
		});
	}
}
