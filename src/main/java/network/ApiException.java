package network;

/**
 * A request that could not be sent, or whose answer could not be read as JSON.
 */
public class ApiException extends Exception {

    public ApiException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
