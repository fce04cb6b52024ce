package network;

/**
 * How a request's parameters are sent: FORM (the default) as form fields, JSON as one object.
 */
public enum ContentType {
    FORM,
    JSON
}
