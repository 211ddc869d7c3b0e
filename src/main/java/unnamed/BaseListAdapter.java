package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter whose rows are getLayoutId(), each with a ListItemHolder from createHolder that
 * looks its views up once and binds the row's data on every call.
 */
public abstract class BaseListAdapter extends BaseAdapter {

	public interface ListItemHolder {
		void bindViews(View view);

		void bindData(int position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(getLayoutId(), parent, false);
			holder = createHolder();
			holder.bindViews(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ListItemHolder) convertView.getTag();
		}
		holder.bindData(position);
		return convertView;
	}

	protected abstract Context getContext();

	protected abstract int getLayoutId();

	protected abstract ListItemHolder createHolder();
}
