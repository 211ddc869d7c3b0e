package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {
    
    private File cacheDir;
    
    /**
     * Prefers a LazyList folder on external storage when it is mounted, otherwise the app cache
     * directory; the folder is created if absent.
     */
    public FileCache(Context context){
        //Find the dir to save cached images
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        	cacheDir = new File(android.os.Environment.getExternalStorageDirectory(),"LazyList");
        else
            cacheDir=context.getCacheDir();
        if(!cacheDir.exists())
            cacheDir.mkdirs();
    }
    
    /**
     * The name is the URL's hashCode, so URLs with equal hash codes share one file.
     */
    public File getFile(String url){
        //Cached files are named by the hash code of their URL
        String filename=String.valueOf(url.hashCode());
        return new File(cacheDir, filename);
        
    }

}
