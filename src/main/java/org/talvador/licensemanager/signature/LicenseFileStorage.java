/*
 * Keeps the license text in a single file inside a directory set by the constructor. save creates
 * the directory as needed, load returns null when the file is absent or unreadable, and delete
 * removes it. I/O errors are swallowed, so callers never see a failure.
 */
package org.talvador.licensemanager.signature;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LicenseFileStorage
{
    /**
     * Static, so constructing a new instance redirects every instance to the new directory.
     */
    private static String licenseDir;
    private static final String LICENSE_FILE = "grd.lic";

    public LicenseFileStorage(String _licenseDir)
    {
        licenseDir =_licenseDir;
    }

    public void save(String data)
    {
        File pathToDir = new File(licenseDir);
        if (!pathToDir.exists())
            pathToDir.mkdirs();

        File file = new File(pathToDir.getAbsolutePath() + "/" + LICENSE_FILE);
        try
        {
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(data.getBytes());
            stream.flush();
            stream.close();
        }
        catch (IOException e)
        {
            return;
        }
    }

    public String load()
    {
        File file = new File(licenseDir + "/" + LICENSE_FILE);

        if (!file.exists())
            return null;

        // Sized from the file length, so an empty file yields an empty string rather than null.
        byte data[] = new byte[(int) file.length()];

        try
        {
            DataInputStream dis = new DataInputStream(new FileInputStream(file));
            dis.readFully(data);
            dis.close();
        }
        catch (IOException e)
        {
            return null;
        }

        return new String(data, StandardCharsets.UTF_8);
    }

    public void delete()
    {
        File file = new File(licenseDir + "/" + LICENSE_FILE);

        try
        {
            // File.delete reports failure by returning false, and that result is ignored, so a
            // missing file is not an error.
            file.delete();
        }
        catch (Exception e)
        {
            return;
        }
    }
}
