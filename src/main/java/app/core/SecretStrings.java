/*
 * Decrypts three stored strings with AesCipher and a fixed key when the class loads. Any failure
 * prints the exception and ends the process with status -1, so readers only ever see decrypted
 * values.
 */
package app.core;

public class SecretStrings {
	final public static String  cipherKey      = "xGL7n2D9NwWQgVtRGhQs/Q==";
	public static String secretOne     = "ydzmcTXwLI1ro6NdEbMnqi==";
	public static String secretTwo     = "tbunHVgMdYcObgRqCb5qdS==";
	public static String secretThree     = "EN5nYdPYmWLgnuh+3FjOzj==";
	
	static {
		try {
			final AesCipher aesCipher = new AesCipher(cipherKey);
			secretOne = aesCipher.decrypt(secretOne);
			secretTwo = aesCipher.decrypt(secretTwo);
			secretThree = aesCipher.decrypt(secretThree);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			System.exit(-1);
		}
	}
	
}
