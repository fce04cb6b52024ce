/*
 * Request methods ApiExecutor can send, with name() used as the HTTP verb.
 */
package network;

public enum HttpMethod {
    POST
}
