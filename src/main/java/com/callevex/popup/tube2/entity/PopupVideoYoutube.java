/*
 * Describes one YouTube video, with listing metadata such as title, channel and counts, and stream
 * details such as URL, MIME type, size, bitrate and itag. writeToParcel and the private Parcel
 * constructor handle the same twenty fields in the same order, and copyFrom copies that same set
 * from another instance. author, category, language, country, lengthMs, thumbnailHigh, ratingCount
 * and indexPlaylist change only through their setters and are carried by neither path, so after
 * unparcelling they hold their initial "" or 0.
 */
package com.callevex.popup.tube2.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class PopupVideoYoutube implements Parcelable{

	private String videoId;
	private String title;
	private int duration = 0;
	private long publishedTime = 0;
	private String channelId;
	private String channelTitle;
	private String thumbnailUrl;
	private int viewCount = 0;
	private int likeCount = 0;
	private String description;
	private String tags = "";
	
	/**
	 * streamUrl and mimeType are public as well as having accessors, so code may read or write
	 * them directly.
	 */
	public String streamUrl;
	public String mimeType;
	private int quality;
	private int width;
	private int height;
	private int bitrate;
	private int itag;
	private String signature;
	private String author = "";
	private String category = "";
	private String language = "";
	private String country = "";
	private long lengthMs = 0;
	private String thumbnailHigh = "";
	private String thumbnailDefault = "";
	private String ratingCount = "";
	/**
	 * Has a setter but no getter, and neither copyFrom nor the parcel carries it.
	 */
	private int indexPlaylist;
	
	
	@Override
    public int describeContents() {
            return 0;
    }

    public PopupVideoYoutube() {
    }

	/**
	 * Reads mirror writeToParcel field for field, including tags before thumbnailDefault, so a
	 * change in either method must be made in both. If a read throws, the error is logged and
	 * later fields keep their initial values: "" for tags and thumbnailDefault, 0 for duration,
	 * publishedTime, viewCount and likeCount, and null or 0 for the rest.
	 */
	private PopupVideoYoutube(Parcel in) {
		try {
			this.videoId = in.readString();
			this.title = in.readString();
			this.duration = in.readInt();
			this.publishedTime = in.readLong();
			this.channelId = in.readString();
			this.channelTitle = in.readString();
			this.thumbnailUrl = in.readString();
			this.viewCount = in.readInt();
			this.likeCount = in.readInt();
			this.description = in.readString();
			this.streamUrl = in.readString();
			this.mimeType = in.readString();
			this.quality = in.readInt();
			this.width = in.readInt();
			this.height = in.readInt();
			this.bitrate = in.readInt();
			this.itag = in.readInt();
			this.signature = in.readString();
			this.tags = in.readString();
			this.thumbnailDefault = in.readString();
		} catch (Exception e) {
			Log.e("Video()", "DAI.NT------------>" + e.getMessage());
		}
	}
	
    /**
     * Overwrites the twenty parcelled fields with the values from source's getters, so source must
     * not be null; the eight unparcelled fields keep this object's own values.
     */
    public void copyFrom(PopupVideoYoutube source)
    {
    	this.videoId = source.getVideoId();
    	this.title = source.getTitle();
    	this.duration = source.getDuration();
    	this.publishedTime = source.getPublishedTime();
    	this.channelId = source.getChannelId();
    	this.channelTitle = source.getChannelTitle();
    	this.thumbnailUrl = source.getThumbnailUrl();
    	this.viewCount = source.getViewCount();
    	this.likeCount = source.getLikeCount();
    	this.description = source.getDescription();
    	this.streamUrl = source.getStreamUrl();
    	this.mimeType = source.getMimeType();
    	this.quality = source.getQuality();
    	this.width = source.getWidth();
    	this.height = source.getHeight();
    	this.bitrate = source.getBitrate();
    	this.itag = source.getItag();
    	this.signature = source.getSignature();
    	this.thumbnailDefault = source.getThumbnailDefault();
    	this.tags = source.getTags();
    }

	/**
	 * Raw Creator whose Object-returning overrides delegate to the typed createArray and
	 * createVideo; createFromParcel goes through the private constructor above.
	 */
	public static final Parcelable.Creator<PopupVideoYoutube> CREATOR = new Creator() {

		@Override
		public Object[] newArray(int size) {
           return createArray(size);
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return createVideo(source);
		}

		public PopupVideoYoutube[] createArray(int size) {
	        return new PopupVideoYoutube[size];
	    }
		public PopupVideoYoutube createVideo(Parcel source) {
			return new PopupVideoYoutube(source);
		}
	};

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getPublishedTime() {
		return publishedTime;
	}

	public void setPublishedTime(long publishedTime) {
		this.publishedTime = publishedTime;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}
	
	public int getWidth(){
		return this.width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getChannelTitle() {
		return channelTitle;
	}

	public void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String url) {
		this.thumbnailUrl = url;
	}
	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return this.duration;
	}

	/**
	 * The field order here defines the parcel format read by the private constructor; a failed
	 * write is printed and logged, and the parcel holds only the fields written so far.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			dest.writeString(videoId);
			dest.writeString(title);
			dest.writeInt(duration);
			dest.writeLong(publishedTime);
			dest.writeString(channelId);
			dest.writeString(channelTitle);
			dest.writeString(this.thumbnailUrl);
			dest.writeInt(viewCount);
			dest.writeInt(likeCount);
			dest.writeString(description);
			dest.writeString(streamUrl);
			dest.writeString(mimeType);
			dest.writeInt(quality);
			dest.writeInt(width);
			dest.writeInt(height);
			dest.writeInt(bitrate);
			dest.writeInt(itag);
			dest.writeString(signature);
			dest.writeString(tags);
			dest.writeString(thumbnailDefault);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("writeToParcel()", "DAI.NT------------>" + e.getMessage());
		}
	}
	
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	
	public int getBitrate(){
		return this.bitrate;
	}
	
	public void setItag(int itag) {
		this.itag = itag;
	}
	
	public int getItag(){
		return this.itag;
	}
	
	public void setIndexPlaylist(int indexPlaylist) {
		this.indexPlaylist = indexPlaylist;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
	
	public String getSignature(){
		return this.signature;
	}
	
	public void setLikeCount(int count) {
		this.likeCount = count;
	}
	
	public int getLikeCount(){
		return this.likeCount;
	}
	
	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}
	
	public String getStreamUrl(){
		return this.streamUrl;
	}
	
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	public String getMimeType(){
		return this.mimeType;
	}
	
	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}
	
	public int getViewCount(){
		return this.viewCount;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getAuthor(){
		return this.author;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getCategory(){
		return this.category;
	}
	
	public void setTags(String tags) {
		this.tags = tags;
	}
	
	/**
	 * Starts as "", but setTags(null) or unparcelling a null string can make it null, so callers
	 * may receive null here.
	 */
	public String getTags(){
		return this.tags;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	public String getLanguage(){
		return this.language;
	}
	
	public void setCountry(String country) {
		this.country = country;
	}
	
	public String getCountry(){
		return this.country;
	}
	
	/**
	 * lengthMs is held apart from the int duration; no code here links the two values.
	 */
	public long getLengthMs() {
		return lengthMs;
	}

	public void setLengthMs(long number) {
		this.lengthMs = number;
	}

	public String getThumbnailHigh() {
		return thumbnailHigh;
	}

	public void setThumbnailHigh(String thumbnail) {
		this.thumbnailHigh = thumbnail;
	}

	public String getThumbnailDefault() {
		return thumbnailDefault;
	}

	public void setThumbnailDefault(String thumbnail) {
		this.thumbnailDefault = thumbnail;
	}
	
	/**
	 * ratingCount is a String, unlike the int viewCount and likeCount, and starts as "".
	 */
	public String getRatingCount() {
		return ratingCount;
	}

	public void setRatingCount(String ratingCount) {
		this.ratingCount = ratingCount;
	}
}
