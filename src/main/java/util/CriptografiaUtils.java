/*
 * Turns text into Base64 AES ciphertext and back with one fixed key built once and shared by both
 * methods.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/* Cifra simétrica (AES) do parâmetro gravado em PARAMETRO.PARAMETROCEFASCOMANDA, em texto Base64. */
public class CriptografiaUtils {

	private static final SecretKeySpec CHAVE = new SecretKeySpec(
			"WebServiceComand".getBytes(StandardCharsets.UTF_8), "AES");

	public static String encrypt(String texto) throws Exception {
		// A new Cipher is made on each call because Cipher instances hold state and are not thread
		// safe.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, CHAVE);
		return Base64.getEncoder().encodeToString(cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String texto) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, CHAVE);
		// Input that is not valid Base64 makes decode throw IllegalArgumentException before
		// decryption starts.
		return new String(cipher.doFinal(Base64.getDecoder().decode(texto)), StandardCharsets.UTF_8);
	}
}
