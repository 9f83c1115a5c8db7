package org.talvador.licensemanager.signature;

// Class that keep status codes that returns the server
class ServerResponse
{
    /**
     * Only CODE_INVALID_CUSTOMER has its own branch in processResponse; the other codes go through
     * the state handling.
     */
    public static final int CODE_OK = 200; // OK
    public static final int CODE_LICENSE_EXPIRED = 410; // Error when the licence is expired
    public static final int CODE_DEVICES_OVERPASS = 406; // Error when the number devices associated to license is superior than expected
    public static final int CODE_INVALID_CUSTOMER = 404; // Error when the customer is not valid
};
