package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	/**
	 * Copies in 1 KB chunks until end of stream. Closes neither stream, and an exception ends the
	 * copy silently.
	 */
	public static void copyStream(InputStream is, OutputStream os)
	{
	    final int bufferSize=1024;
	    try
	    {
	        byte[] bytes=new byte[bufferSize];
	        for(;;)
	        {
	          int count=is.read(bytes, 0, bufferSize);
	          if(count==-1)
	              break;
	          os.write(bytes, 0, count);
	        }
	    } catch(Exception ex){}
	}
}
