/*
 * Supplies a fixed four-entry navigation menu. titles and icons are parallel arrays indexed by row
 * position, so position 2 shows "Favorite" with the favorite icon. getCount follows titles, and
 * getItem returns the title string itself.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevex.popup.tube2.R;

public class ScreenMenuAdapter extends BaseListAdapter {
	
	public String[]  titles = {"Search", "Playlist", "Favorite", "History"};
  	/**
  	 * Must stay in the same order as titles and be at least as long. bindData reads icons at every
  	 * position, and getCount takes those positions from titles.
  	 */
  	public Integer[] icons = {R.drawable.mainmenu_search_normal, R.drawable.mainmenu_playlist_normal,
  		R.drawable.mainmenu_favorite_normal, R.drawable.mainmenu_history_normal};
  	
  	private Context context;
  	
  	public ScreenMenuAdapter(Context context) {
  		this.context = context;
  	}
  	
  	@Override
	public int getCount() {
		return titles.length;
	}
  	
	@Override
	public Object getItem(int position) {
		return titles[position];
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	protected Context getContext() {
		return context;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.drawer_list_item;
	}
	
	@Override
	protected ListItemHolder createHolder() {
		return new DrawerItemHolder();
	}
	
	/**
	 * bindViews caches the title and icon views of the row. bindData then fills both from the two
	 * arrays at the same index, so a row's text and icon always come from one menu entry.
	 */
	class DrawerItemHolder implements ListItemHolder {
		ImageView thumb;
    	TextView title;
    	
    	private DrawerItemHolder() {}
    	
		@Override
		public void bindViews(View root) {
			title = (TextView) root.findViewById(R.id.tvTitle);
			thumb = (ImageView) root.findViewById(R.id.imageThumb);
		}
		
		@Override
		public void bindData(int position) {
			title.setText(titles[position]);
			thumb.setImageResource(icons[position]);
		}
	}
	
}
