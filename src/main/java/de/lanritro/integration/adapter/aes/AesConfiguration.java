/*
 * Holds the settings that AesEncryption reads each time one of its operations runs. Each field is
 * declared as an adapter parameter with a display name, data type, description and, for some, a
 * default value, and has a plain getter and setter. Password, salt, key algorithm, key length and
 * iterations feed only GenerateSharedKey. The cipher, shared key, IV and prepend flag feed Encrypt
 * and Decrypt, and encoding and MIME type label only Decrypt's output. Key, salt and IV are kept
 * as Base64 text and decoded by the adapter on every call.
 */
package de.lanritro.integration.adapter.aes;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class AesConfiguration {

	/**
	 * GenerateSharedKey uses the password as characters in a PBEKeySpec, or as raw bytes for
	 * DESede; a null password makes that operation fail with GENERATE_KEY_FAILED.
	 */
	@AdapterParameter(displayName = "Password", dataType = AdapterParameterDataType.PASSWORD, description = "For GenerateSharedKey: The password that should be used for generating the shared key.", optional = true)
	private String password;

	/**
	 * The salt is Base64-decoded only on the PBEKeySpec branch, and the DESede branch ignores it;
	 * text that is not valid Base64 makes the decoder throw, and the error is wrapped the same
	 * way.
	 */
	@AdapterParameter(displayName = "Salt", dataType = AdapterParameterDataType.STRING, description = "For GenerateSharedKey: The salt (Base64 encoded) that should be used for generating the shared key.", optional = true)
	private String salt;

	/**
	 * This name goes to SecretKeyFactory.getInstance, and the name the factory reports picks the
	 * key spec: exactly "DESede" picks DESedeKeySpec, and any other name picks PBEKeySpec.
	 */
	@AdapterParameter(displayName = "KeyAlgorithm", dataType = AdapterParameterDataType.STRING, description = "For GenerateSharedKey: The algorithm that should be used for generating the shared key.", defaultValue = "PBKDF2WithHmacSHA256", optional = true)
	private String keyAlgorithm;

	/**
	 * The length is in bits and is passed to PBEKeySpec; with the PBKDF2 default, 256 gives a
	 * 32-byte key, which is 44 Base64 characters. The listed values match AES's 16, 24 and 32 byte
	 * keys.
	 */
	@AdapterParameter(displayName = "KeyLength", dataType = AdapterParameterDataType.ARRAY, description = "For GenerateSharedKey: The key length that should be used for generating the shared key.", defaultValue = "256", optional = true)
	@AllowedPropertiesValue(value = {
			@AllowedPropertyValue(displayName = "256", value = "256"),
			@AllowedPropertyValue(displayName = "192", value = "192"),
			@AllowedPropertyValue(displayName = "128", value = "128"), })
	private Integer keyLength;

	/**
	 * The iteration count is unboxed into PBEKeySpec, so null makes the PBE branch throw and be
	 * reported as GENERATE_KEY_FAILED.
	 */
	@AdapterParameter(displayName = "KeyIteration", dataType = AdapterParameterDataType.INTEGER, description = "For GenerateSharedKey: The iterations that should be used for generating the shared key.", optional = true, defaultValue = "65536")
	private Integer keyIteration;
	
	
	/**
	 * This transformation is passed to Cipher.getInstance, and only the prefix "AES/CBC/" selects
	 * the IV path. That check is case-sensitive, so the value must keep the uppercase form listed.
	 * The NOPADDING variants need input whose length is a multiple of 16 bytes, or doFinal throws.
	 */
	@AdapterParameter(displayName = "CipherAlgorithm", dataType = AdapterParameterDataType.ARRAY, description = "The algorithm that should be used for encrypt / decrypt.", optional = true, defaultValue = "AES/CBC/PKCS5PADDING")
	@AllowedPropertiesValue(value = {
			@AllowedPropertyValue(displayName = "AES/CBC/PKCS5PADDING", value = "AES/CBC/PKCS5PADDING"),
			@AllowedPropertyValue(displayName = "AES/CBC/NOPADDING", value = "AES/CBC/NOPADDING"),
			@AllowedPropertyValue(displayName = "AES/ECB/PKCS5PADDING", value = "AES/ECB/PKCS5PADDING"),
			@AllowedPropertyValue(displayName = "AES/ECB/NOPADDING", value = "AES/ECB/NOPADDING"), })
	private String cipherAlgorithm;

	/**
	 * This is decoded into an AES SecretKeySpec; the decoded length must be 16, 24 or 32 bytes, or
	 * cipher.init rejects the key. GenerateSharedKey's output already has this form.
	 */
	@AdapterParameter(displayName = "SharedKey", dataType = AdapterParameterDataType.STRING, description = "The shared key (Base64 encoded) to encrypt / decrypt the input data. Can be optained with GenerateSharedKey operation.", optional = true)
	private String sharedKey;

	/**
	 * The IV is used only by CBC transformations, for encrypting, and for decrypting when the IV
	 * is not prepended. It must decode to 16 bytes, the AES block size.
	 */
	@AdapterParameter(displayName = "InitializationVector", dataType = AdapterParameterDataType.STRING, description = "The initialization vector (Base64 encoded) to encrypt / decrypt the input data. The Length must match to the cipher algorithm. Can be optained by GenerateInitializationVector operation.", optional = true)
	private String initializationVector;

	/**
	 * Only Boolean.TRUE turns this on, and null acts as false. For example, a 16-byte IV prepended
	 * to 32 bytes of ciphertext gives 48 bytes, which is 64 Base64 characters.
	 */
	@AdapterParameter(displayName = "PrependInitializationVector", dataType = AdapterParameterDataType.BOOLEAN, description = "The initialization vector should be set as prefix to the encrypted data.", optional = true, defaultValue = "false")
	private Boolean prependInitializationVector;

	/**
	 * Decrypt passes this value unchanged to createX4Document; Encrypt and both generators always
	 * produce UTF-8 output.
	 */
	@AdapterParameter(displayName = "Encoding", dataType = AdapterParameterDataType.STRING, description = "For Decrypt: The encoding of the decrypted data.", optional = true, defaultValue = "UTF-8")
	private String encoding;

	/**
	 * Decrypt uses this as given, while the other operations always label their output
	 * "text/plain".
	 */
	@AdapterParameter(displayName = "MimeType", dataType = AdapterParameterDataType.STRING, description = "For Decrypt: The mime type of the decrypted data.", optional = true, defaultValue = "text/plain")
	private String mimeType;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public String getKeyAlgorithm() {
		return keyAlgorithm;
	}

	public void setKeyAlgorithm(String keyAlgorithm) {
		this.keyAlgorithm = keyAlgorithm;
	}

	public Integer getKeyLength() {
		return keyLength;
	}

	public void setKeyLength(Integer keyLength) {
		this.keyLength = keyLength;
	}

	public Integer getKeyIteration() {
		return keyIteration;
	}

	public void setKeyIteration(Integer keyIteration) {
		this.keyIteration = keyIteration;
	}

	public String getCipherAlgorithm() {
		return cipherAlgorithm;
	}

	public void setCipherAlgorithm(String cipherAlgorithm) {
		this.cipherAlgorithm = cipherAlgorithm;
	}

	public String getSharedKey() {
		return sharedKey;
	}

	public void setSharedKey(String sharedKey) {
		this.sharedKey = sharedKey;
	}

	public String getInitializationVector() {
		return initializationVector;
	}

	public void setInitializationVector(String initVector) {
		this.initializationVector = initVector;
	}

	public Boolean getPrependInitializationVector() {
		return prependInitializationVector;
	}

	public void setPrependInitializationVector(Boolean prependInitializationVector) {
		this.prependInitializationVector = prependInitializationVector;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

}
