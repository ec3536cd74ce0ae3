package obvatia.rest.apigateway.entities;

/**
 * The right that a call needs, derived from its HTTP method.
 */
public enum UserAccess {
    GET,
    CREATE,
    UPDATE,
    DELETE;
}
