/*
 * Checks whether a URL answers an HTTP GET and reports the result through
 * WebServiceAvailableCallBack.onSuccess with true or false. doWork starts an AsyncTask on the
 * thread pool. Its background step builds a Volley StringRequest and adds it to one static
 * RequestQueue that every instance shares. Volley then hands the response or error to the
 * listeners, which call back into the caller. Failures also arrive as onSuccess(false), not
 * through onFailure.
 */
package es.pelladex.signature.dfsignature.ws;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class WebServiceAvailableTask {
    public String URL;
    /**
     * Static, so all instances share one queue; getQueue creates it lazily from the first non-null
     * Context it is given.
     */
    public static RequestQueue checkConnectionQueue;
    private Context context;
    private WebServiceAvailableCallBack callBack = null;

    public WebServiceAvailableTask(Context c, String url, WebServiceAvailableTask.WebServiceAvailableCallBack back) {
        this.URL = url;
        this.callBack = back;
        this.context = c;
    }

    /**
     * Returns null while no queue exists and context is null; once a queue exists, the context
     * argument is ignored.
     */
    public static RequestQueue getQueue(Context context) {
        if (checkConnectionQueue == null &&
                context != null) {
            checkConnectionQueue = Volley.newRequestQueue(context);
        }
        return checkConnectionQueue;
    }

    private void internalWork() {

        final StringRequest request_check = new StringRequest(Request.Method.GET, this.URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        // Any response Volley accepts as successful counts as available; the body
                        // is only printed.
                        callBack.onSuccess(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeouts, connection errors and statuses Volley treats as errors all end
                        // here and report false.
                        error.printStackTrace();
                        try {
                            if (callBack != null)
                                callBack.onSuccess(false);
                        } catch (Exception ex) {
                            if (callBack != null)
                                callBack.onSuccess(false);
                        }
                    }
                });
        // Volley's DefaultRetryPolicy: 5000 ms initial timeout, one retry, and backoff multiplier
        // 1, which doubles the timeout on the retry, so the first try waits up to 5000 ms and the
        // retry up to 10000 ms before the error listener runs.
        request_check.setRetryPolicy(
                new DefaultRetryPolicy(
                        5000,
                        1,
                        1f
                )
        );
        WebServiceAvailableTask.getQueue(this.context).add(request_check);
    }

    public interface WebServiceAvailableCallBack {
        public void onSuccess(Boolean status);

        public void onFailure(Exception ex);
    }

    public void doWork() {
        // The background thread only builds and enqueues the request, so doWork returns before any
        // result; Volley delivers the result to the listeners later.
        this.new AsyncWork().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class AsyncWork extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            internalWork();
            return null;
        }
    }

}
