package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	/**
	 * Copies in 1 KB chunks until end of stream. Closes neither stream, and a read or write error
	 * ends the copy and is passed on to the caller.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException
	{
	    final int bufferSize=1024;
	    byte[] bytes=new byte[bufferSize];
	    for(;;)
	    {
	      int count=is.read(bytes, 0, bufferSize);
	      if(count==-1)
	          break;
	      os.write(bytes, 0, count);
	    }
	}
}
