/*
 * Binds a list of account playlists to rows showing video count, title, author, a reformatted
 * publish date and a thumbnail. The list is held by reference: setPlaylists swaps it and
 * addPlaylists appends into it, and both then redraw. Each row's option button opens a dialog
 * whose Edit and Delete choices broadcast the row index within this app's package, leaving the
 * action to whoever receives it.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevex.popup.tube2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PlaylistAdapter extends BaseAdapter {

	private Context c;

	private ArrayList<YoutubePlaylist> playlists;

	private ImageLoader imageLoader;

	/**
	 * DateFormat.parse(String) reads from the start and ignores any trailing text, so a timestamp
	 * with a time part after the date still parses.
	 */
	SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * A three-letter year prints the full year, because SimpleDateFormat shortens the year only
	 * for exactly two letters; the output reads day/month/year.
	 */
	SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyy");

	

	public PlaylistAdapter(Context c) {

		this.c = c;

		imageLoader = new ImageLoader(c, -1);

	}



	@Override

	public int getCount() {

		// A list that was never set counts as empty, so the adapter can be attached before data
		// arrives.
		return getPlaylists() == null ? 0 : getPlaylists().size();

	}



	@Override

	public Object getItem(int position) {

		return getPlaylists().get(position);

	}



	@Override

	public long getItemId(int position) {

		return position;

	}

	

	public ArrayList<YoutubePlaylist> getPlaylists() {

		return playlists;

	}



	public void setPlaylists(ArrayList<YoutubePlaylist> playlists) {

		this.playlists = playlists;

		notifyDataSetChanged();

	}

	

	/**
	 * setPlaylists must have been called first; items go into the list object passed there, so its
	 * owner sees them too.
	 */
	public void addPlaylists(ArrayList<YoutubePlaylist> playlists){

		for (YoutubePlaylist playlist : playlists) {

			this.playlists.add(playlist);



		}

		notifyDataSetChanged();

	}

	public void showOptionsDialog(YoutubePlaylist playlist, final int position) {

		// Cancel, at index 2, matches no case below and only closes the dialog.
		final CharSequence items[] = new CharSequence[] {"Edit", "Delete", "Cancel"

		};

		AlertDialog.Builder builder = new AlertDialog.Builder(c);

		builder.setTitle(playlist.getTitle());

		builder.setCancelable(true);

		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override

			public void onClick(DialogInterface dialog, int which) {

				Intent intent;

				switch(which){

				case 0:

					intent = new Intent("wotube.intent.edit.youtube.playlist");

					// setPackage keeps the broadcast within this app's package.
					intent.setPackage(c.getPackageName());

					// The receiver looks the playlist up by this index in its own list, so the
					// index must match the row order.
					intent.putExtra("this.Position", position);

					c.sendBroadcast(intent);

					break;

				case 1:

					intent = new Intent("wotube.intent.delete.youtube.playlist");

					intent.setPackage(c.getPackageName());

					intent.putExtra("this.Position", position);

					c.sendBroadcast(intent);

					break;

				}

				dialog.dismiss();

				

			}

		});

		builder.show();

	}



	@Override

	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		ViewHolder holder;

		// Rows are inflated once and then recycled; the holder keeps the child lookups for later
		// binds.
		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(c);

			v = inflater.inflate(R.layout.playlist_account_item, null);



			holder = new ViewHolder();

			holder.countText = (TextView) v.findViewById(R.id.tvCount);

			holder.titleText = (TextView) v.findViewById(R.id.tvTitle);

			holder.authorText = (TextView) v.findViewById(R.id.tvAuthor);

			holder.dateText = (TextView) v.findViewById(R.id.tvPublished);

			holder.thumbImage = (ImageView) v.findViewById(R.id.imageThumb);

			holder.optionButton = (ImageView) v.findViewById(R.id.btnOption);

			

			v.setTag(holder);

		} else {

			holder = (ViewHolder) v.getTag();

		}

		

		final YoutubePlaylist playlist = getPlaylists().get(position);

		

		// Only counts above 1 get the plural, so 0 reads "0 video" and 5 reads "5 videos".
		if (playlist.getVideoCount() > 1) {

			holder.countText.setText(playlist.getVideoCount() + " videos");

		} else {

			holder.countText.setText(playlist.getVideoCount() + " video");

		}

		holder.titleText.setText(playlist.getTitle());

		

		holder.authorText.setText(playlist.getAuthor());

		

		// On a ParseException the date view is emptied, so a recycled row shows no earlier date.
		try {

			Date date = isoDateFormat.parse(playlist.getPublishedAt());

			String displayDate = displayDateFormat.format(date);

			holder.dateText.setText(displayDate);

		} catch (ParseException e) {

			holder.dateText.setText("");

			e.printStackTrace();

		}

		

		imageLoader.displayImage(playlist.getThumbnailUrl(), holder.thumbImage, true);

		

		// The listener is replaced on every bind, so a recycled row opens the dialog for its
		// current playlist and position.
		holder.optionButton.setOnClickListener(new View.OnClickListener() {

			@Override

			public void onClick(View v) {

				showOptionsDialog(playlist, position);

			}

		});



		return v;

	}



	

	/**
	 * Cached child views of one row, stored as that row's tag.
	 */
	class ViewHolder {

		TextView countText;

		TextView titleText;

		TextView authorText;

		TextView dateText;

		ImageView thumbImage;

		ImageView optionButton;

	}

	

	

}
