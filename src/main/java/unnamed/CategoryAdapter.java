/*
 * Supplies BaseVideoAdapter with a fixed list of categories shown in drawer_list_item rows, where
 * each position picks one entry from several parallel arrays. Rows show a name and an icon, while
 * getItem hands back the category id string for that position.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevex.popup.tube2.R;

public class CategoryAdapter extends BaseVideoAdapter {
    public String[] categoryNames = {"All", "Autos & Vehicles", "Comedy", "Entertainment", "Film & Animation", "Music", "Gaming", "Howto & Style", "News & Politics", "People & Blogs", "Pets & Animals", "Science & Technology", "Sports", "Travel & Events", "Education"};
    public String[] shortNames = {"All", "Autos", "Comedy", "Entertainment", "Film", "Music", "Games", "Howto", "News", "People", "Animals", "Tech", "Sports", "Travel", "Education"};
    /**
     * The row count comes from this array, so categoryNames and categoryIcons must keep the same
     * length and order. For example, position 5 shows Music with mainmenu_music_normal, and
     * getItem(5) returns "10".
     */
    public String[] categoryIds = {"", "2", "23", "24", "1", "10", "20", "26", "25", "22", "15", "28", "17", "19", "27"};
    public Integer[] categoryIcons = {R.drawable.mainmenu_hot_normal,
            R.drawable.mainmenu_car_normal,
            R.drawable.mainmenu_comedy_normal,
            R.drawable.mainmenu_entertainment_normal,
            R.drawable.mainmenu_film_normal,
            R.drawable.mainmenu_music_normal,
            R.drawable.mainmenu_game_normal,
            R.drawable.mainmenu_hot_normal,
            R.drawable.mainmenu_news_normal,
            R.drawable.mainmenu_people_normal,
            R.drawable.mainmenu_pet_normal,
            R.drawable.mainmenu_science_normal,
            R.drawable.mainmenu_sport_normal,
            R.drawable.mainmenu_travel_normal,
            R.drawable.mainmenu_education_normal
    };

    @Override
    public int getCount() { return categoryIds.length; }

    /**
     * Callers get the id string, not the title; the title for the same position is
     * categoryNames[position].
     */
    @Override
    public Object getItem(int position) { return categoryIds[position]; }

    @Override
    public long getItemId(int position) { return position; }

    public CategoryAdapter(Context context) {
        this.context = context;
    }

    @Override
    protected Context getContext() { return context; }

    @Override
    protected int getLayoutId() { return R.layout.drawer_list_item; }

    @Override
    protected ItemHolder createViewHolder() {
        return new CategoryViewHolder();
    }

    class CategoryViewHolder implements ItemHolder{
        TextView titleView;
        ImageView iconView;

        @Override
        public void bindViews(View view) {
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            iconView = (ImageView) view.findViewById(R.id.imageThumb);
        }

        @Override
        public void bindData(int position) {
            titleView.setText(categoryNames[position]);
            iconView.setImageResource(categoryIcons[position]);
        }
    }


    private Context context;
}
