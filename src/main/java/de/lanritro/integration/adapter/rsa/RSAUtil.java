package de.lanritro.integration.adapter.rsa;

import com.Ostermiller.util.Base64;

import de.lanritro.integration.logging.i18n.ResourceBundle;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.text.MessageFormat;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless helpers except for the logger, which is set only by init.
 */
public class RSAUtil {
    protected static final String ALGORITHM = "RSA";
    /**
     * This stays null until init runs. encrypt and decrypt dereference it, so calling them first
     * throws NullPointerException.
     */
    protected static Logger logger;
    private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

    /**
     * Constructor is private since there is no need to create and concrete instance
     * of this class.
     */
    private RSAUtil() {
    }

    /**
     * This method must be called before any other method of this class is used,
     * since it registers the provider and sets up the logger.
     */
    public static void init() {
        // Security.addProvider returns -1 and changes nothing when a provider of that name is
        // already installed, so calling init repeatedly adds no duplicates.
        Security.addProvider(new BouncyCastleProvider());
        logger = LoggerFactory.getLogger(RSAUtil.class);
    }

    /**
     * Loads the keyStore information from the file that is present at filePath,
     * the given password is used to decrypt the file.
     *
     * @param filePath the absolute File path to the key store file including the
     *                 filename.
     * @param password the password to decrypt the file.
     */
    public static KeyStore loadKeyStore(String filePath, char[] password)
            throws Exception {
        // The file must be a JCEKS keystore, or load fails.
        KeyStore keystore = KeyStore.getInstance("JCEKS");

        // The stream is closed even when load throws, for example on a wrong password.
        try (FileInputStream in = new FileInputStream(filePath)) {
            // With a null password the keystore is loaded without its integrity check.
            keystore.load(in, password);
        }
        return keystore;
    }

    /**
     * This method is used for getting the public key out of the key store
     *
     * @param keystore  the key store itself
     * @param alias     the alias the certificate is stored with
     */
    public static PublicKey getPublicKey(KeyStore keystore, String alias)
            throws Exception {
        // get my certificate
        Certificate cert = keystore.getCertificate(alias);
        // The alias must name an entry that has a certificate. Otherwise getCertificate returns
        // null and this line throws NullPointerException.
        return cert.getPublicKey();
    }

    /**
     * This method is used for getting the private key out of the key store
     *
     * @param keystore           the key store itself
     * @param alias              the alias the certificate is stored with
     * @param privateKeyPassword the password to the private key
     */
    public static Key getPrivateKey(KeyStore keystore, String alias, char[] privateKeyPassword)
            throws Exception {
        // now get myPrivateKey
        return keystore.getKey(alias, privateKeyPassword);
    }

    /**
     * This method is used for encrypting with a given key
     *
     * @param text the text to encrypt
     * @param key  the key to use
     */
    public static byte[] encrypt(byte[] text, Key key)
            throws Exception {
        // PKCS#1 v1.5 padding limits one block of plaintext to the modulus length minus 11 bytes.
        // For example, a 2048-bit key allows 256 − 11 = 245 bytes.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("\nProvider is: " + cipher.getProvider().getInfo());
                logger.debug("\nStart encryption with public key");
            }
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(text);
        } catch (ArrayIndexOutOfBoundsException ex) {
            logger.error(MessageFormat.format(BUNDLE.getString("too_much_data_for_rsa"), ex.getMessage()
                    , cipher.getBlockSize()));
            return null;
        }
    }

    /**
     * This method is used for encrypting a given text with a given key
     *
     * @param text the text to encrypt
     * @param key  the key to use
     */
    public static String encrypt(String text, Key key)
            throws Exception {
        String encryptedText = null;
        // The text is encoded as UTF-8 before encryption, and the ciphertext is returned as
        // Base64, or null as the byte form gives it.
        byte[] cipherText = encrypt(text.getBytes("UTF8"), key);
        encryptedText = cipherText == null ? null : encodeBASE64(cipherText);
        logger.debug("Enctypted text is: " + encryptedText);
        return encryptedText;
    }

    /**
     * This method is used for decrypting an incoming byte-array with a given key
     *
     * @param text the text to decrypt
     * @param key  the key to use
     */
    public static byte[] decrypt(byte[] text, Key key)
            throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        try {
            logger.debug("Start decryption");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(text);
        } catch (ArrayIndexOutOfBoundsException ex) {
            logger.error(MessageFormat.format(BUNDLE.getString("too_much_data_for_rsa"), ex.getMessage()
                    , cipher.getBlockSize()));
            return null;
        }
    }

    /**
     * This method is used for decrypting a BASE64 encoded text with a given key
     *
     * @param text the text to decrypt
     * @param key  the key to use
     */
    public static String decrypt(String text, Key key)
            throws Exception {
        // decrypt the text using the given key
        byte[] decryptedText = decrypt(decodeBASE64(text),
                key);
        // The decrypted bytes are read back as UTF-8, matching the String form of encrypt; null
        // stays null.
        String result = decryptedText == null ? null : new String(decryptedText, "UTF8");
        logger.debug("Decryption finished");
        return result;
    }

    /**
     * This method is used for encoding the data with the BASE64 algorithm.
     *
     * @param bytes the bytes to pack.
     */
    private static String encodeBASE64(byte[] bytes) {
        return Base64.encodeToString(bytes);
    }

    /**
     * This method is used for decoding the incoming text with the BASE64
     * algorithm
     *
     * @param text the text to unpack
     */
    private static byte[] decodeBASE64(String text) throws IOException {
        // Malformed Base64 input surfaces as IOException.
        return Base64.decodeToBytes(text);
    }
}
