/*
 * Records the outcome of one activation and lets a waiting thread block until onSuccess or onFail
 * runs. The semaphore is static, so its permit is shared by every Callback instance.
 */
package org.talvador.licensemanager.signature;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Callback
{
    private static Semaphore semaphore = new Semaphore(0, true);

    public static enum Result
    {
        UNKNOWN,
        SUCCESS,
        FAIL
    }

    public LicenseManagerErrors.Errors errorCode = null;
    public Result result = Result.UNKNOWN;

    public void onSuccess()
    {
        result = Result.SUCCESS;
        semaphore.release();
    }

    public void onFail(LicenseManagerErrors.Errors resultErrrorCode)
    {
        result = Result.FAIL;
        errorCode = resultErrrorCode;
        semaphore.release();
    }

    /**
     * Waits up to timeoutMs for a permit and returns without any signal on timeout, leaving result
     * UNKNOWN if nothing has reported. The permit is released again, so later waits return at
     * once.
     */
    public void waitCallback(long timeoutMs) throws InterruptedException
    {
        semaphore.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
        semaphore.release();
    }

};
