/*
 * Sends GET requests through one shared OkHttp client and hands each response to a subclass.
 * getAsync and getWithParams store the headers and callback, then call enqueue; enqueue builds and
 * sends the call and routes failures to onError. Each instance tracks only its latest call, and
 * reset cancels it before a new one is sent.
 */
package app.http;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Asynchronous GET over OkHttp. Every response goes to handleResponse; a failed call or an
 * exception thrown there goes to the callback's onError. The callback may be null.
 */
public abstract class Request<T> {

    /**
     * Static, so all requests share one client and its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Static too: setUserAgent changes the header for every later request of every subclass.
     */
    private static String userAgent = System.getProperty("http.agent");

    private Map<String, String> headers;
    private Callback<T> callback;
    private Call call;

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public void getAsync(String url, Callback<T> callback) {
        getWithParams(url, null, callback);
    }

    public void getWithParams(String url, Map<String, String> headers, Callback<T> callback) {
        // Cancels this instance's previous call, whose callback then hears an onFailure and so an
        // onError.
        reset();
        this.headers = headers;
        this.callback = callback;
        enqueue(url);
    }

    /**
     * Sends a GET to url with the headers and callback of the last getWithParams.
     */
    public void enqueue(String url) {
        // Captured so this call reports to the callback current when it was sent, even if a later
        // getWithParams replaces the field.
        final Callback<T> callback = this.callback;
        try {
            // Builder.url throws IllegalArgumentException for a malformed URL; the catch below
            // turns it into onError.
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url);
            if (userAgent != null) {
                builder.header("User-Agent", userAgent);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
            call = client.newCall(builder.build());
        } catch (Exception e) {
            onError(callback, e);
            return;
        }
        // OkHttp runs these callbacks on its own threads, not the main thread.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onError(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The response is handed over unclosed; closing it is left to handleResponse.
                    handleResponse(response, callback);
                } catch (Exception e) {
                    onError(callback, e);
                }
            }
        });
    }

    public void get(String url) {
        // With a null callback, onError reports nothing, but handleResponse still receives the
        // null callback.
        getAsync(url, null);
    }

    /**
     * Cancels the call in flight, if any.
     */
    public void reset() {
        if (call != null) {
            call.cancel();
        }
    }

    protected abstract void handleResponse(Response response, Callback<T> callback) throws Exception;

    private static <T> void onError(Callback<T> callback, Throwable error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}
