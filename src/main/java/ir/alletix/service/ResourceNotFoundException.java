/*
 * An unchecked exception with no fields or message of its own.
 */
package ir.alletix.service;

public class ResourceNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
