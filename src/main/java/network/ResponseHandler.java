/*
 * Receives one ApiExecutor.execute outcome on the main thread: the parsed object, or the error.
 */
package network;

public interface ResponseHandler<T> {

    void onSuccess(T response);

    void onError(ApiException e);
}
