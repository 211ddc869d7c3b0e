/*
 * Loads images from URLs into ImageViews in the background, behind a memory cache and a disk
 * cache. displayImage records which URL each view now wants, shows a bitmap straight from
 * MemoryCache when present, and otherwise sets a placeholder and queues a PhotosLoader on a pool
 * of five threads. The loader reads the FileCache file or downloads into it, decodes it, stores
 * the bitmap in memory and posts a DisplayBitmapTask to the main thread. The view-to-URL map is
 * checked before the download, after it and again on the main thread, so a view rebound to another
 * URL meanwhile is not given the old image.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	/**
	 * Shared by every request and keyed by URL.
	 */
	MemoryCache memoryCache = new MemoryCache();
	
	/**
	 * Weak keys let views that are gone be collected; the synchronized wrapper is needed because
	 * pool threads read this map while the main thread writes it.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	
    ExecutorService executorService;
    FileCache fileCache;
    /**
     * A value above 0 is a drawable shown while loading and after a failed load; 0 or less shows
     * no image instead.
     */
    int placeholderRes = 0;
    /**
     * Held per loader, not per request, so the value from the latest displayImage call is what
     * decodeFile uses, even for jobs queued earlier.
     */
    private boolean shrinkToFit;

    public ImageLoader(Context context, int placeholderRes){
    	this.placeholderRes = placeholderRes;
        fileCache=new FileCache(context);
        executorService=Executors.newFixedThreadPool(5);
    }
    
    /**
     * Sets the view's image directly, so it belongs on the main thread as Android views require.
     */
    public void displayImage(String url, ImageView imageView, boolean shrinkToFit)
    {
    	try {
    		
    		this.shrinkToFit = shrinkToFit;
    		
    		// Recorded first so a job still running for this view's previous URL sees the mismatch
    		// and drops its result.
    		imageViews.put(imageView, url);
    		
    		Bitmap bitmap = memoryCache.get(url);
    		
    		if (bitmap != null) {
    			imageView.setImageBitmap(bitmap);
    		} else {
    			queuePhoto(url, imageView);
    			if (placeholderRes > 0) {
    				imageView.setImageResource(placeholderRes);
    			} else {
    				imageView.setImageBitmap(null);
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
		}
    }
        
    private void queuePhoto(String url, ImageView imageView)
    {
    	PhotoToLoad photoToLoad = new PhotoToLoad(url, imageView);
    	executorService.submit(new PhotosLoader(photoToLoad));
    }
    
    /**
     * Tries the disk cache first; a missing or undecodable file gives null and leads to a
     * download. The body is streamed into the cache file and then decoded from that file, so the
     * next request for the same URL is served from disk.
     */
    private Bitmap getBitmap(String url) 
    {
    	File f = fileCache.getFile(url);
        
        Bitmap b = decodeFile(f);
        if(b!=null)
            return b;
        
        //from web
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
            // Thirty-second connect and read limits keep a stalled server from holding one of the
            // five workers for long.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(f);
            try {
                StreamUtils.copyStream(is, os);
            } finally {
                os.close();
                is.close();
            }
            return decodeFile(f);
        } catch (Throwable ex){
           // An OutOfMemoryError empties the memory cache to free bitmaps. Any failure returns
           // null and drops the cache file, so a copy broken off partway is not kept.
           f.delete();
           if(ex instanceof OutOfMemoryError)
               memoryCache.clear();
           return null;
        }
    }

    /**
     * Decodes twice: first only the image bounds, then the pixels with a power-of-two sample size.
     * With shrinkToFit set, both sides are halved while both halves stay at 70 or more; for
     * example 640x360 becomes 320x180, then 160x90, then stops because 45 is below 70, giving
     * scale 4. Without shrinkToFit the scale stays 1. A missing file returns null without logging.
     */
    private Bitmap decodeFile(File f)
    {
    	try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();
            
            int scale = 1;
            int w = o.outWidth;
            int h = o.outHeight;
            while (shrinkToFit && (w/2>=70 && h/2>=70)) 
            {
                w/=2;
                h/=2;
                scale *= 2;
            }
            
            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream stream2 = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            
            return bitmap;
    	} catch (FileNotFoundException e) {
            
        } catch (IOException e) {
        	e.printStackTrace();
		}
        return null;
    }
    
    /**
     * True when the view now wants another URL or none, meaning this job's result must not be
     * shown there.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad)
    {
        String tag = imageViews.get(photoToLoad.imageView);
        if(tag==null || !tag.equals(photoToLoad.url))
            return true;
        return false;
    }
    
    
    /**
     * Pairs the URL with the view that asked for it, so later checks compare against the URL at
     * request time.
     */
    class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        
        public PhotoToLoad(String url, ImageView imageView){
            this.url=url;
            this.imageView=imageView;
        }
    }
    
    /**
     * The first check skips the download when the view moved on while the job waited in the queue;
     * the second, after the download, avoids posting a result that no longer fits.
     */
    class PhotosLoader implements Runnable 
    {    
        PhotoToLoad photoToLoad;
        
        PhotosLoader(PhotoToLoad photoToLoad)
        {
            this.photoToLoad = photoToLoad;
        }
        
        @Override
        public void run() 
        {
            try 
            {
                if(imageViewReused(photoToLoad))
                    return;
                
                Bitmap bmp = getBitmap(photoToLoad.url);
                // Cached even when the view has moved on, so a later request for the URL is a
                // memory hit. A failed load stores null, which get returns as a miss, so the next
                // displayImage tries again.
                memoryCache.put(photoToLoad.url, bmp);
                
                if(imageViewReused(photoToLoad))
                    return;
                
                DisplayBitmapTask bd = new DisplayBitmapTask(bmp, photoToLoad);
                
                // Shown on the main thread, whatever the view's context (an activity or a service).
                new Handler(Looper.getMainLooper()).post(bd);
            } catch (Throwable e) {
            	e.printStackTrace();
			}
        }
    }
     
    /**
     * Checks once more because the view may have been rebound between posting and running. A null
     * bitmap falls back to the placeholder, or no image.
     */
    class DisplayBitmapTask implements Runnable
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public DisplayBitmapTask(Bitmap b, PhotoToLoad p){
            bitmap=b;
            photoToLoad=p;
        }
        
        @Override
        public void run() 
        {
            if(imageViewReused(photoToLoad))
                return;
            if(bitmap!=null)
                photoToLoad.imageView.setImageBitmap(bitmap);
            else
                if (placeholderRes > 0) {
    				photoToLoad.imageView.setImageResource(placeholderRes);
    			} else {
    				photoToLoad.imageView.setImageBitmap(null);
    			}
        }
    }
}
