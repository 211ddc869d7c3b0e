/*
 * Shows PlaylistInfo entries as rows with a video count, title, author, view count, publish date
 * and a thumbnail loaded through ImageLoader. The list is kept as given by setItems and grown in
 * place by appendItems, and each call is followed by notifyDataSetChanged so the ListView redraws.
 * getView reuses recycled rows through a holder stored in the view tag.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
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

public class PlaylistSearchAdapter extends BaseAdapter {

    public PlaylistSearchAdapter(Context context) {
        this.context = context;
        imageLoader = new ImageLoader(context, -1);
    }

    @Override
    public int getCount() {
        // Reports zero rows until setItems supplies a non-null list.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchItemViewHolder holder;
        // Views are looked up once per inflated row and cached in the tag; a recycled convertView
        // reuses that holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.playlist_search_item, null);
            holder = new SearchItemViewHolder();
            holder.countView = (TextView) convertView.findViewById(R.id.tvCount);
            holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.authorView = (TextView) convertView.findViewById(R.id.tvAuthor);
            holder.publishedView = (TextView) convertView.findViewById(R.id.tvPublished);
            holder.viewCountView = (TextView) convertView.findViewById(R.id.tvViewCount);
            holder.thumbView = (ImageView) convertView.findViewById(R.id.imageThumb);
            convertView.setTag(holder);
        } else {
            holder = (SearchItemViewHolder) convertView.getTag();
        }

        PlaylistInfo item = items.get(position);
        holder.countView.setText(item.getVideoCount()+" videos");
        holder.titleView.setText(item.getName());
        // When the author is null or empty, the playlist name is shown in the author field too.
        if (TextUtils.isEmpty(item.getAuthor())) {
            holder.authorView.setText(item.getName());
        } else {
            holder.authorView.setText(item.getAuthor());
        }
        holder.viewCountView.setText("Views: "+item.getViews());

        try {
            // getPublished must begin with a year-month-day value. A string that fails to parse is
            // logged, and the date view is not set for this row.
            Date date = isoDateFormat.parse(item.getPublished());
            String displayDate = displayDateFormat.format(date);
            holder.publishedView.setText(displayDate);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        imageLoader.displayImage(item.getThumbnail(), holder.thumbView, true);

        return convertView;
    }

    public void setItems(List<PlaylistInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Adds to the list passed to setItems, so that call must have supplied a non-null, modifiable
     * list, and the caller's list grows as well. A null argument is ignored.
     */
    public void appendItems(List<PlaylistInfo> items) {
        if (items != null) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    private Context context;
    private List<PlaylistInfo> items = null;
    private ImageLoader imageLoader;


    SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyy");

    class SearchItemViewHolder {
        TextView countView, titleView, authorView, publishedView, viewCountView;
        ImageView thumbView;
    }
}
