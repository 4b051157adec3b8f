/*
 * Unchecked exception that carries only a message for codec errors.
 */
package codec.exception;

@SuppressWarnings("serial")
public class CodecException extends RuntimeException {
	public CodecException(String message) {
		super(message);
	}
}
