package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter whose rows are getLayoutId(), each with a holder from createViewHolder that
 * looks its views up once and binds the row's data on every call.
 */
public abstract class BaseVideoAdapter extends BaseAdapter {

	public interface ItemHolder {
		void bindViews(View view);

		void bindData(int position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(getLayoutId(), parent, false);
			holder = createViewHolder();
			holder.bindViews(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		holder.bindData(position);
		return convertView;
	}

	protected abstract Context getContext();

	protected abstract int getLayoutId();

	protected abstract ItemHolder createViewHolder();
}
