package unnamed;

import android.content.Context;

import com.callevex.popup.tube2.entity.PopupVideoYoutube;

/**
 * The account's actions on the video playing: subscribe to the channel that uploaded it or
 * unsubscribe, like or dislike it (a second press takes the rating back), comment on it. The video
 * keeps the state shown: thumbnailHigh the subscription id, ratingCount the rating, viewCount and
 * likeCount the likes and dislikes.
 */
public class SubscriptionManager {

	private CommentPoster poster;

	public SubscriptionManager(Context context) {
		poster = new CommentPoster(context);
	}

	public boolean isSubscribed(PopupVideoYoutube video) {
		return poster.findSubscription(poster.getChannelId(video.getVideoId())).length() > 0;
	}

	/** Reads the account's subscription to the video's channel and its rating of the video. */
	public void loadSubscription(PopupVideoYoutube video) {
		video.setThumbnailHigh(poster.findSubscription(poster.getChannelId(video.getVideoId())));
		String rating = poster.getRating(video.getVideoId());
		video.setRatingCount(rating == null ? "none" : rating);
	}

	public boolean subscribe(PopupVideoYoutube video) {
		String subscriptionId = poster.subscribe(poster.getChannelId(video.getVideoId()));
		if (subscriptionId == null) {
			return false;
		}
		video.setThumbnailHigh(subscriptionId);
		return true;
	}

	public boolean unsubscribe(String subscriptionId) {
		return poster.unsubscribe(subscriptionId);
	}

	public boolean like(PopupVideoYoutube video) {
		return rate(video, "like".equals(video.getRatingCount()) ? "none" : "like");
	}

	public boolean dislike(PopupVideoYoutube video) {
		return rate(video, "dislike".equals(video.getRatingCount()) ? "none" : "dislike");
	}

	private boolean rate(PopupVideoYoutube video, String rating) {
		if (!poster.rate(video.getVideoId(), rating)) {
			return false;
		}
		String old = video.getRatingCount();
		if ("like".equals(old)) {
			video.setViewCount(video.getViewCount() - 1);
		} else if ("dislike".equals(old)) {
			video.setLikeCount(video.getLikeCount() - 1);
		}
		if ("like".equals(rating)) {
			video.setViewCount(video.getViewCount() + 1);
		} else if ("dislike".equals(rating)) {
			video.setLikeCount(video.getLikeCount() + 1);
		}
		video.setRatingCount(rating);
		return true;
	}

	public boolean addComment(String videoId, String text) {
		return poster.addComment(videoId, text);
	}
}
