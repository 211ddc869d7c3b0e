/*
 * Keeps decoded bitmaps by string id within a byte budget of a quarter of the VM's maximum heap.
 * The map runs in access order, so each get or put moves an entry to the end and iteration starts
 * at the least recently used one. put keeps currentSize as the sum of row bytes times height of
 * the stored bitmaps, then evicts from the oldest end until the sum is at or under the limit.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache 
{
    /**
     * The third argument, true, selects access order, which is what makes eviction
     * least-recently-used.
     */
    private Map<String, Bitmap> cache  = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    private long limit = 1000000;
    private long currentSize = 0;
    
    public MemoryCache(){
        // For example, a 256 MB maximum heap gives a 64 MB budget.
        setLimit(Runtime.getRuntime().maxMemory() / 4);
    }
    
    public void setLimit(long new_limit){
        limit = new_limit;
        Log.i("MemoryCache", "MemoryCache will use up to " + limit / 1024. / 1024. + "MB");
    }
    
    public Bitmap get(String id)
    {
    	Bitmap bitmap = null;
        try{
            if(!cache.containsKey(id)) return null;
            
            bitmap = cache.get(id);
        } catch (NullPointerException ex){
           ex.printStackTrace();
        }
        
        return bitmap;
    }
    
    public void put(String id, Bitmap bitmap)
    {
        try{
            // The replaced bitmap's size is taken off first so one id is never counted twice.
            if(cache.containsKey(id)) currentSize -= sizeOf(cache.get(id));
            cache.put(id, bitmap);
            currentSize += sizeOf(bitmap);
            trimToLimit();
        } catch (final Throwable th){
           th.printStackTrace();
        }
    }

	/**
	 * Can evict the entry just added when that bitmap alone is larger than the limit.
	 */
	private void trimToLimit() {
		if (currentSize > limit) {
			Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Bitmap> entry = iter.next();
				currentSize -= sizeOf(entry.getValue());
				iter.remove();
				if (currentSize <= limit) break;
			}
		}
	}
    
    public void clear()
    {
    	try{
            cache.clear();
            currentSize = 0;
        } catch (NullPointerException e){
           e.printStackTrace();
        }
    }
    
    long sizeOf(Bitmap bitmap) {
    	// Row bytes times row count gives the pixel buffer size; null counts as 0.
    	return bitmap == null ? 0 : bitmap.getRowBytes() * bitmap.getHeight();
    }
}
