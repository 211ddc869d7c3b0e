/*
 * Feeds a fixed five-row about menu to BaseVideoAdapter. It supplies the context, the
 * about_list_item layout and a holder, and each row takes its title and icon from the two parallel
 * arrays at the same position.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevex.popup.tube2.R;

public class AboutMenuAdapter extends BaseVideoAdapter {
    /**
     * Row order is set by this array, and menuIcons must list its icons in the same order and
     * length, because getCount reads only this array while bindData indexes both.
     */
    public String[] menuTitles = {"Rate App", "More App", "Share App", "Feedback", "About"};
    public Integer[] menuIcons = {R.drawable.mainmenu_rate, R.drawable.mainmenu_more, R.drawable.mainmenu_share, R.drawable.mainmenu_email, R.drawable.mainmenu_about};

    @Override
    public int getCount() { return menuTitles.length; }

    @Override
    public Object getItem(int position) { return menuTitles[position]; }

    @Override
    public long getItemId(int position) { return position; }

    public AboutMenuAdapter(Context context) {
        this.context = context;
    }

    @Override
    protected Context getContext() { return context; }

    @Override
    protected int getLayoutId() { return R.layout.about_list_item; }

    @Override
    protected ItemHolder createViewHolder() {
        return new AboutViewHolder();
    }

    class AboutViewHolder implements ItemHolder {
        TextView titleView;
        ImageView iconView;
        @Override
        public void bindViews(View view) {
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            iconView = (ImageView) view.findViewById(R.id.imageThumb);
        }
        @Override
        public void bindData(int position) {
            titleView.setText(menuTitles[position]);
            iconView.setImageResource(menuIcons[position]);
        }
    }

    private Context context;
}
