/*
 * Reads and writes single app settings in the private "session" preferences file, through static
 * setters and getters keyed by name. Each call opens the file by name. Every setter writes one
 * value with commit, which blocks until the write finishes and returns whether it succeeded.
 * Getters return a default when the key was never written. getYoutubeApiKey picks one entry at
 * random from a comma-separated stored list, and isPurchased hands off to AccountManager.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class SessionPreferences {

    /**
     * Stored as an int with no range check. commit writes to storage before returning, so a call
     * on the main thread waits for the write.
     */
    public static boolean setRepeat(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("isRepeateInt", value);
        return editor.commit();
    }


    /**
     * Returns 0 both when the key was never set and after setRepeat(context, 0), so callers cannot
     * tell the two apart.
     */
    public static int getRepeat(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("isRepeateInt", 0);
    }

    /**
     * Returns commit's result, which is false when the file could not be written.
     */
    public static boolean setClose(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isClose", value);
        return editor.commit();
    }

    /**
     * Defaults to false when the key was never written.
     */
    public static boolean isClose(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isClose", false);
    }

    public static boolean setShowStore(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("isShowStore", value);
        return editor.commit();
    }

    /**
     * Defaults to 0 when never set.
     */
    public static int getShowStore(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("isShowStore", 0);
    }


    public static boolean setHistory(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("history", value);
        return editor.commit();
    }


    /**
     * Defaults to 1 rather than 0 when never set.
     */
    public static int getHistory(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("history", 1);
    }


    public static boolean setFavorite(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("favorite", value);
        return editor.commit();
    }


    /**
     * Defaults to 1 when never set, like getHistory.
     */
    public static int getFavorite(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("favorite", 1);
    }


    /**
     * The default list has two entries, so split gives two values and nextInt(2) returns 0 or 1,
     * picking each about half the time. A value made only of commas splits into no entries, and
     * nextInt(0) then throws IllegalArgumentException.
     */
    public static String getYoutubeApiKey(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        String keys =  sharedPreferences.getString("youtube_api_key", "YOUR_YOUTUBE_API_KEY_1,YOUR_YOUTUBE_API_KEY_2");
        return keys.split(",")[new Random().nextInt(keys.split(",").length)];
    }


    /**
     * Stored as an int; getEnablePlayer returns 0 until this is called.
     */
    public static boolean setEnablePlayer(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("isEnablePlayer", value);
        return editor.commit();
    }


    public static int getEnablePlayer(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("isEnablePlayer", 0);
    }


    public static boolean setHd(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("isHd", value);
        return editor.commit();
    }


    /**
     * Defaults to 0 when never set.
     */
    public static int getHd(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("isHd", 0);
    }


    /**
     * Replaces the whole list that getYoutubeApiKey picks from. Storing "k1,k2,k3" gives each key
     * a one-in-three chance per call.
     */
    public static boolean setYoutubeApiKey(Context context, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("youtube_api_key", value);
        return editor.commit();
    }

    public static boolean setCountNewPlaylist(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("countNewPlaylist", value);
        return editor.commit();
    }


    /**
     * Defaults to 0, as does getCountNewFavorite.
     */
    public static int getCountNewPlaylist(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("countNewPlaylist", 0);
    }


    public static boolean setCountNewFavorite(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("countNewFavorite", value);
        return editor.commit();
    }


    public static int getCountNewFavorite(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("countNewFavorite", 0);
    }


    public static boolean setDownload(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("isDownload", value);
        return editor.commit();
    }


    /**
     * Defaults to 0 when never set.
     */
    public static int getDownload(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("isDownload", 0);
    }


    public static boolean setParserOnline(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("isParserOnline", value);
        return editor.commit();
    }


    public static boolean setVersionApp(Context context, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("version_app", value);
        return editor.commit();
    }


    /**
     * Returns "" when unset, so an empty result means no version was stored.
     */
    public static String getVersionApp(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getString("version_app", "");
    }


    public static boolean setKeyYoutube(Context context, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("key_youtube", value);
        return editor.commit();
    }


    /**
     * Falls back to a fixed non-empty string, so it returns "" only if "" was stored.
     */
    public static String getKeyYoutube(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getString("key_youtube", "url_encoded_fmt_stream_map");
    }


    public static boolean setPackageNameMoreApp(Context context, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("package_name_more_app", value);
        return editor.commit();
    }


    /**
     * Falls back to this app's own package name, read from the context at call time rather than
     * stored.
     */
    public static String getPackageNameMoreApp(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getString("package_name_more_app", context.getPackageName());
    }


    public static boolean setPackageNameLikeApp(Context context, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("package_name_like_app", value);
        return editor.commit();
    }


    /**
     * Returns "" when unset.
     */
    public static String getPackageNameLikeApp(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getString("package_name_like_app", "");
    }


    public static boolean setBannerId(Context context, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("bannerId", value);
        return editor.commit();
    }


    /**
     * Falls back to a fixed string when no id has been stored.
     */
    public static String getBannerId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getString("bannerId", "YOUR_BANNER_PLACEMENT_ID");
    }


    public static boolean setIntertitialId(Context context, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("intertitialId", value);
        return editor.commit();
    }


    /**
     * Falls back to a long fixed string stored under the key "intertitialId" when nothing has been
     * saved.
     */
    public static String getIntertitialId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getString("intertitialId", "https://www.youtube.com/get_video_info?html5=1&cpn=YQ_J1GdBNd1Fi32J&eurl=https%3A%2F%2Fwww.google.com%2F&hl=en_US&sts=17011&video_id=");
    }


    public static boolean setShowAdmob(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("isShowAdmob", value);
        return editor.commit();
    }


    /**
     * Defaults to 2, unlike the other int settings here, which default to 0 or 1.
     */
    public static int getShowAdmob(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("isShowAdmob", 2);
    }

    /**
     * The key is "showbanner", in lower case, unlike the method name.
     */
    public static boolean setShowBanner(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("showbanner", value);
        return editor.commit();
    }

    public static boolean setBackShow(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("backShow", value);
        return editor.commit();
    }


    /**
     * Reads no preference key itself. It builds a new AccountManager on each call and returns its
     * answer.
     */
    public static boolean isPurchased(Context context) {
        return new AccountManager(context).isPurchased();
    }
}
