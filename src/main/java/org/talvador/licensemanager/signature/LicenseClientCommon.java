/*
 * Drives license activation as a small state machine that platform subclasses fill in. activate
 * first tries the stored license; without one it sends a token request, feeds the reply's
 * challenge and token into an activation request, then checks that reply and saves it on OK_STORE.
 * Outcomes are reported through onSuccess or onFail on the current Callback. Server replies come
 * back through processResponse, which sendRequestToServer reaches synchronously, so state has to
 * be set before each send. The storage and the extra activation info are static and shared by all
 * clients.
 */
package org.talvador.licensemanager.signature;

import org.json.JSONException;
import org.json.JSONObject;

abstract class LicenseClientCommon implements ServerRequest.ServerRequestListener
{
    protected String serverUrl;
    protected Callback callback = null;
    protected enum State
    {
        IDLE,
        EXPECTING_TOKEN,
        EXPECTING_ACTIVATION
    }
    /**
     * Only IDLE accepts activate. The shown code sets EXPECTING_TOKEN before the token request and
     * EXPECTING_ACTIVATION before the activation request.
     */
    protected State state = State.IDLE;
    /**
     * Passed to ServerRequest, and used by MethodsHTTPS as the connect timeout in milliseconds.
     */
    protected static final int SERVER_REQUEST_TIMEOUT_MS = 3000;
    protected static LicenseFileStorage licenseFileStorage;
    /**
     * Extra JSON text sent with the activation request; it is static, so the latest activate call
     * overwrites it for every client.
     */
    protected static String additionalActivationInfo = new String();

    public void activate(Callback callback)
    {
        // Defaults the extra info to an empty JSON object.
        activate(callback, "{}");
    }

    public void activate(Callback callback, String _additionalActivationInfo)
    {
        // The callback and extra info are stored before the state check, so even a rejected call
        // replaces them.
        this.callback = callback;

        additionalActivationInfo = _additionalActivationInfo;

        if (state != State.IDLE)
        {
            callback.onFail(LicenseManagerErrors.Errors.INVALID_STATUS);
            return;
        }

        // A null result means the file is absent or unreadable, and either way the server flow
        // starts. An existing file, even an empty one, is checked locally without contacting the
        // server.
        String licenseData = licenseFileStorage.load();
        if (licenseData == null)
        {
            try
            {
                // Set before sending because the reply is handled inside sendTokenRequest's call
                // chain, and processResponse dispatches on this state.
                state = State.EXPECTING_TOKEN;

                sendTokenRequest();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Failure when sending the token request
                callback.onFail(LicenseManagerErrors.Errors.CANNOT_SEND_TOKEN_REQUEST);
            }
        }
        else
            performActivation(licenseData);
    }

    /**
     * Runs the subclass check on license data, taken from storage or from the activation reply,
     * and reports the result. Any exception from the check becomes INVALID_LICENSE_DATA.
     */
    protected void performActivation(String licenseData)
    {
        ActivationResult result;
        try
        {
            result = checkActivation(licenseData);
        }
        catch (Exception e)
        {
            callback.onFail(LicenseManagerErrors.Errors.INVALID_LICENSE_DATA);
            return;
        }

        switch (result)
        {
            case OK:
                callback.onSuccess();
                break;

            case OK_STORE:
                // Only OK_STORE persists the data, so a stored license that checks as OK is not
                // rewritten.
                licenseFileStorage.save(licenseData);
                callback.onSuccess();
                break;

            case INVALID_LICENSE_TYPE:
                callback.onFail(LicenseManagerErrors.Errors.INVALID_LICENSE_TYPE);
                break;

            case EXPIRED_TIME:
                callback.onFail(LicenseManagerErrors.Errors.EXPIRED_TIME);
                break;

            case EXPIRED_RENEWABLE:
                // Remove the stored license information and retry the activation
                licenseFileStorage.delete();
                // With the file deleted, load returns null, so an IDLE client goes on to request a
                // fresh token.
                activate(callback, additionalActivationInfo);
                break;

            case INVALID_ID:
                callback.onFail(LicenseManagerErrors.Errors.INVALID_ID);
                break;

            case INVALID_INSTANCE_ID:
                callback.onFail(LicenseManagerErrors.Errors.INVALID_INSTANCE_ID);
                break;

            case INVALID_PACKAGE:
                callback.onFail(LicenseManagerErrors.Errors.INVALID_PACKAGE);
                break;

            case INVALID_TOKEN:
                callback.onFail(LicenseManagerErrors.Errors.INVALID_TOKEN);
                break;

            case INVALID_SIGNATURE:
                callback.onFail(LicenseManagerErrors.Errors.INVALID_SIGNATURE);
                break;

            // SERVER_ERROR, ERROR and any other result end here.
            default:
                callback.onFail(LicenseManagerErrors.Errors.ACTIVATION_ERROR);
                break;
        }

    }

    /*
     * HTTP request callback processing
     */
    public void processResponse(String response, int status)
    {
        // Failure on the HTTP request
        if (status == -1)
        {
            // MethodsHTTPS reports -1 when no response code was obtained, for example after a
            // connection or URL error.
            callback.onFail(LicenseManagerErrors.Errors.CANNOT_COMMUNICATE_WITH_SERVER);
            return;
        }

        // 204, 500, 403 and 404 are failures whatever the state. Every other code, 200 included,
        // is treated as the body the current state expects.
        switch (status)
        {
            case 204:
                callback.onFail(LicenseManagerErrors.Errors.INVALID_REQUEST);
                break;

            case 500:
                callback.onFail(LicenseManagerErrors.Errors.INTERNAL_SERVER_ERROR);
                break;

            case 403:
                try
                {
                    // A 403 body must be JSON with a non-empty licenseInfo string. Parse errors or
                    // a missing key fall through to INTERNAL_SERVER_ERROR.
                    JSONObject serverResponse = new JSONObject(response);
                    String serverErrorCode = serverResponse.getString("licenseInfo");
                    if (serverErrorCode.isEmpty())
                    {
                        callback.onFail(LicenseManagerErrors.Errors.INTERNAL_SERVER_ERROR);
                        return;
                    }

                    // The subclass decodes the server code; for example, a code that decodes to
                    // 0x0005 becomes EXPIRED_TIME.
                    callback.onFail(translateServerErrorCode(serverErrorCode));
                    return;
                }
                catch (Exception e)
                {
                    callback.onFail(LicenseManagerErrors.Errors.INTERNAL_SERVER_ERROR);
                }
                break;

            // 404 is reported as a communication failure, not as a server error code.
            case ServerResponse.CODE_INVALID_CUSTOMER:
                callback.onFail(LicenseManagerErrors.Errors.CANNOT_COMMUNICATE_WITH_SERVER);
                break;

            default:
            {
                switch (state)
                {
                    case EXPECTING_TOKEN:
                    {
                        String challenge, token;
                        try
                        {
                            JSONObject serverResponse = new JSONObject(response);
                            challenge = serverResponse.getString("challenge");
                            // The token is a nested JSON object and is forwarded as its serialized
                            // text.
                            token = serverResponse.getJSONObject("token").toString();
                            if (challenge.isEmpty() || token.isEmpty())
                            {
                                callback.onFail(LicenseManagerErrors.Errors.INVALID_TOKEN_RESPONSE);
                                return;
                            }
                        }
                        catch (JSONException e)
                        {
                            callback.onFail(LicenseManagerErrors.Errors.INVALID_TOKEN_RESPONSE);
                            return;
                        }

                        try
                        {
                            // Changed before sending for the same reason as EXPECTING_TOKEN: the
                            // reply is processed during the send.
                            state = State.EXPECTING_ACTIVATION;

                            sendActivationRequest(token, challenge);
                        }
                        catch (Exception e)
                        {
                            // Failure when creating or sending the activation request
                            callback.onFail(LicenseManagerErrors.Errors.CANNOT_CREATE_ACTIVATION_REQUEST);
                        }
                        break;
                    }

                    case EXPECTING_ACTIVATION:
                    {
                        // The activation reply body itself is the license data that gets checked
                        // and, when accepted for storing, saved.
                        performActivation(response);
                        break;
                    }

                    default:
                        // Reached when a reply arrives while the state is IDLE.
                        callback.onFail(LicenseManagerErrors.Errors.INVALID_STATUS);
                }
                break;
            }
        }
    }

    /**
     * Implemented by subclasses; LicenseManager answers from the core and returns false if that
     * throws.
     */
    public abstract boolean hasValidLicense();

    public void deleteLicenseInformation()
    {
        licenseFileStorage.delete();
    }

    /**
     * May throw; performActivation maps any exception to INVALID_LICENSE_DATA.
     */
    protected abstract ActivationResult checkActivation(String licenseData) throws Exception;

    protected abstract LicenseManagerErrors.Errors translateServerErrorCode(String serverErrorCode);

    public abstract String getIdHash();

    protected abstract void sendTokenRequest() throws Exception;

    protected abstract void sendActivationRequest(String token, String challenge) throws Exception;

    protected void sendRequestToServer(String path, String postData)
    {
        // The path is joined with a single slash: a serverUrl of X and the path tokenrequest give
        // X/tokenrequest.
        String fullUrl = serverUrl + "/" + path;

        // execute blocks until the POST completes and calls processResponse before returning, so
        // the whole flow runs on the caller's thread.
        new ServerRequest(this, SERVER_REQUEST_TIMEOUT_MS).execute("POST", fullUrl, postData);
    }
};
