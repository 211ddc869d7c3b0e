package com.callevex.popup.tube2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.callevex.popup.tube2.entity.PopupVideoYoutube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.DrawerMenuAdapter2;
import unnamed.PlaylistFragment2;
import unnamed.SessionPreferences;

/**
 * What the three hosts share: the drawer of screens (Search, Playlist, Favorite, History) shown in
 * R.id.root, the list state the rows read (videoList), the view mode the lists read (listViewMode,
 * true for large rows; actionSort switches it and sends CHANGE_VIEW), the badge counts that
 * UPDATE_TEXT_COUNT redraws, the title and the menu items the screens ask for.
 */
public abstract class HostActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	public List<PopupVideoYoutube> videoList = new ArrayList<PopupVideoYoutube>();
	public boolean listViewMode = true;
	public CharSequence currentTitle;
	/** The drawer screen shown in R.id.root, under any details pushed on it. */
	protected Fragment screen;
	private List<Integer> menuItems = new ArrayList<Integer>();
	private DrawerLayout drawer;
	private DrawerMenuAdapter2 screens;
	private TextView badge;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showBadge();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		drawer = (DrawerLayout) findViewById(R.id.drawerLayout);
		badge = (TextView) findViewById(R.id.tvBadge);
		screens = new DrawerMenuAdapter2(this);
		ListView menu = (ListView) findViewById(R.id.drawerMenu);
		menu.setAdapter(screens);
		menu.setOnItemClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		registerReceiver(receiver, new IntentFilter("com.popup.playermusic.action.UPDATE_TEXT_COUNT"));
		showBadge();
		openScreen(0);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	protected abstract int getLayoutId();

	/** The fragment of drawer row 0 Search, 1 Playlist, 2 Favorite or 3 History. */
	protected abstract Fragment createScreen(int position);

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openScreen(position);
		drawer.closeDrawer(GravityCompat.START);
	}

	public void openScreen(int position) {
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		screen = createScreen(position);
		getSupportFragmentManager().beginTransaction().replace(R.id.root, screen).commit();
		setTitle((CharSequence) screens.getItem(position));
		setMenuItems(position == 0 ? new Integer[] {R.id.actionSearch, R.id.actionSort}
				: new Integer[] {position == 1 ? R.id.actionNew : R.id.actionSort});
	}

	private void showBadge() {
		badge.setText(getString(R.string.badge, SessionPreferences.getCountNewFavorite(this),
				SessionPreferences.getCountNewPlaylist(this)));
	}

	@Override
	public void setTitle(CharSequence title) {
		currentTitle = title;
		super.setTitle(title);
	}

	/** Shows only these menu items. */
	public void setMenuItems(Integer[] ids) {
		menuItems = Arrays.asList(ids);
		refreshMenu();
	}

	public void refreshMenu() {
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(menuItems.contains(menu.getItem(i).getItemId()));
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
		} else if (item.getItemId() == R.id.actionNew && screen instanceof PlaylistFragment2) {
			((PlaylistFragment2) screen).showCreateDialog();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (screen instanceof PlaylistFragment2 && !((PlaylistFragment2) screen).handleBack()) {
			return;
		}
		super.onBackPressed();
	}
}
