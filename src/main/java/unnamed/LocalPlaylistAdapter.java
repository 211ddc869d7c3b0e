/*
 * Shows stored playlists as rows of name and video count. setPlaylists swaps the backing list and
 * redraws. getCount treats a null list as empty, while getItem and the holder's bindData read that
 * same list by position through getPlaylists.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.callevex.popup.tube2.R;

import java.util.List;

public class LocalPlaylistAdapter extends BaseListAdapter {

	private List<Playlist> playlists = null;
	private Context context;

	public LocalPlaylistAdapter(Context context) {
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return getPlaylists() == null ? 0 : getPlaylists().size();
	}

	@Override
	public Object getItem(int position) {
		return getPlaylists().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	protected Context getContext() {
		return context;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.playlist_local_item;
	}
	
	@Override
	protected ListItemHolder createHolder() {
		return new LocalPlaylistHolder();
	}
	
	/**
	 * bindViews caches the two text views of the row, and bindData only sets their text. bindData
	 * therefore needs bindViews to have run on the same holder first.
	 */
	class LocalPlaylistHolder implements ListItemHolder {
    	TextView title;
    	TextView count;
    	
		@Override
		public void bindViews(View root) {
			title = (TextView) root.findViewById(R.id.tvTitle);
			count = (TextView) root.findViewById(R.id.playlist_count);
		}
		
		@Override
		public void bindData(int position) {
			Playlist p = getPlaylists().get(position);
			title.setText(p.getName());
			// Appending an empty string turns the count into text, so a count of 12 shows as "12".
			count.setText(p.getVideoCount() + "");
		}
	}

	public List<Playlist> getPlaylists() {
		return playlists;
	}

	public void setPlaylists(List<Playlist> playlists) {
		this.playlists = playlists;
		this.notifyDataSetChanged();
	}

}
