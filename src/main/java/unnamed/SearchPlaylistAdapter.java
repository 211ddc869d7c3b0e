/*
 * Renders playlist search results and does its own row recycling instead of using the shared base
 * adapter. getView inflates a row only when no recycled view is offered, caches the row's widgets
 * in a PlaylistItemHolder and stores it as the view tag. On reuse it takes the holder back from
 * the tag. Either way it then fills count, title, author, publish date and thumbnail from the
 * playlist at that position. setPlaylists replaces the data and appendPlaylists adds to it, and
 * each triggers a redraw.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevex.popup.tube2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SearchPlaylistAdapter extends BaseAdapter {

	private List<YoutubePlaylist> playlists = null;
	private Context context;
	private ImageLoader imageLoader;

	/**
	 * Publish dates arrive as year-month-day text and are shown day first, separated by slashes.
	 * Every row shares these two formatters.
	 */
	SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd/MM/yyy");
	public SearchPlaylistAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, -1);
	}
	
	@Override
	public int getCount() {
		return playlists == null ? 0 : playlists.size();
	}

	@Override
	public Object getItem(int position) {
		return playlists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaylistItemHolder holder = null;
		
		// A recycled view already carries its holder in the tag, so the lookups by id run only
		// once for each inflated row.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.playlist_search_item, null);
			holder = new PlaylistItemHolder();
			holder.count = (TextView) convertView.findViewById(R.id.tvCount);
			holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.author = (TextView) convertView.findViewById(R.id.tvAuthor);
			holder.published = (TextView) convertView.findViewById(R.id.tvPublished);
			holder.thumb = (ImageView) convertView.findViewById(R.id.imageThumb);
			convertView.setTag(holder);
		} else {
			holder = (PlaylistItemHolder) convertView.getTag();
		}
		
		YoutubePlaylist p = playlists.get(position);
		// A playlist with 5 videos reads "5 videos".
		holder.count.setText(p.getVideoCount() + " videos");
		holder.title.setText(p.getTitle());
		holder.author.setText(p.getAuthor());

		Date date;
		// A date that fails to parse shows blank, not the date a reused row showed before.
		try {
			date = inputDateFormat.parse(p.getPublishedAt());
			String output = outputDateFormat.format(date);
			holder.published.setText(output);
		} catch (ParseException e) {
			e.printStackTrace();
			holder.published.setText("");
		}
		imageLoader.displayImage(p.getThumbnailUrl(), holder.thumb, true);
		return convertView;
	}
	
	public void setPlaylists(List<YoutubePlaylist> playlists) {
		this.playlists = playlists;
		this.notifyDataSetChanged();
	}

	/**
	 * A null argument is ignored. Otherwise the new items are added to the list already held.
	 */
	public void appendPlaylists(List<YoutubePlaylist> playlists) {
		if (playlists != null) {
			this.playlists.addAll(playlists);
			this.notifyDataSetChanged();
		}
	}

	class PlaylistItemHolder {
		TextView count;
		TextView title;
		TextView author;
		TextView published;
		ImageView thumb;
		
		private PlaylistItemHolder() {}
	}
	
}
