package unnamed;

/**
 * A quality level paired with the URL that plays at that level. Neither field changes after
 * construction.
 */
public class VideoStream {

    private Levels.Level quality;
    private String streamingUrl;

    public VideoStream(Levels.Level quality, String streamingUrl) {
        this.quality = quality;
        this.streamingUrl = streamingUrl;
    }

    public Levels.Level getQuality() {
        return quality;
    }

    public String getStreamingUrl() {
        return streamingUrl;
    }

    @Override
    public String toString() {
        return "YoutubeVideo [videoQuality=" + quality + ", streamingUrl="
                + streamingUrl + "]";
    }
}
