package dorrarix.android.cs.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dorrarix.android.cs.contextmenu.AddToPlaylist;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.view.MixesManager;
import dorrarix.cloudskipper.R;

/**
 * The long-click menu of a track (sTrackId, set by the list before it shows the dialog): play
 * it, add it to a playlist, add it to the current mix. The listener gets the chosen row, or -1
 * when the dialog is cancelled.
 */
public class TrackLongClickDialog extends Dialog {
	public static long sTrackId = -1;
	protected TrackLongClickDialogListener mListener;

	public interface TrackLongClickDialogListener {
		void onClose(int returnVal);
	}

	public TrackLongClickDialog(final Activity activity, TrackLongClickDialogListener listener) {
		super(activity);
		mListener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				activity.getResources().getStringArray(R.array.track_long_click_menu)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0)
					MusicUtils.playAll(activity, new long[] { sTrackId }, 0);
				else if (position == 1)
					activity.startActivity(new Intent(activity, AddToPlaylist.class).putExtra("selectedId", sTrackId));
				else
					MixesManager.addTrack(activity, sTrackId);
				dismiss();
				if (mListener != null) mListener.onClose(position);
			}
		});
		setOnCancelListener(new OnCancelListener() {
			public void onCancel(android.content.DialogInterface d) {
				if (mListener != null) mListener.onClose(-1);
			}
		});
		setContentView(list);
	}
}
