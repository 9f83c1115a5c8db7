package org.talvador.licensemanager.signature;

/*
* Makes an HTTP request to the server and passes the response to the listener
*/
public class ServerRequest
{

    private MethodsHTTPS httpsManager = null;
    /**
     * Stays 0 when the method is not GET, POST or DELETE.
     */
    private int statusCode;
    private ServerRequestListener serverRequestListener;

    /**
     * Credentials are empty here, so requests carry "Basic " with no value.
     */
    public ServerRequest(ServerRequestListener serverRequestListener, int timeout)
    {
        this.serverRequestListener = serverRequestListener;
        httpsManager = new MethodsHTTPS(timeout, "");
    }

    /*
     * Receives the server response and the status code of the request
     */
    public interface ServerRequestListener
    {
        void processResponse(String response, int status);
    }

    /*
     * Makes the HTTP request to the server
     * Returns the answer of the server and the status code of the request through the processResponse(response, status) callback
     */
    public void execute(String requestMethod, String urlServer, String postData)
    {
        // The request and the listener call both run on the caller's thread before execute
        // returns.
        String response = null;

        if(requestMethod.compareTo("GET") == 0)
        {
            response = httpsManager.get(urlServer);
            statusCode = httpsManager.getStatusCode();
        }
        else if(requestMethod.compareTo("POST") == 0)
        {
            response = httpsManager.post(urlServer, postData);
            statusCode = httpsManager.getStatusCode();
        }
        else if(requestMethod.compareTo("DELETE") == 0)
        {
            response = httpsManager.delete(urlServer);
            statusCode = httpsManager.getStatusCode();
        }

        // For any other method, such as PUT, nothing is sent and the listener gets null with
        // status 0.
        serverRequestListener.processResponse(response, statusCode);
    }

}
