/*
 * Copies a stream in 8192-byte chunks and writes only the count each read returns, so a short last
 * read adds no stale bytes. The closing runs in a finally block.
 */
package ir.renneno.updater.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO
{
    /**
     * Copies everything from is to os, then closes both.
     */
    public static void pipe(final InputStream is,final OutputStream os) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int    count;

            while ((count = is.read(buffer)) != -1)
                os.write(buffer,0,count);
        }
        finally
        {
            is.close();
            os.close();
        }
    }
}
