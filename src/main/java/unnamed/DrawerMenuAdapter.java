/*
 * Fills the drawer list with rows that depend on sign-in state. While AccountManager reports the
 * account as signed in, it shows the seven account entries; otherwise it shows a single login row.
 * getCount, getItem and the holder's bindData each call isSignedIn themselves, so all three follow
 * the current state rather than a cached one.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevex.popup.tube2.R;

public class DrawerMenuAdapter extends BaseVideoAdapter {
    public String[] loginTitles = {"Login Youtube"};
    /**
     * The first four titles equal the category strings YoutubeVideosFragment.loadCategory
     * compares by exact match.
     */
    public String[] menuTitles = {"What To Watch", "Uploaded", "Liked Videos", "Favorites", "My Playlists", "Subscriptions", "Logout"};
    /**
     * loginIcons and menuIcons must match loginTitles and menuTitles in length and order, since
     * each row takes its title and icon from the same index.
     */
    public Integer[] loginIcons = {R.drawable.b_ic_signin};
    public Integer[] menuIcons = {R.drawable.b_ic_what_to_watch, R.drawable.b_ic_uploads, R.drawable.b_ic_likes, R.drawable.b_ic_favorites, R.drawable.b_ic_playlists, R.drawable.b_ic_subscriptions, R.drawable.b_ic_signout};
    private AccountManager accountManager;

    public DrawerMenuAdapter(Context context) {
        this.context = context;
        accountManager = new AccountManager(context);
    }

    @Override
    public int getCount() {
        if (accountManager != null && accountManager.isSignedIn()) {
            return menuTitles.length;
        } else {
            // Matches the single entry in loginTitles, so position is 0 for the login row.
            return 1;
        }
    }

    @Override
    public Object getItem(int position) {
        if (accountManager != null && accountManager.isSignedIn()) {
            return menuTitles[position];
        } else {
            return loginTitles[position];
        }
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
    protected ItemHolder createViewHolder() {
        return new DrawerViewHolder();
    }

    private Context context;

    class DrawerViewHolder implements ItemHolder {
        TextView titleView;
        ImageView iconView;

        @Override
        public void bindViews(View view) {
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            iconView = (ImageView) view.findViewById(R.id.imageThumb);
        }

        @Override
        public void bindData(int position) {
            // Picks the same array pair that getCount used, which keeps the index in range: 0 to 6
            // when signed in, 0 otherwise.
            if (accountManager.isSignedIn()) {
                titleView.setText(menuTitles[position]);
                iconView.setImageResource(menuIcons[position]);
            } else {
                titleView.setText(loginTitles[position]);
                iconView.setImageResource(loginIcons[position]);
            }
        }
    }
}
