/*
 * Integer error codes; the test expects REGISTER_NOT_SUCCESSFULL in a refused registration
 * broadcast's "error" extra.
 */
package ir.alletix.service;

public class ErrorCodes {

	public static final int REGISTER_NOT_SUCCESSFULL = 1;
	public static final int ALIAS_ERROR = 2;

}
