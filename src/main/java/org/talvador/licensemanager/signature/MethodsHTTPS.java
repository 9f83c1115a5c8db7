/*
 * Sends single HTTPS requests and returns the response body as a string, or null on failure, while
 * keeping the status code for getStatusCode. Each method opens a new connection and applies the
 * SSL context from SecurityConnection when one was loaded. It also sends the stored credentials in
 * a Basic Authorization header. The status is a field, so it belongs to the most recent call and
 * must be read right after the request it describes.
 */
package org.talvador.licensemanager.signature;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class MethodsHTTPS
{
    /**
     * A value of -1 means no response code was obtained; LicenseClientCommon reports that as a
     * communication failure.
     */
    private int StatusCode = -1;
    /**
     * Milliseconds, applied only as the connect timeout.
     */
    private int timeOut = -1;
    /**
     * Inserted after the word Basic exactly as given, without encoding.
     */
    private String credentials="";
    private String TAG_POST="POST_HTTPS";
    private String TAG_GET="GET_HTTPS";
    private String TAG_DELETE="DELETE_HTTPS";
    private String TAG_PUT="PUT_HTTPS";

    public MethodsHTTPS (int timeOut, String credentials)
    {
        this.timeOut=timeOut;
        this.credentials=credentials;
    }
    // Method that make the HTTPS GET request
    public String get (String stringUrl)
    {
        // Reset first so that an exception before the response code leaves -1 rather than the
        // previous call's code.
        StatusCode = -1;
        InputStream inputStream;
        try
        {
            URL url = new URL(stringUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // Without a loaded certificate, the platform's default trust settings apply.
            if(SecurityConnection.getSSLContext()!=null)
                connection.setSSLSocketFactory(SecurityConnection.getSSLContext().getSocketFactory());
            connection.setConnectTimeout(timeOut);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Basic "+credentials);
            // getResponseCode sends the request and waits for the status line.
            StatusCode = connection.getResponseCode();
            try
            {
                // HttpsURLConnection throws here for error statuses such as 403, so the body is
                // then taken from the error stream. This is how a 403 JSON reply still reaches
                // processResponse.
                inputStream = connection.getInputStream();
            }
            catch(Exception e)
            {
                inputStream = connection.getErrorStream();
            }
            if (inputStream != null)
            {
                String answer = convertInputStreamToString(inputStream);
                return answer;
            }
        }
        catch (Exception e)
        {
            return null;
        }
        // Reached when neither stream exists; the status code is still set.
        return null;
    }
    // Method that make the HTTPS POST request
    public String post(String stringUrl, String data)
    {
        StatusCode = -1;
        InputStream inputStream;
        try
        {
            URL url = new URL(stringUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            if(SecurityConnection.getSSLContext()!=null)
                connection.setSSLSocketFactory(SecurityConnection.getSSLContext().getSocketFactory());
            connection.setConnectTimeout(timeOut);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The body is labelled as JSON, and callers pass JSON text such as the token request.
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Basic "+credentials);
            // The body must be written before getResponseCode, which completes the request.
            DataOutputStream wr = new DataOutputStream (connection.getOutputStream());
            // writeBytes sends only the low byte of each char, one byte per character.
            wr.writeBytes (data);
            wr.flush();
            wr.close ();
            StatusCode = connection.getResponseCode();
            try
            {
                inputStream = connection.getInputStream();
            }
            catch(Exception e)
            {
                inputStream = connection.getErrorStream();
            }
            if (inputStream != null)
            {
                String answer = convertInputStreamToString(inputStream);
                return answer;
            }
        }
        catch (Exception e)
        {
            // An exception after getResponseCode returns null, while getStatusCode still holds the
            // real code.
            return null;
        }
        return null;
    }
    // Method that make the HTTPS DELETE request
    public String delete (String stringUrl)
    {
        StatusCode = -1;
        InputStream inputStream;
        try
        {
            URL url = new URL(stringUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            if(SecurityConnection.getSSLContext()!=null)
                connection.setSSLSocketFactory(SecurityConnection.getSSLContext().getSocketFactory());
            connection.setConnectTimeout(timeOut);
            connection.setRequestMethod("DELETE");
            connection.setRequestProperty("Authorization", "Basic "+credentials);
            StatusCode = connection.getResponseCode();
            try
            {
                inputStream = connection.getInputStream();
            }
            catch(Exception e)
            {
                inputStream = connection.getErrorStream();
            }
            if (inputStream != null)
            {
                String answer = convertInputStreamToString(inputStream);
                return answer;
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return null;
    }
    // Method that make the HTTPS PUT request
    public String put (String stringUrl)
    {
        StatusCode = -1;
        InputStream inputStream;
        try
        {
            URL url = new URL(stringUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            if(SecurityConnection.getSSLContext()!=null)
                connection.setSSLSocketFactory(SecurityConnection.getSSLContext().getSocketFactory());
            connection.setConnectTimeout(timeOut);
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Authorization", "Basic "+credentials);
            StatusCode = connection.getResponseCode();
            try
            {
                inputStream = connection.getInputStream();
            }
            catch(Exception e)
            {
                inputStream = connection.getErrorStream();
            }
            if (inputStream != null)
            {
                String answer = convertInputStreamToString(inputStream);
                return answer;
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return null;
    }
    public int getStatusCode(){
        return StatusCode;
    }

    /**
     * readLine strips line breaks, so a body of three lines holding {, "a":1 and } comes back as
     * {"a":1}. Characters are decoded with the platform default charset.
     */
    private String convertInputStreamToString(InputStream inputStream) throws IOException
    {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;
        // Closing the raw stream also ends reading through the wrapping reader.
        inputStream.close();
        return result;
    }
}
