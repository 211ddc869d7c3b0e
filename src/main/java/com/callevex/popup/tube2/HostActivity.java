/*
 * Runs the drawer-driven screens for the three player modes. onCreate wires four drawer lists to
 * onItemClick, which sends each click to a screen, a popular category, an account row or an about
 * row. Every one of these goes through show, which clears the back stack, swaps the fragment in
 * R.id.root, and sets the title and the visible menu items. Account broadcasts are handled here: a
 * request made while signed out waits for sign-in and is sent again once the account's playlists
 * load. Subclasses run the player menu items through onPlayerItem, isPlayerOn, onPlayerBack and
 * layoutPlayer.
 */
package com.callevex.popup.tube2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.callevex.popup.tube2.account.PopupOAuthActivity;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AboutMenuAdapter;
import unnamed.AccountManager;
import unnamed.AppUtils;
import unnamed.CategoryAdapter;
import unnamed.CommentPoster;
import unnamed.DrawerMenuAdapter;
import unnamed.ScreenMenuAdapter;
import unnamed.IntentActions;
import unnamed.LocalPlaylistsFragment;
import unnamed.YoutubePlaylist;
import unnamed.PlaylistActions;
import unnamed.PlaylistEditor;
import unnamed.PlaylistsFragment;
import unnamed.SearchFragment;
import unnamed.SessionPreferences;
import unnamed.StreamBookmarkFragment;
import unnamed.StreamHistoryFragment;
import unnamed.StreamSearchFragment;
import unnamed.SubscriptionsFragment;
import unnamed.SuggestionAdapter;
import unnamed.ViralVideoFragment;
import unnamed.YoutubeVideosFragment;

/**
 * What the three hosts share: the drawer of screens (Search, Playlist, Favorite, History, and the
 * popular videos of each category, the account's lists) shown in R.id.root, the search box, the
 * sign-in and the account's playlist actions that the screens ask for by broadcast, the list state the rows read (videoList), the view mode the lists read (listViewMode,
 * true for large rows; actionSort switches it and sends CHANGE_VIEW), the badge counts that
 * UPDATE_TEXT_COUNT redraws, the title and the menu items the screens ask for.
 */
public abstract class HostActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	/** The menu items of a player panel (MainActivity's and PopupMainStreamActivity's). */
	private static final List<Integer> PLAYER_ITEMS = Arrays.asList(R.id.actionPrevious, R.id.actionNext,
			R.id.actionRepeat, R.id.actionShuffle, R.id.actionFavorite, R.id.actionAddPlaylist,
			R.id.actionAddAccount, R.id.actionBrowser);

	/**
	 * The host never changes this list itself; it only holds it for others to read and fill.
	 */
	public List<PopupVideoYoutube> videoList = new ArrayList<PopupVideoYoutube>();
	/**
	 * Flipped only by actionSort here, and flipped before CHANGE_VIEW is sent, so receivers read
	 * the new value.
	 */
	public boolean listViewMode = true;
	/**
	 * Kept in step with the action bar title by the setTitle override, so it holds the last title
	 * that show set.
	 */
	public CharSequence currentTitle;
	/** The drawer screen shown in R.id.root, under any details pushed on it. */
	protected Fragment screen;
	/** The embedded player panel (R.id.layoutPlayer) of a host that has one, else null. */
	protected View playerPanel;
	/**
	 * The ids that show set for the current screen. onPrepareOptionsMenu hides every other item
	 * unless the player panel is visible.
	 */
	private List<Integer> menuItems = new ArrayList<Integer>();
	private DrawerLayout drawer;
	private ScreenMenuAdapter screens;
	private CategoryAdapter categories;
	private ListView categoryList;
	private DrawerMenuAdapter accountMenu;
	private ListView accountList;
	private ListView aboutList;
	private CommentPoster youtubeAccount;
	/**
	 * Replaced as a whole by loadYoutubePlaylists on the UI thread. It stays empty until a
	 * signed-in load finishes, and addToYoutubePlaylist reads it.
	 */
	private ArrayList<YoutubePlaylist> youtubePlaylists = new ArrayList<YoutubePlaylist>();
	/** An add or remove of an account playlist's video, sent again once the sign-in is done. */
	private Intent pendingAction;
	private TextView badge;

	/**
	 * Each UPDATE_TEXT_COUNT rereads both counts from SessionPreferences. It is registered for the
	 * whole life of the activity.
	 */
	private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showBadge();
		}
	};

	/** A list sent from any screen, with or without a showPlayer call, opens the panel. */
	private BroadcastReceiver listReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showPlayer();
		}
	};

	/**
	 * The order of the tests matters. Sign-in is checked first, then add and remove are held back
	 * while signed out, so the add and remove branches further down only run when signed in.
	 */
	private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean add = "wotube.intent.add.video.account".equals(action);
			if ("wotube.intent.signin.account".equals(action)) {
				startActivity(new Intent(HostActivity.this, PopupOAuthActivity.class));
			} else if ((add || "wotube.intent.remove.video.account".equals(action))
					&& !new AccountManager(HostActivity.this).isSignedIn()) {
				// Only the latest held request survives, since a newer one overwrites it.
				// loadYoutubePlaylists sends it again, and a cancelled sign-in drops it.
				pendingAction = intent;
				// This reaches this same receiver, whose first branch opens PopupOAuthActivity.
				sendBroadcast(new Intent("wotube.intent.signin.account"));
			} else if (add) {
				PopupVideoYoutube video = intent.getParcelableExtra("videoObject");
				PlaylistActions.addToYoutubePlaylist(HostActivity.this, video, youtubeAccount, youtubePlaylists);
			} else if ("wotube.intent.remove.video.account".equals(action)) {
				PopupVideoYoutube video = intent.getParcelableExtra("videoObject");
				PlaylistActions.removeFromYoutubePlaylist(HostActivity.this, video, youtubeAccount);
			} else if ("wotube.intent.canceel.signin.account".equals(action)) {
				pendingAction = null;
			} else {
				// Logout, account state and reload all redraw the account rows. Only account state
				// and reload fetch the playlists again, and that fetch also sends any held
				// request.
				accountMenu.notifyDataSetChanged();
				if (IntentActions.ACTION_ACCOUNT_STATE.equals(action)
						|| "wotube.intent.reload.youtube.playlist".equals(action)) {
					loadYoutubePlaylists();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come first, because every findViewById below reads the subclass's layout.
		setContentView(getLayoutId());
		drawer = (DrawerLayout) findViewById(R.id.drawerLayout);
		playerPanel = findViewById(R.id.layoutPlayer);
		// Only hosts whose layout has a panel listen for SET_LIST, so showPlayer never runs on a
		// null panel. onDestroy unregisters under the same test.
		if (playerPanel != null) {
			registerReceiver(listReceiver, new IntentFilter("com.popup.playermusic.action.SET_LIST"));
		}
		badge = (TextView) findViewById(R.id.tvBadge);
		screens = new ScreenMenuAdapter(this);
		ListView menu = (ListView) findViewById(R.id.drawerMenu);
		menu.setAdapter(screens);
		menu.setOnItemClickListener(this);
		categories = new CategoryAdapter(this);
		categoryList = (ListView) findViewById(R.id.drawerCategories);
		categoryList.setAdapter(categories);
		categoryList.setOnItemClickListener(this);
		accountMenu = new DrawerMenuAdapter(this);
		accountList = (ListView) findViewById(R.id.drawerAccount);
		accountList.setAdapter(accountMenu);
		accountList.setOnItemClickListener(this);
		aboutList = (ListView) findViewById(R.id.drawerAbout);
		aboutList.setAdapter(new AboutMenuAdapter(this));
		aboutList.setOnItemClickListener(this);
		youtubeAccount = new CommentPoster(this);
		IntentFilter accountFilter = new IntentFilter("wotube.intent.signin.account");
		accountFilter.addAction("wotube.intent.add.video.account");
		accountFilter.addAction("wotube.intent.remove.video.account");
		accountFilter.addAction("wotube.intent.logout.account");
		accountFilter.addAction(IntentActions.ACTION_ACCOUNT_STATE);
		accountFilter.addAction("wotube.intent.reload.youtube.playlist");
		accountFilter.addAction("wotube.intent.canceel.signin.account");
		registerReceiver(accountReceiver, accountFilter);
		// A signed-out start leaves youtubePlaylists empty until an account broadcast starts a
		// load.
		if (new AccountManager(this).isSignedIn()) {
			loadYoutubePlaylists();
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		registerReceiver(badgeReceiver, new IntentFilter("com.popup.playermusic.action.UPDATE_TEXT_COUNT"));
		// Draws the counts now instead of waiting for the first UPDATE_TEXT_COUNT.
		showBadge();
		// Opens the Search screen. This needs screens to be set above, because openScreen reads
		// its title from that adapter.
		openScreen(0);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(badgeReceiver);
		unregisterReceiver(accountReceiver);
		// Matches the conditional registration in onCreate; unregistering a receiver that was
		// never registered throws IllegalArgumentException.
		if (playerPanel != null) {
			unregisterReceiver(listReceiver);
		}
		super.onDestroy();
	}

	/**
	 * The layout needs the drawer, its four lists, R.id.tvBadge and R.id.root, because onCreate
	 * uses them without null checks. R.id.layoutPlayer is optional.
	 */
	protected abstract int getLayoutId();

	/** Shows the player panel that plays the list sent with SET_LIST; its menu takes the action bar. */
	public void showPlayer() {
		// Only called where playerPanel is non-null. refreshMenu makes onPrepareOptionsMenu switch
		// to the player items.
		playerPanel.setVisibility(View.VISIBLE);
		refreshMenu();
	}

	/** Runs the panel player's action of that menu item (PLAYER_ITEMS); repeat and shuffle toggle. */
	protected void onPlayerItem(int id) {
	}

	/** Whether the panel player's repeat one (actionRepeat) or shuffle (actionShuffle) is on. */
	protected boolean isPlayerOn(int id) {
		// A host without a player overrides nothing, so no item is checked.
		return false;
	}

	/** Back inside the panel: true when the panel should close, false when back only left fullscreen. */
	protected boolean onPlayerBack() {
		// Without an override, back always closes the panel.
		return true;
	}

	/** Lays the panel's player out for that orientation. */
	protected void layoutPlayer(boolean landscape) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only hosts with a panel react. The subclass lays out its player first, then the action
		// bar hides in landscape and shows in portrait.
		if (playerPanel != null) {
			boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
			layoutPlayer(landscape);
			if (landscape) {
				getSupportActionBar().hide();
			} else {
				getSupportActionBar().show();
			}
		}
	}

	/**
	 * The fragment of drawer row 0 Search, 1 Playlist, 2 Favorite or 3 History: the screens that
	 * play in every mode (MainActivity shows its own).
	 */
	protected Fragment createScreen(int position) {
		// Row 0 must be a search screen, because search casts screen to SearchFragment or
		// StreamSearchFragment after openScreen(0). Any row past 2 gives history.
		switch (position) {
		case 0:
			return new StreamSearchFragment();
		case 1:
			return new LocalPlaylistsFragment();
		case 2:
			return new StreamBookmarkFragment();
		default:
			return new StreamHistoryFragment();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks are routed by which list sent them. The screen list is the fallback, so its
		// position is a screen row. The drawer closes after every route.
		if (parent == categoryList) {
			openPopular(position);
		} else if (parent == accountList) {
			openAccountRow(position);
		} else if (parent == aboutList) {
			openAboutRow(position);
		} else {
			openScreen(position);
		}
		drawer.closeDrawer(GravityCompat.START);
	}

	/** Shows the popular videos of the category at that row. */
	public void openPopular(int position) {
		ViralVideoFragment popular = new ViralVideoFragment();
		// The category key comes from getItem and the title from categoryNames, both at the same
		// index, so the two must stay aligned.
		popular.setCategory((String) categories.getItem(position));
		show(popular, categories.categoryNames[position], new Integer[] {R.id.actionSort});
	}

	/** Signs in when signed out; else opens the account's list at that row, or logs out. */
	public void openAccountRow(int position) {
		// Read before the sign-in test, because the signed-in branches use it as the title. For
		// rows 0 to 3 it is also the category name passed to loadCategory.
		CharSequence title = (CharSequence) accountMenu.getItem(position);
		// While signed out, every row opens the sign-in, whatever it shows.
		if (!new AccountManager(this).isSignedIn()) {
			startActivity(new Intent(this, PopupOAuthActivity.class));
		} else if (position < 4) {
			YoutubeVideosFragment videos = new YoutubeVideosFragment();
			show(videos, title, new Integer[] {R.id.actionSort});
			// commit is not run at once, so running it now adds the fragment before loadCategory
			// is called on it. Rows 4 and 5 below do the same.
			getSupportFragmentManager().executePendingTransactions();
			videos.loadCategory(title.toString(), 0);
		} else if (position == 4) {
			PlaylistsFragment playlists = new PlaylistsFragment();
			show(playlists, title, new Integer[] {R.id.actionNew});
			getSupportFragmentManager().executePendingTransactions();
			playlists.reloadPlaylists();
		} else if (position == 5) {
			SubscriptionsFragment subscriptions = new SubscriptionsFragment();
			show(subscriptions, title, new Integer[] {});
			getSupportFragmentManager().executePendingTransactions();
			subscriptions.loadVideos();
		} else {
			// Any row from 6 up logs out, redraws the rows and returns to the Search screen.
			new AccountManager(this).logout();
			accountMenu.notifyDataSetChanged();
			openScreen(0);
		}
	}

	/** Rate App, More App, Share App, Feedback, About. */
	private void openAboutRow(int position) {
		String store = "https://play.google.com/store/apps/details?id=";
		// Row 0 is this package's store page, 1 the developer page named by SessionPreferences, 2
		// a share of the store link, 3 a feedback mail offered in a chooser, and any other row the
		// about dialog.
		if (position == 0) {
			AppUtils.openUrl(this, store + getPackageName());
		} else if (position == 1) {
			AppUtils.openUrl(this, "https://play.google.com/store/apps/developer?id="
					+ SessionPreferences.getPackageNameLikeApp(this));
		} else if (position == 2) {
			AppUtils.shareLink(this, store + getPackageName());
		} else if (position == 3) {
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + getString(R.string.app_name));
			startActivity(Intent.createChooser(sendIntent, "Send email..."));
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setIcon(R.drawable.ic_launcher)
					.setMessage(getString(R.string.about)).setPositiveButton("OK", null).show();
		}
	}

	private void loadYoutubePlaylists() {
		// The fetch runs off the main thread. The result and the resend are applied on the UI
		// thread, so youtubePlaylists and pendingAction are only touched there.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<YoutubePlaylist> playlists = youtubeAccount.getPlaylists();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						youtubePlaylists = playlists;
						if (pendingAction != null) {
							// A request held while signed out is sent once more. Clearing the
							// field stops a later load from repeating it.
							sendBroadcast(pendingAction);
							pendingAction = null;
						}
					}
				});
			}
		}).start();
	}

	private void show(Fragment fragment, CharSequence title, Integer[] menu) {
		// Pops every detail pushed on the current screen, so each new screen starts with an empty
		// back stack.
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		screen = fragment;
		// commit runs later. Callers that must call the new fragment right away run
		// executePendingTransactions first.
		getSupportFragmentManager().beginTransaction().replace(R.id.root, screen).commit();
		setTitle(title);
		setMenuItems(menu);
	}

	public void openScreen(int position) {
		// Row 0 gets actionSearch, row 1 actionNew and any other row actionSort. For example, row
		// 3 (History) shows only the sort item.
		show(createScreen(position), (CharSequence) screens.getItem(position), position == 0
				? new Integer[] {R.id.actionSearch}
				: new Integer[] {position == 1 ? R.id.actionNew : R.id.actionSort});
	}

	/** Searches in the search screen, opening it first when another screen is shown. */
	public void search(String query) {
		// Either search screen kind counts. Any other screen is replaced by row 0, and its commit
		// is run now so the fragment is added before search is called on it.
		if (!(screen instanceof SearchFragment || screen instanceof StreamSearchFragment)) {
			openScreen(0);
			getSupportFragmentManager().executePendingTransactions();
		}
		if (screen instanceof SearchFragment) {
			((SearchFragment) screen).search(query);
		} else {
			((StreamSearchFragment) screen).search(query);
		}
	}

	private void showBadge() {
		// R.string.badge is filled with the new favorite count, then the new playlist count, in
		// that order.
		badge.setText(getString(R.string.badge, SessionPreferences.getCountNewFavorite(this),
				SessionPreferences.getCountNewPlaylist(this)));
	}

	@Override
	public void setTitle(CharSequence title) {
		// Every setTitle call, show's included, passes here, which keeps currentTitle matching the
		// action bar.
		currentTitle = title;
		super.setTitle(title);
	}

	/** Shows only these menu items. */
	public void setMenuItems(Integer[] ids) {
		// The stored ids only take effect when the menu is prepared again, which refreshMenu asks
		// for.
		menuItems = Arrays.asList(ids);
		refreshMenu();
	}

	public void refreshMenu() {
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The whole menu is inflated each time, and onPrepareOptionsMenu then hides the items that
		// do not belong.
		getMenuInflater().inflate(R.menu.main, menu);
		// R.menu.main must give actionSearch a SearchView action view, or this cast and the calls
		// below fail.
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.actionSearch));
		searchView.setSuggestionsAdapter(new SuggestionAdapter(this));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				search(query);
				// Returning true stops the SearchView from handling the submit itself.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				// The suggestion's text comes from the cursor's "name" column at the clicked row.
				// setQuery with false fills the box without submitting, and search is then called
				// directly.
				Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
				cursor.moveToPosition(position);
				String query = cursor.getString(cursor.getColumnIndex("name"));
				searchView.setQuery(query, false);
				search(query);
				return true;
			}
		});
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The player view wins. While the panel is visible only PLAYER_ITEMS show; otherwise only
		// the current screen's ids show.
		boolean playing = playerPanel != null && playerPanel.getVisibility() == View.VISIBLE;
		for (int i = 0; i < menu.size(); i++) {
			int id = menu.getItem(i).getItemId();
			menu.getItem(i).setVisible(playing ? PLAYER_ITEMS.contains(id) : menuItems.contains(id));
		}
		if (playing) {
			// Looked up by id, so R.menu.main must hold both items. Their checked state comes from
			// the subclass.
			menu.findItem(R.id.actionRepeat).setChecked(isPlayerOn(R.id.actionRepeat));
			menu.findItem(R.id.actionShuffle).setChecked(isPlayerOn(R.id.actionShuffle));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			drawer.openDrawer(GravityCompat.START);
		} else if (item.getItemId() == R.id.actionSort) {
			listViewMode = !listViewMode;
			sendBroadcast(new Intent("com.popup.playermusic.action.CHANGE_VIEW"));
		} else if (item.getItemId() == R.id.actionNew && screen instanceof LocalPlaylistsFragment) {
			((LocalPlaylistsFragment) screen).showCreateDialog();
		} else if (item.getItemId() == R.id.actionNew && screen instanceof PlaylistsFragment) {
			// actionNew creates an account playlist on this screen. On a screen of neither kind,
			// actionNew reaches the final else and goes to super.
			PlaylistEditor.createPlaylist(this, youtubeAccount);
		} else if (PLAYER_ITEMS.contains(item.getItemId())) {
			onPlayerItem(item.getItemId());
			// Redraws the menu so the repeat and shuffle checks show the toggled state.
			refreshMenu();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// A visible panel takes every back press. It closes only when the subclass agrees, and the
		// screen never sees that press.
		if (playerPanel != null && playerPanel.getVisibility() == View.VISIBLE) {
			if (onPlayerBack()) {
				playerPanel.setVisibility(View.GONE);
				refreshMenu();
			}
			return;
		}
		if (screen instanceof LocalPlaylistsFragment && !((LocalPlaylistsFragment) screen).handleBack()
				|| screen instanceof SearchFragment && !((SearchFragment) screen).canExit()
				|| screen instanceof StreamSearchFragment && !((StreamSearchFragment) screen).handleBack()
				|| screen instanceof PlaylistsFragment && !((PlaylistsFragment) screen).handleBackPress()
				|| screen instanceof SubscriptionsFragment && !((SubscriptionsFragment) screen).handleBackPressed()) {
			// && binds tighter than ||, so back stops here when the screen is one of these types
			// and its handler returns false. A true answer, or any other screen, goes on to the
			// default back.
			return;
		}
		super.onBackPressed();
	}
}
