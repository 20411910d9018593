/*
 * Checked exception that only carries a message string.
 */
package tools.net;

public class InvalidFormatException extends Exception {
	public InvalidFormatException(String s){
		super(s);
	}
}
