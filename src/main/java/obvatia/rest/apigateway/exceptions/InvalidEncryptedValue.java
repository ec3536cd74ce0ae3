/*
 * A checked exception with no members of its own, so callers must declare or catch it.
 */
package obvatia.rest.apigateway.exceptions;

public class InvalidEncryptedValue extends Exception 
{

}
