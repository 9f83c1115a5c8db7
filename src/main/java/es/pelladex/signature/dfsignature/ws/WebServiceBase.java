/*
 * Base for web service clients that hold a URL, a Context and a Token, and that run service
 * methods only once a usable token is present. executeMethod goes through ensureToken, which
 * either reuses the stored token or runs GetNewTokenBussines through doTokenBussines. The method
 * itself then runs as an ExecuteMethodTask on AsyncTask's serial executor. Both tasks receive a
 * one-element array holding this instance. Their callbacks copy the token found there back onto
 * this object before notifying the caller.
 */
package es.pelladex.signature.dfsignature.ws;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

public abstract class WebServiceBase {
    Token token = null;
    String url = null;
    Context c = null;

    /**
     * Method type codes passed as methodType to shouldEncryptMethod and shouldDencryptMethod,
     * which autobox them and look them up in the token's encryptOut and decryptIn collections.
     */
    public static int METH_SinDeterminar = 0;
    public static int METH_ObtenerConfiguracion = 1;
    public static int METH_EstablecerToken = 2;
    public static int METH_ComprobarToken = 3;

    public WebServiceBase(Context c, String serviceURL) {
        this.c = c;
        this.url = serviceURL;
    }

    public String getURL() {
        return this.url;
    }

    public String getToken() {
        return this.token.token;
    }

    public interface EnsureTokenCallBack {
        public void done(boolean isLoaded);
    }

    public void checkAvailability(WebServiceAvailableTask.WebServiceAvailableCallBack done) {
        new WebServiceAvailableTask(this.c, this.url, done).doWork();
    }

    public void doTokenBussines(DoTokenBussinesCallBack cb) {
        final WebServiceBase self = this;
        // The array lets the task and this anonymous callback share one slot; the token read from
        // wsHolder[0] becomes this instance's token before cb is told isOk.
        WebServiceBase[] wsHolder = new WebServiceBase[]{this};
        GetNewTokenBussines task = new GetNewTokenBussines(this.c, wsHolder, new DoTokenBussinesCallBack() {
            @Override
            public void done(boolean isOk) {
                self.token = wsHolder[0].token;
                cb.done(isOk);
            }
        }
        );
        task.doWork();
    }

    public void ensureToken(WebServiceBase.EnsureTokenCallBack cb) {
        // A stored token is reused only when it is non-null, its token string is non-empty and
        // claveConfirmada is true; otherwise every call requests a new one.
        if (this.token != null && !this.token.token.isEmpty() && this.token.claveConfirmada) {
            cb.done(true);
        } else {
            this.doTokenBussines(new DoTokenBussinesCallBack() {
                @Override
                public void done(boolean isOk) {
                    cb.done(isOk);
                }
            });
        }
    }

    public Boolean shouldEncryptMethod(int methodType) {
        return this.token.encryptOut.contains(methodType);
    }

    public Boolean shouldDencryptMethod(int methodType) {
        return this.token.decryptIn.contains(methodType);
    }

    public interface DoTokenBussinesCallBack {
        public void done(boolean isOk);
    }
    public void executeMethod(int method, HashMap<String, String> params, ExecuteMethodCallback cb) {
        final WebServiceBase self = this;
        this.ensureToken(new WebServiceBase.EnsureTokenCallBack() {
            @Override
            public void done(boolean isLoaded) {
                if (isLoaded) {
                    WebServiceBase[] wsHolder = new WebServiceBase[]{self};
                    // SERIAL_EXECUTOR runs AsyncTasks one after another across the process, so
                    // concurrent executeMethod calls run their method tasks in submission order;
                    // success and failure both copy the token back from the holder first.
                    new ExecuteMethodTask(self.c, wsHolder, method, params, new ExecuteMethodCallback() {
                        @Override
                        public void success(WebServiceResponse response) {
                            self.token = wsHolder[0].token;
                            cb.success(response);
                        }

                        @Override
                        public void failed(Exception ex) {
                            self.token = wsHolder[0].token;
                            cb.failed(ex);
                        }
                    }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    cb.failed(new Exception("Could not obtain a token."));
                }

            }
        });
    }
}
