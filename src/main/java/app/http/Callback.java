/*
 * Receives the outcome of a Request: onSuccess with the handled result, or onError with the
 * failure.
 */
package app.http;

public interface Callback<T> {
    void onSuccess(T response);

    void onError(Throwable error);
}
