/*
 * Translates server error code strings into the client's Errors values and defines that enum.
 * Several server codes share one client error. Any code not in the table falls back to
 * INTERNAL_SERVER_ERROR.
 */
package org.talvador.licensemanager.signature;

import java.util.HashMap;
import java.util.Map;

public class LicenseManagerErrors
{
    private static final Map<String, Errors> errorCodeMap;
    static
    {
        // Filled once in this static block and only read afterwards.
        errorCodeMap = new HashMap<>();

        // Server errors
        errorCodeMap.put("0x0000", Errors.INTERNAL_SERVER_ERROR);
        errorCodeMap.put("0x0001", Errors.ACTIVATION_ERROR);
        errorCodeMap.put("0x0002", Errors.INVALID_LICENSE_DATA);
        errorCodeMap.put("0x0003", Errors.INVALID_TOKEN);
        errorCodeMap.put("0x0004", Errors.INVALID_LICENSE_DATA);
        errorCodeMap.put("0x0005", Errors.EXPIRED_TIME);
        errorCodeMap.put("0x0006", Errors.ACTIVATION_ERROR);
        errorCodeMap.put("0x0007", Errors.INTERNAL_SERVER_ERROR);
        errorCodeMap.put("0x0008", Errors.INTERNAL_SERVER_ERROR);
        errorCodeMap.put("0x0009", Errors.INTERNAL_SERVER_ERROR);
        errorCodeMap.put("0x000A", Errors.INTERNAL_SERVER_ERROR);
        errorCodeMap.put("0x000B", Errors.INVALID_TOKEN);
        errorCodeMap.put("0x000C", Errors.INVALID_LICENSE_DATA);
        errorCodeMap.put("0x000D", Errors.INVALID_LICENSE_DATA);
        errorCodeMap.put("0x000E", Errors.INTERNAL_SERVER_ERROR);
        errorCodeMap.put("0x000F", Errors.INVALID_LICENSE_DATA);
        errorCodeMap.put("0x0010", Errors.EXPIRED_TIME);
    }

    public static Errors getErrorCode(String serverErrorCode)
    {
        // Lookup is exact and case-sensitive: 0x000B gives INVALID_TOKEN, while 0x000b misses and
        // yields INTERNAL_SERVER_ERROR.
        Errors errorCode = errorCodeMap.get(serverErrorCode);

        if (errorCode != null)
            return errorCode;
        else
            return Errors.INTERNAL_SERVER_ERROR;
    }

    /**
     * Covers both local failures reported by LicenseClientCommon and translated server codes.
     */
    public enum Errors
    {
        INVALID_STATUS,
        INVALID_REQUEST,
        INTERNAL_SERVER_ERROR,
        INVALID_LICENSE_DATA,
        CANNOT_SEND_TOKEN_REQUEST,
        CANNOT_INITIALIZE_LICENSE_MANAGER,
        CANNOT_COMMUNICATE_WITH_SERVER,
        INVALID_TOKEN_RESPONSE,
        CANNOT_CREATE_ACTIVATION_REQUEST,
        INVALID_LICENSE_TYPE,
        EXPIRED_TIME,
        INVALID_ID,
        INVALID_INSTANCE_ID,
        INVALID_PACKAGE,
        INVALID_TOKEN,
        INVALID_SIGNATURE,
        ACTIVATION_ERROR
    }
}
