/*
 * Builds the left side-drawer menu: it inflates the drawer layout and, once the host activity
 * exists, wires a click listener to each row. Library rows pass their own view id to
 * SlideyNavigationManager.onLibraryItemSelected, and the remaining rows call a matching method on
 * the host MainActivity. Every listener then closes the side menu. The inflated view is kept in
 * mView so that initSideMenu, which runs from onActivityCreated after onCreateView, can look the
 * rows up. The folders row is hidden when neither an external nor an internal music folder is
 * found.
 */
package dorrarix.android.cs.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import dorrarix.android.cs.SlideyNavigationManager;
import dorrarix.android.cs.util.CloudskipperUtil;
import dorrarix.cloudskipper.R;

import java.io.File;

public class SlidingLeftMenuFragment extends Fragment {

	/**
	 * Root of the inflated drawer, set in onCreateView. initSideMenu reads it, and the fragment
	 * lifecycle runs onCreateView before onActivityCreated, so it is set by then.
	 */
	protected View mView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout parameters are not resolved against
		// container; the fragment manager attaches the returned view itself.
		mView = inflater.inflate(R.layout.side_drawer, null);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// Wiring runs here, after onCreateView has set mView and after the host activity has been
		// created.
		initSideMenu();
	}
	
	public MainActivity getBaseActivity(){
		// Casts without a check, so the host must be a MainActivity or this throws
		// ClassCastException. Before attach or after detach getActivity returns null, and so does
		// this.
		return (MainActivity) getActivity();
	}
	
	/**
	 * Each lookup below assumes side_drawer contains the id. A missing id makes findViewById
	 * return null, and the following setOnClickListener then throws NullPointerException.
	 */
	public void initSideMenu(){
		
		LinearLayout search = (LinearLayout) mView.findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Library rows hand their layout id to the navigation manager rather than
				// navigating here; the same pattern repeats for each row down to eq.
				SlideyNavigationManager.onLibraryItemSelected(R.id.search);
				getBaseActivity().closeSideMenu();
			}
		});
		
		LinearLayout queue = (LinearLayout) mView.findViewById(R.id.queue);
		queue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SlideyNavigationManager.onLibraryItemSelected(R.id.queue);
				getBaseActivity().closeSideMenu();
			}
		});

		LinearLayout nowPlaying = (LinearLayout) mView.findViewById(R.id.nowPlaying);
		nowPlaying.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SlideyNavigationManager.onLibraryItemSelected(R.id.nowPlaying);
				getBaseActivity().closeSideMenu();
			}
		});
		
		
		LinearLayout recentlyAdded = (LinearLayout) mView.findViewById(R.id.recentlyAdded);
		recentlyAdded.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SlideyNavigationManager.onLibraryItemSelected(R.id.recentlyAdded);
				getBaseActivity().closeSideMenu();
			}
		});

		LinearLayout folders = (LinearLayout) mView.findViewById(R.id.folders);
		File extfile = CloudskipperUtil.getExternalMusicFolder(getBaseActivity());
		File intFile = CloudskipperUtil.getInternalMusicFolder(getBaseActivity());
		
		// Hidden only when both lookups return null; if either folder exists the row stays
		// visible. The listener below is attached either way, but a GONE row cannot be clicked.
		if (extfile == null && intFile == null) {
			folders.setVisibility(View.GONE);
		}
		folders.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SlideyNavigationManager.onLibraryItemSelected(R.id.folders);
				getBaseActivity().closeSideMenu();
			}
		});

		
		LinearLayout playlists = (LinearLayout) mView.findViewById(R.id.playlists);
		playlists.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SlideyNavigationManager.onLibraryItemSelected(R.id.playlists);
				getBaseActivity().closeSideMenu();
			}
		});
		
		LinearLayout artists = (LinearLayout) mView.findViewById(R.id.artists);
		artists.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SlideyNavigationManager.onLibraryItemSelected(R.id.artists);
				getBaseActivity().closeSideMenu();
			}
		});
		
		LinearLayout albums = (LinearLayout) mView.findViewById(R.id.albums);
		albums.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SlideyNavigationManager.onLibraryItemSelected(R.id.albums);
				getBaseActivity().closeSideMenu();
			}
		});

		LinearLayout songs = (LinearLayout) mView.findViewById(R.id.songs);
		songs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SlideyNavigationManager.onLibraryItemSelected(R.id.songs);
				getBaseActivity().closeSideMenu();
			}
		});

		LinearLayout genres = (LinearLayout) mView.findViewById(R.id.genres);
		genres.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SlideyNavigationManager.onLibraryItemSelected(R.id.genres);
				getBaseActivity().closeSideMenu();
			}
		});

		LinearLayout podcasts = (LinearLayout) mView.findViewById(R.id.podcasts);
		podcasts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SlideyNavigationManager.onLibraryItemSelected(R.id.podcasts);
				getBaseActivity().closeSideMenu();
			}
		});

		LinearLayout share = (LinearLayout) mView.findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SlideyNavigationManager.onLibraryItemSelected(R.id.share);
				getBaseActivity().closeSideMenu();
			}
		});

		LinearLayout player = (LinearLayout) mView.findViewById(R.id.player);
		player.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SlideyNavigationManager.onLibraryItemSelected(R.id.player);
				getBaseActivity().closeSideMenu();
			}
		});

		LinearLayout eq = (LinearLayout) mView.findViewById(R.id.eq);
		eq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SlideyNavigationManager.onLibraryItemSelected(R.id.eq);
				getBaseActivity().closeSideMenu();
			}
		});

		LinearLayout settings = (LinearLayout) mView.findViewById(R.id.settings);
		settings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// From settings on, rows call the host activity directly instead of the navigation
				// manager.
				getBaseActivity().onSettingsClick();
				getBaseActivity().closeSideMenu();
			}
		});

		
		LinearLayout feedback = (LinearLayout) mView.findViewById(R.id.feedback);
		feedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getBaseActivity().sendFeedback();
				getBaseActivity().closeSideMenu();
			}
		});

		LinearLayout news = (LinearLayout) mView.findViewById(R.id.news);
		news.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getBaseActivity().onNewsClick();
				getBaseActivity().closeSideMenu();
			}
		});
		
		LinearLayout store = (LinearLayout) mView.findViewById(R.id.store);
		store.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getBaseActivity().onStoreClick();
				getBaseActivity().closeSideMenu();
			}
		});

		LinearLayout hdwidgets = (LinearLayout) mView.findViewById(R.id.hdwidgets);
		hdwidgets.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getBaseActivity().onHDWClick();
				getBaseActivity().closeSideMenu();
			}
		});
		
		LinearLayout dayframe = (LinearLayout) mView.findViewById(R.id.dayframe);
		dayframe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getBaseActivity().onDayframeClick();
				getBaseActivity().closeSideMenu();
			}
		});

		// Runs after all rows are wired, so an override can adjust rows already set up.
		initPrimeMenus();
	}
	
	/**
	 * Empty here; public and non-final, so a subclass can add to the menu.
	 */
	public void initPrimeMenus(){
	}
	
	
	
}
