/*
 * Converts signatures, raw signatures and signature profiles between Java objects and bytes
 * through native methods, and moves those bytes to and from files or streams. Each load method
 * reads the bytes first and then passes them to a native decoder. Each save method encodes
 * natively first and then writes the bytes. The native library must be loaded before any of these
 * calls, or the JVM throws UnsatisfiedLinkError.
 */
package org.talvador.biometrics.signature.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.talvador.biometrics.signature.patterns.RawSignature;
import org.talvador.biometrics.signature.patterns.Signature;
import org.talvador.biometrics.signature.profiles.SignatureProfile;

public class GradiantSignatureUtils {

    /**
     * The JSON text is handed unchanged to native code, which does all the parsing.
     */
    public static RawSignature getRawSignatureFromJSON(String rawDataJSON) throws Exception {
        return nativeGetRawSignatureFromJSON(rawDataJSON);
    }

    /**
     * Reads into an array sized by the stream's available() count using a single read call, then
     * closes the stream.
     */
    public static byte[] getDataFromBinaryFile(String fileName) throws IOException {
        FileInputStream reader = new FileInputStream(fileName);
        byte[] out = new byte[reader.available()];
        reader.read(out);
        reader.close();
        return out;
    }

    /**
     * Missing parent folders are created first, because FileOutputStream cannot open a file inside
     * a folder that does not exist. An existing file is overwritten, not appended to.
     */
    public static void saveDataToBinaryFile(byte[] bytes, String fileName) throws IOException {
        File lFile = new File(fileName);
        if (lFile.getParentFile() != null && !lFile.getParentFile().exists()) lFile.getParentFile().mkdirs();
        if (!lFile.exists()) {
            lFile.createNewFile();
        }
        FileOutputStream writer = new FileOutputStream(lFile);
        writer.write(bytes);
        writer.close();
    }

    public static Signature getSignatureFromBinaryFile(String fileName) throws Exception {
        byte[] data = getDataFromBinaryFile(fileName);
        return nativeGetSignatureFromData(data);
    }

    public static void saveSignatureToBinaryFile(Signature signature, String fileName) throws Exception {
        byte[] data = nativeGetDataFromSignature(signature);
        saveDataToBinaryFile(data, fileName);
    }

    public static RawSignature getRawSignatureFromBinaryFile(String fileName) throws Exception {
        byte[] data = getDataFromBinaryFile(fileName);
        return nativeGetRawSignatureFromData(data);
    }

    public static void saveRawSignatureToBinaryFile(RawSignature rawSignature, String fileName) throws Exception {
        byte[] data = nativeGetDataFromRawSignature(rawSignature);
        saveDataToBinaryFile(data, fileName);
    }

    public static SignatureProfile getSignatureProfileFromBinaryFile(String fileName) throws Exception {
        byte[] data = getDataFromBinaryFile(fileName);
        return nativeGetSignatureProfileFromData(data);
    }

    /**
     * Decodes the same way as the file-name overload, but from a stream; streamToByteArray reads
     * the stream to its end and closes it.
     */
    public static SignatureProfile getSignatureProfileFromBinaryFile(InputStream inputStream) throws Exception {
        byte[] data = streamToByteArray(inputStream);
        return nativeGetSignatureProfileFromData(data);
    }

    public static void saveSignatureProfileToBinaryFile(SignatureProfile signatureProfile, String fileName) throws Exception {
        byte[] data = nativeGetDataFromSignatureProfile(signatureProfile);
        saveDataToBinaryFile(data, fileName);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes the input stream.
     * Closing the ByteArrayOutputStream does not affect the bytes returned by toByteArray.
     */
    private static byte[] streamToByteArray(InputStream inputStream) throws IOException
    {
        byte[] buffer = new byte[1024];
        int len;
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        while ((len = inputStream.read(buffer)) != -1)
        {
            os.write(buffer, 0, len);
        }
        inputStream.close();
        os.flush();
        os.close();

        return os.toByteArray();
    }

    /**
     * JNI entry points: the native library must export matching symbols for this class and these
     * method signatures, so renaming or moving the class breaks the binding.
     */
    private static native Signature nativeGetSignatureFromData(byte[] data);
    private static native byte[] nativeGetDataFromSignature(Signature signature);
    private static native RawSignature nativeGetRawSignatureFromData(byte[] data);
    private static native byte[] nativeGetDataFromRawSignature(RawSignature rawSignature);
    private static native SignatureProfile nativeGetSignatureProfileFromData(byte[] data);
    private static native byte[] nativeGetDataFromSignatureProfile(SignatureProfile signatureProfile);
    private static native RawSignature nativeGetRawSignatureFromJSON(String rawDataJSON);
}
