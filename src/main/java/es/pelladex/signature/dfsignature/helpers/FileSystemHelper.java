/*
 * File utilities that share no state: recursive directory removal, a name built from the current
 * time, and reading a file into Base64 text or an MD5 hex digest.
 */
package es.pelladex.signature.dfsignature.helpers;

import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class FileSystemHelper {

    /**
     * Deletes depth first; returns false for null, for a plain file or at the first entry that
     * cannot be deleted, leaving already removed entries gone; a missing directory counts as
     * success.
     */
    public static boolean removeDirectory(File dir)
    {
        if (dir == null)
            return false;
        if (!dir.exists())
            return true;
        if (!dir.isDirectory())
            return false;

        String[] list = dir.list();
        File tmpFile;

        if (list != null)
        {
            for (int i = 0; i < list.length; i++)
            {
                tmpFile = new File(dir, list[i]);

                if (tmpFile.isDirectory())
                {
                    if (!removeDirectory(tmpFile))
                        return false;
                }
                else
                {
                    if (!tmpFile.delete())
                        return false;
                }
            }
        }

        return dir.delete();
    }


    /**
     * Builds a 14-digit name from year, month, day, hour, minute and second of the local clock;
     * Calendar months start at 0, hence the +1, and two calls in the same second return the same
     * name.
     */
    public static String getTempFileName() {
        Calendar ahora = Calendar.getInstance();
        return  String.format("%04d", ahora.get(Calendar.YEAR)) +
                String.format("%02d", ahora.get(Calendar.MONTH) + 1) +
                String.format("%02d", ahora.get(Calendar.DAY_OF_MONTH)) +
                String.format("%02d", ahora.get(Calendar.HOUR_OF_DAY)) +
                String.format("%02d", ahora.get(Calendar.MINUTE)) +
                String.format("%02d", ahora.get(Calendar.SECOND));
    }

    /**
     * Streams the file in 8 KB blocks through an Android Base64 encoder with DEFAULT flags, which
     * splits the output into lines. A read error is only printed and the bytes read so far are
     * still returned; a missing file yields null.
     */
    public static String File2B64(File file) {
        String b64File = null;
        try {
            InputStream inputStream = new FileInputStream(file.getAbsolutePath());
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);

            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    output64.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                inputStream.close();
            }
            // Closing the Base64 stream writes the final group and padding, so it must come before
            // output.toString().
            output64.close();
            b64File = output.toString();
        } catch (Exception ex) {
            b64File = null;
        }

        return b64File;
    }

    /**
     * Returns the digest as 32 lowercase hex characters, or null when the algorithm, the file or a
     * read fails.
     */
    public static String File2MD5(File file) {

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", "Exception while getting digest", e);
            return null;
        }

        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e("MD5", "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read = 0;
        try {
            while( (read = is.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
            byte[] md5 = md.digest();
            BigInteger bi = new BigInteger(1, md5);
            // BigInteger drops leading zeros, so a digest starting with byte 0x0f prints as 31
            // digits and the padding restores the leading 0.
            return String.format("%32s", bi.toString(16)).replace(' ', '0');
        }
        catch (IOException e) {
            return null;
        }
        finally {
            try {
                is.close();
            }
            catch(IOException e) {
                Log.e("MD5", "Exception on closing MD5 input stream", e);
            }
        }
    }
}
