/*
 * Holds the shared "OK" status code string.
 */
package obvatia.rest.apigateway.utils;

public class ErrorCodes {

	public static final String CODE_OK = "OK";
}
