package es.pelladex.signature.dfsignature.ws;

/**
 * Answer of a web-service call: success with the service's response (which may itself be Fallido),
 * or failed when the call could not be made or its reply could not be read.
 */
public interface ExecuteMethodCallback {
    void success(WebServiceResponse response);

    void failed(Exception ex);
}
