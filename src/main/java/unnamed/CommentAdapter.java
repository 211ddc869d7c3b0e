/*
 * Feeds a list of comments into rows that show author, text and thumbnail. setComments installs
 * the list and appendComments grows it, and both call notifyDataSetChanged so the list redraws.
 * getCount treats a list not yet set as empty. Rows are built through the base adapter hooks and
 * CommentHolder: bindViews finds the row widgets once, and bindData fills them by position from
 * the shared comments list.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevex.popup.tube2.R;

import java.util.ArrayList;

public class CommentAdapter extends BaseListAdapter {
	private ArrayList<Comment> comments;
	private Context context;
	
	public CommentAdapter(Context context) {
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return comments == null ? 0 : comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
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
		return R.layout.comment_item;
	}
	
	@Override
	protected ListItemHolder createHolder() {
		return new CommentHolder();
	}
	
	public void setComments(ArrayList<Comment> comments) {
		this.comments = comments;
		this.notifyDataSetChanged();
	}

	/**
	 * Appending does nothing until setComments has installed a list, because there is no list to
	 * add to. Callers must set a list first.
	 */
	public void appendComments(ArrayList<Comment> comments) {
		if (this.comments != null) {
			this.comments.addAll(comments);
			this.notifyDataSetChanged();
		}
	}
	
	class CommentHolder implements ListItemHolder {
		ImageView thumb;
		TextView name;
		TextView text;
		
		private CommentHolder() {}
		
		@Override
		public void bindViews(View root) {
			name = (TextView) root.findViewById(R.id.tvName);
			text = (TextView) root.findViewById(R.id.tvComment);
			thumb = (ImageView) root.findViewById(R.id.imageThumb);
		}
		
		@Override
		public void bindData(int position) {
			Comment c = comments.get(position);
			name.setText(c.getAuthor());
			text.setText(c.getText());
			// An image loads only when the URL is non-empty. The same drawable shows while it
			// loads and if it fails.
			if (!TextUtils.isEmpty(c.getThumbnailUrl())) {
				ImageLoader2.with(context)
					.load(c.getThumbnailUrl())
					.placeholder(R.drawable.shape_thumb_background)
					.error(R.drawable.shape_thumb_background)
					.into(thumb);
			}
		}
	}
	
}
