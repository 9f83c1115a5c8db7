package org.talvador.biometrics.signature.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Unpacks the native resources bundled under one folder of the class path into a new temporary
 * directory, so they can be loaded from the file system.
 */
public class NativeUtils {
    private static final String RESOURCES_LIST_FILE = "resources_gradiant_signature.lst";
    /**
     * Set once when the class is initialized, so every load() reads from the same base path inside
     * the JAR.
     */
    private static final String NATIVE_RESOURCES_PATH = getResourcesLibraryPath();

    private NativeUtils() {}

    /**
     * Copies the native resources listed inside the current JAR archive
     * into a system temporary directory.
     * <p>
     * Exits the process when the resources cannot be copied.
     * </p>
     * @return path of the temporary directory holding the resources
     */
    public static String load() {
        try {
            return loadResourcesFromJar(NATIVE_RESOURCES_PATH);
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Native resources failed to load.\n" + e);
            System.exit(1);
        } catch (IOException e) {
            System.err.println("Native resources failed to load.\n" + e);
            System.exit(1);
        }
        // Reached only if System.exit returns. The language requires a return on every path.
        return null;
    }

    /** Open a resource into resources folder from JAR and copy to system temporary directory
     *  Then we return a path to resources folder to be loaded later
     * @param path Path from resources into JAR file
     * @return Where resources files are placed
     * @throws IOException when error copying files
     **/
    private static String loadResourcesFromJar(String path) throws IOException {
        // A resource name without a leading "/" would be resolved relative to this class's
        // package, not from the JAR root.
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("The path has to be absolute (start with '/').");
        }

        InputStream is = NativeUtils.class.getResourceAsStream(path + "/" + RESOURCES_LIST_FILE);
        if(is == null){
            throw new FileNotFoundException("File " + path + "/" + RESOURCES_LIST_FILE + " was not found inside JAR.");
        }

        String line;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            // Only the first line of the list file is used. It holds every name, separated by commas.
            line = br.readLine();
        }
        if(line == null){
            throw new FileNotFoundException("Problem reading " + RESOURCES_LIST_FILE);
        }
        String[] libraries = line.split(",");
        // Brackets are stripped only from the first and last entries. Example: "[liba.so,
        // libb.so]" splits to "[liba.so" and " libb.so]", which end up as "liba.so" and "libb.so".
        libraries[0] = libraries[0].replace("[", "");
        libraries[libraries.length-1] = libraries[libraries.length-1].replace("]", "");
        for (int i=0; i<libraries.length;i++) {
            // Removes every space, including any inside a name.
            libraries[i]  = libraries[i].replace(" ", "");
        }

        // Create a temp folder and copy each library
        File temp = createTempDirectory();
        copyFilesToFolder(path, temp.getAbsolutePath(), libraries);
        return temp.getAbsolutePath();
    }

    private static void copyFilesToFolder(String path, String toFolder, String[] libraries) throws IOException {
        for(String library:libraries) {
            URL library_url = NativeUtils.class.getResource(path + "/" + library);
            if(library_url == null){
                throw new FileNotFoundException("Problem copying resources from "+ RESOURCES_LIST_FILE +" ");
            } else {
                File temp_file = new File(toFolder , library);
                // The directory is new on each call, so this only skips a name listed twice.
                if (!temp_file.exists()) {
                    try (InputStream reader = library_url.openStream();
                         FileOutputStream writer = new FileOutputStream(temp_file)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead = 0;
                        while ((bytesRead = reader.read(buffer)) != -1) {
                            writer.write(buffer, 0, bytesRead);
                        }
                    } catch (IOException e) {
                        // A failed copy is printed and passed on, so load() fails instead of
                        // returning a directory with a missing or partial file.
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Create a temporary folder
     * @return temporary directory
     * @throws IOException when error creating temp file
     */
    private static File createTempDirectory() throws IOException {
        // createTempFile reserves a unique name. The file is then deleted so that name can be
        // reused for a directory. If mkdir cannot take the name, the result is an IOException.
        final File temp = File.createTempFile("temp", Long.toString(System.nanoTime()));
        if (!(temp.delete())) {
            throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
        }
        if (!(temp.mkdir())) {
            throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
        }
        return temp;
    }

    /**
     * Return the resources where to find the required file.
     * @return path of the resources folder inside the JAR
     */
    private static String getResourcesLibraryPath() {
        return "/resources";
    }

}
