/*
 * Checked exception whose four constructors pass the message and the cause straight to Exception.
 */
package br.com.alravik.tec.exception;

public class TecException extends Exception {

	private static final long serialVersionUID = 1L;

	public TecException() {
		super();
	}

	public TecException(String message, Throwable cause) {
		super(message, cause);
	}

	public TecException(String message) {
		super(message);
	}

	public TecException(Throwable cause) {
		super(cause);
	}
}
