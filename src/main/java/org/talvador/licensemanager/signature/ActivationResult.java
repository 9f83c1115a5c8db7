/*
 * Outcomes of a license check; performActivation maps each to a callback error, saving data on
 * OK_STORE.
 */
package org.talvador.licensemanager.signature;

public enum ActivationResult
{
    OK,
    OK_STORE,
    INVALID_LICENSE_TYPE,
    EXPIRED_TIME,
    INVALID_ID,
    INVALID_INSTANCE_ID,
    INVALID_PACKAGE,
    INVALID_TOKEN,
    INVALID_SIGNATURE,
    SERVER_ERROR,
    EXPIRED_RENEWABLE,
    ERROR
}
