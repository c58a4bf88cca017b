/*
 * Provides four adapter operations: Encrypt, Decrypt, GenerateSharedKey and
 * GenerateInitializationVector, all reading one shared AesConfiguration bean. Encrypt takes the
 * document's raw bytes and returns Base64 ciphertext as UTF-8 text/plain. Decrypt Base64-decodes
 * the document's text and returns the plaintext with the configured encoding and MIME type. For
 * CBC transformations, two helpers initialise the cipher with an IV and add or strip a prepended
 * IV; other transformations are initialised with the key alone. Each operation wraps exceptions
 * from its body in AdapterExecutionException with its own message.
 */
package de.lanritro.integration.adapter.aes;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterIcon;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.ArrayUtils;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
	displayName = "AES Encryption", 
	category = "Security", 
	description = "Encrypts and decrypts input data with the AES encryption algorithm.", 
	version = "1.0.0",
	configurationBeanClass = AesConfiguration.class 
)
@AdapterIcon(
	icon16 = "/de/lanritro/adaptericons/aes/aes_16.png",
	icon24 = "/de/lanritro/adaptericons/aes/aes_24.png",
	icon32 = "/de/lanritro/adaptericons/aes/aes_32.png",
	icon48 = "/de/lanritro/adaptericons/aes/aes_48.png"
)
public class AesEncryption extends BaseAdapter {
	/**
	 * Each format below inserts the cause's message through %s; a cause with a null message
	 * produces "(null)".
	 */
	static final String MISSING_ADAPTER_INPUT = "The adapter needs an input document.";

	static final String ENCRYPT_FAILED = "Failed to encrypt the input document. (%s).";
	static final String DECRYPT_FAILED = "Failed to decrypt the input document. (%s).";
	static final String GENERATE_KEY_FAILED = "Failed to generate shared key. (%s).";
	static final String INITIALIZATION_VECTOR_FAILED = "Failed to generate initialization vector. (%s).";

	/**
	 * There is one bean per adapter instance, and each operation reads it at call time, so values
	 * set through the setters take effect on the next call.
	 */
	private AesConfiguration config = new AesConfiguration();

	@Override
	public AesConfiguration getConfigurationBean() {
		return config;
	}

	@AdapterOperation(name = "Encrypt")
	public X4Document encrypt(X4Document input) {
		// This check runs before the try block, so a null document gets MISSING_ADAPTER_INPUT
		// itself rather than the ENCRYPT_FAILED wrapper.
		checkInput(input);
		
		try {
			Cipher cipher = Cipher.getInstance(config.getCipherAlgorithm());
			// A null or non-Base64 shared key throws here, inside the try block.
			SecretKeySpec skeySpec = new SecretKeySpec(Base64.getDecoder().decode(config.getSharedKey()), "AES");

			byte[] encrypted;
			// Cipher.getAlgorithm returns the transformation as requested, so the branch follows
			// the configured string.
			if (isCipherBlockChaining(cipher.getAlgorithm())) {
				encrypted = encryptWithInitVector(input, cipher, skeySpec);
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				// With PKCS5 padding the output grows to the next multiple of 16 bytes: 20 bytes
				// become 32, and 16 bytes also become 32 because a full padding block is added.
				encrypted = cipher.doFinal(input.getAsByteArray());
			}

			// Base64 encode the encrypted data
			return X4DocumentFactory.createX4Document(Base64.getEncoder().encode(encrypted),
					StandardCharsets.UTF_8.name(), "text/plain");
		} catch (Exception e) {
			throw new AdapterExecutionException(String.format(ENCRYPT_FAILED, e.getMessage()), e);
		}
	}

	@AdapterOperation(name = "Decrypt")
	public X4Document decrypt(X4Document input) {
		checkInput(input);

		try {
			// The basic decoder rejects characters outside the Base64 alphabet, so line breaks in
			// the input make decryption fail.
			byte[] inputAsByteArray = Base64.getDecoder().decode(input.getAsString());

			Cipher cipher = Cipher.getInstance(config.getCipherAlgorithm());
			SecretKeySpec skeySpec = new SecretKeySpec(Base64.getDecoder().decode(config.getSharedKey()), "AES");

			byte[] crypt;
			if (isCipherBlockChaining(cipher.getAlgorithm())) {
				// The helper only initialises the cipher and returns the ciphertext part, so both
				// branches must call init before the shared doFinal below.
				crypt = decryptWithInitVector(inputAsByteArray, cipher, skeySpec);
			} else {
				crypt = inputAsByteArray;
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			}

			// With PKCS5 padding, a wrong key or IV usually shows up here as a
			// BadPaddingException.
			byte[] decrypted = cipher.doFinal(crypt);

			return X4DocumentFactory.createX4Document(decrypted, config.getEncoding(), config.getMimeType());
		} catch (Exception e) {
			throw new AdapterExecutionException(String.format(DECRYPT_FAILED, e.getMessage()), e);
		}
	}

	@AdapterOperation(name = "GenerateSharedKey")
	public X4Document generateSharedKey() {
		try {
			// This operation takes no input document, so it needs no checkInput call.
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(config.getKeyAlgorithm());

			KeySpec keySpec = null;
			// DESedeKeySpec needs at least 24 password bytes, or its constructor throws
			// InvalidKeyException.
			if ("DESede".equals(secretKeyFactory.getAlgorithm())) {
				keySpec = new DESedeKeySpec(config.getPassword().getBytes());
			} else {
				keySpec = new PBEKeySpec(config.getPassword().toCharArray(), Base64.getDecoder().decode(config.getSalt()),
						config.getKeyIteration(), config.getKeyLength());
			}

			SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);

			return X4DocumentFactory.createX4Document(Base64.getEncoder().encode(secretKey.getEncoded()),
					StandardCharsets.UTF_8.name(), "text/plain");
		} catch (Exception e) {
			throw new AdapterExecutionException(String.format(GENERATE_KEY_FAILED, e.getMessage()), e);
		}
	}

	@AdapterOperation(name = "GenerateInitializationVector")
	public X4Document generateInitializationVector() {
		try {
			Cipher cipher = Cipher.getInstance(config.getCipherAlgorithm());

			// AES has a 16-byte block size whatever the key length, so each IV is 16 bytes, which
			// is 24 Base64 characters.
			byte[] initializationVector = new byte[cipher.getBlockSize()];
			// Each call creates a new SecureRandom, so every call returns a fresh random IV.
			SecureRandom secureRandom = new SecureRandom();
			secureRandom.nextBytes(initializationVector);

			return X4DocumentFactory.createX4Document(Base64.getEncoder().encode(initializationVector),
					StandardCharsets.UTF_8.name(), "text/plain");

		} catch (Exception e) {
			throw new AdapterExecutionException(String.format(INITIALIZATION_VECTOR_FAILED, e.getMessage()), e);
		}
	}

	private void checkInput(X4Document input) {
		if (input == null) {
			throw new AdapterExecutionException(MISSING_ADAPTER_INPUT);
		}
	}

	private boolean isCipherBlockChaining(String cipherAlgorithm) {
		return cipherAlgorithm.startsWith("AES/CBC/");
	}

	private byte[] encryptWithInitVector(X4Document input, Cipher cipher, SecretKeySpec skeySpec)
			throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		// The configured IV is decoded even when prepending, so the prefix written later is this
		// same configured value.
		IvParameterSpec ivspec = new IvParameterSpec(Base64.getDecoder().decode(config.getInitializationVector()));

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);
		byte[] encrypted = cipher.doFinal(input.getAsByteArray());

		if (Boolean.TRUE.equals(config.getPrependInitializationVector())) {
			// ArrayUtils.addAll puts the IV first and the ciphertext after it, the layout
			// decryptWithInitVector expects.
			encrypted = ArrayUtils.addAll(ivspec.getIV(), encrypted);
		}
		return encrypted;
	}

	private byte[] decryptWithInitVector(byte[] inputAsByteArray, Cipher cipher, SecretKeySpec skeySpec)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		byte[] crypt = inputAsByteArray;
		byte[] initializationVector;
		if (Boolean.TRUE.equals(config.getPrependInitializationVector())) {
			// The first block-size bytes are taken as the IV and the rest as ciphertext; for
			// example, 48 decoded bytes split into 16 bytes of IV and 32 of ciphertext. A shorter
			// IV makes init fail, reported as DECRYPT_FAILED.
			initializationVector = ArrayUtils.subarray(inputAsByteArray, 0, cipher.getBlockSize());
			crypt = ArrayUtils.subarray(inputAsByteArray, initializationVector.length, inputAsByteArray.length);
		} else {
			initializationVector = Base64.getDecoder().decode(config.getInitializationVector());
		}
		IvParameterSpec ivspec = new IvParameterSpec(initializationVector);
		// This only initialises the cipher, and decrypt then runs doFinal on the returned bytes.
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);
		return crypt;
	}
}
