/*
 * Wraps one AES key, given as Base64, in a pair of ciphers built once in the constructor. encrypt
 * and decrypt convert between UTF-8 text and Base64 ciphertext, and both return null on any
 * failure.
 */
package app.core;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;
import org.apache.commons.codec.binary.Base64;

/*
	Encrypts and decrypts strings with AES using a Base64-encoded key.
*/
public class AesCipher {

	private final String algorithm = "AES";
	private SecretKeySpec secretKey = null;
	private Cipher encryptCipher = null;
	private Cipher decryptCipher = null;

	@SneakyThrows
	public AesCipher(String rawKey) {
		// Any exception here, such as a decoded key of a length AES rejects, escapes unchecked
		// through SneakyThrows.
		secretKey = new SecretKeySpec(Base64.decodeBase64(rawKey), algorithm);
		encryptCipher = Cipher.getInstance(algorithm);
		encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
		decryptCipher = Cipher.getInstance(algorithm);
		decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
	}

	public String encrypt(String text) {
		try {
			byte[] bytes = encryptCipher.doFinal(text.getBytes("utf-8"));
			return Base64.encodeBase64String(bytes);
		} catch (Exception x) {
		}
		return null;
	}

	public String decrypt(String encodedText) {
		try {
			byte[] bytes = decryptCipher.doFinal(Base64.decodeBase64(encodedText));
			return new String(bytes, "utf-8");
		} catch (Exception x) {
		}
		return null;
	}

}
