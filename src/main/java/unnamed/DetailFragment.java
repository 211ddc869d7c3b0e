package unnamed;

import android.view.View;
import android.widget.TextView;

import com.callevex.popup.tube2.R;
import com.callevex.popup.tube2.entity.PopupVideoYoutube;

/**
 * The player's Detail tab: the current video's title, channel, views and description. The fields
 * are read the way the floating player's info panel reads them (views in publishedTime, channel
 * name in language, description text in channelTitle).
 */
public class DetailFragment extends BaseFragment {
    private TextView titleView;
    private TextView publisherView;
    private TextView viewCountView;
    private TextView descriptionView;
    private PopupVideoYoutube video;
    private boolean ready;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_detail;
    }

    @Override
    protected void initViews(View view) {
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        publisherView = (TextView) view.findViewById(R.id.tvPublisher);
        viewCountView = (TextView) view.findViewById(R.id.tvViewCount);
        descriptionView = (TextView) view.findViewById(R.id.tvDescription);
        ready = true;
        setVideo(video);
    }

    public void setVideo(PopupVideoYoutube video) {
        // Kept until the views exist, then shown by initViews.
        this.video = video;
        if (ready && video != null) {
            titleView.setText(video.getTitle());
            publisherView.setText(video.getLanguage());
            viewCountView.setText("Views : " + AppUtils.formatCount(video.getPublishedTime()));
            descriptionView.setText(video.getChannelTitle());
        }
    }
}
