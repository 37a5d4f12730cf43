/*
 * Hashes a file in 8192-byte chunks with MessageDigest and prints each of the 16 digest bytes with
 * %02x, so a byte such as 0x0a keeps its leading zero as 0a. Any exception, from a missing file or
 * an unavailable algorithm alike, becomes null, which callers must check for.
 */
package ir.renneno.updater.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5
{
    /**
     * The file's MD5 as 32 lowercase hex digits, or null when it can't be read.
     */
    public static String calculateMD5(final File file)
    {
        try (InputStream is = new FileInputStream(file))
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[]        buffer = new byte[8192];
            int           count;

            while ((count = is.read(buffer)) != -1)
                digest.update(buffer,0,count);

            StringBuilder hex = new StringBuilder();

            for (byte b : digest.digest())
                hex.append(String.format("%02x",b));

            return(hex.toString());
        }
        catch (Exception e)
        {
            return(null);
        }
    }
}
