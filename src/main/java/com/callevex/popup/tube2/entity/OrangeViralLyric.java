/*
 * Holds one lyric search result that Gson fills from JSON through the SerializedName keys and that
 * can be passed between components as a Parcelable. writeToParcel and the private Parcel
 * constructor move the six strings in the same order, and CREATOR rebuilds instances through that
 * constructor.
 */
package com.callevex.popup.tube2.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class OrangeViralLyric implements Parcelable{
	@SerializedName("song")
	private String song;
	
	@SerializedName("artist")
	private String artist;
	
	@SerializedName("album")
	private String album;
	
	@SerializedName("snippet")
	private String snippet;
	
	@SerializedName("thumb")
	private String thumb;
	
	@SerializedName("url")
	private String url;
	
	public OrangeViralLyric(){
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(song);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(snippet);
		dest.writeString(thumb);
		dest.writeString(url);
	}
	
	/**
	 * Reads must follow the write order above; if a read throws, the error is logged and the
	 * fields not yet read stay null.
	 */
	private OrangeViralLyric(Parcel in) {
		try {
			this.song = in.readString();
			this.artist = in.readString();
			this.album = in.readString();
			this.snippet = in.readString();
			this.thumb = in.readString();
			this.url = in.readString();
		} catch (Exception e) {
			Log.e("Video()", "DAI.NT------------>" + e.getMessage());
		}
	}
	
	/**
	 * Raw Creator: the typed helpers createArray and createLyric do the work behind the
	 * Object-returning overrides.
	 */
	public static final Parcelable.Creator<OrangeViralLyric> CREATOR = new Creator() {

		@Override
		public Object[] newArray(int size) {
           return createArray(size);
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return createLyric(source);
		}

		public OrangeViralLyric[] createArray(int size) {
	        return new OrangeViralLyric[size];
	    }
		public OrangeViralLyric createLyric(Parcel source) {
			return new OrangeViralLyric(source);
		}
	};

}
