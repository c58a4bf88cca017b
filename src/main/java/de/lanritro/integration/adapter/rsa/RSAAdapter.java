/*
 * Encrypts or decrypts the raw bytes of an input document with RSA, using a key from a JCEKS
 * keystore described by ConfigurationBean. Both operations take the same steps: reject null or
 * empty input, initialise RSAUtil, load the keystore when a path is set, pick the private or
 * public key by keyType, then call RSAUtil and wrap the result as application/octet-stream. A
 * failure sets the Status from init and returns a short UTF-8 text document, and the outer catch
 * logs any exception and turns it into such a document.
 */
package de.lanritro.integration.adapter.rsa;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "RSA Encryption", category = "Security", description = "Encrypts and decrypts " +
        "input data (byte data stream) with the RSA algorithm and outputs a byte data stream.", configurationBeanClass = ConfigurationBean.class, version = "1.0.0")
public class RSAAdapter implements Adapter {
    /**
     * Set only in init, so init must run before either operation can flag an error.
     */
    private Status status;
    /**
     * Replaced on every getConfigurationBean call; the operations read whichever bean the last
     * call created, so that bean must be requested and filled before Encrypt or Decrypt.
     */
    private ConfigurationBean confBean;

    private static final Logger LOGGER = LoggerFactory.getLogger(RSAAdapter.class);
    private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

    public void cleanup() throws AdapterException {

    }

    @Override
    public Object getConfigurationBean() {
        // A fresh bean on each call drops any values set on the one before.
        confBean = new ConfigurationBean();
        return confBean;
    }

    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
    }

    @AdapterOperation(name = "Decrypt")
    public X4Document doDecrypt(X4Document input) {
        Key privateKey = null;
        KeyStore keystore = null;
        X4Document output = null;
        try {
            // A missing document and an empty byte array log the same general_no_input entry but
            // return different message texts.
            if (input == null) {
                LOGGER.error(BUNDLE.getString("general_no_input"));
                status.setError();
                return X4DocumentFactory.createX4Document("No input.", "UTF-8", null);
            }
            byte[] decryptedMessage;
            byte[] message = input.getAsByteArray();
            if (message == null || message.length < 1) {
                LOGGER.error(BUNDLE.getString("general_no_input"));
                status.setError();
                return X4DocumentFactory.createX4Document("Empty message.", "UTF-8", null);
            }
            // Registers the Bouncy Castle provider and sets the logger that RSAUtil's encrypt and
            // decrypt write to, so it must come before them; Security.addProvider ignores a
            // provider that is already installed, so repeating the call adds none.
            RSAUtil.init();

            // With a null or blank path, keystore stays null; the key lookup below then throws
            // inside the try, and the catch returns the exception text.
            String keystorePassword = confBean.getKeystorePassword();

            //// Get keystore ////
            if (confBean.getPath() != null && confBean.getPath().trim().length() > 0) {

                //// check if file is present ////
                if (!new File(confBean.getPath()).exists()) {
                    LOGGER.error(MessageFormat.format(BUNDLE.getString("general_file_not_found"),
                            MDC.getActionLabel(), confBean.getPath()));
                    status.setError();
                    return X4DocumentFactory.createX4Document("File not found.", "UTF-8", null);
                } else {
                    // A null keystore password is passed as null, since toCharArray needs a
                    // non-null string.
                    if (keystorePassword != null) {
                        keystore = RSAUtil.loadKeyStore(confBean.getPath(), keystorePassword.toCharArray());
                    } else {
                        keystore = RSAUtil.loadKeyStore(confBean.getPath(), null);
                    }
                }
            }

            String keyType = confBean.getKeyType();
            String alias = confBean.getAlias();
            String privatePassword = confBean.getPrivatePassword();
            // Only the exact value private selects the private key; public and any other value
            // take the public key branch, and a null keyType throws into the catch.
            if (keyType.equals("private")) {
                // A private key needs a non-blank password; without one the operation stops with
                // No password before touching the keystore.
                if (privatePassword != null && privatePassword.trim().length() > 0) {
                    privateKey = RSAUtil.getPrivateKey(keystore, alias, privatePassword.toCharArray());
                    decryptedMessage = RSAUtil.decrypt(message, privateKey);
                    // RSAUtil.decrypt returns null when the cipher throws
                    // ArrayIndexOutOfBoundsException, which it logs as too much data for RSA; that
                    // case becomes No result.
                    if (decryptedMessage != null) {
                        // The charset is null because the result is binary.
                        output = X4DocumentFactory.createX4Document(decryptedMessage, null
                                , "application/octet-stream");
                    } else {
                        status.setError();
                        return X4DocumentFactory.createX4Document("No result.", "UTF-8", null);
                    }
                } else {
                    LOGGER.error(BUNDLE.getString("no_password_for_private_key"));
                    status.setError();
                    return X4DocumentFactory.createX4Document("No password.", "UTF-8", null);
                }
            } else {
                // The public key comes from the certificate stored under alias.
                PublicKey publicKey = RSAUtil.getPublicKey(keystore, alias);
                decryptedMessage = RSAUtil.decrypt(message, publicKey);
                if (decryptedMessage != null) {
                    output = X4DocumentFactory.createX4Document(decryptedMessage, null
                            , "application/octet-stream");
                } else {
                    status.setError();
                    return X4DocumentFactory.createX4Document("No result.", "UTF-8", null);
                }
            }
        } catch (Exception e) {
            // Catches keystore loading, key lookup and cipher failures alike, and the returned
            // document holds the exception's toString.
            LogHelper.generalError(e);
            status.setError();
            return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
        }
        // Reached only after a branch has assigned output.
        return output;
    }

    @AdapterOperation(name = "Encrypt")
    public X4Document doEncrypt(X4Document input) {
        Key privateKey = null;
        KeyStore keystore = null;
        X4Document output = null;
        try {
            if (input == null) {
                LOGGER.error(BUNDLE.getString("general_no_input"));
                status.setError();
                return X4DocumentFactory.createX4Document("No input.", "UTF-8", null);
            }
            byte[] encryptedMessage;
            byte[] message = input.getAsByteArray();
            if (message == null || message.length < 1) {
                LOGGER.error(BUNDLE.getString("general_no_input"));
                status.setError();
                return X4DocumentFactory.createX4Document("Empty message.", "UTF-8", null);
            }
            RSAUtil.init();

            String keystorePassword = confBean.getKeystorePassword();

            //// Get keystore ////
            if (confBean.getPath() != null && confBean.getPath().trim().length() > 0) {

                //// check if file is present ////
                if (!new File(confBean.getPath()).exists()) {
                    LOGGER.error(MessageFormat.format(BUNDLE.getString("general_file_not_found"),
                            MDC.getActionLabel(), confBean.getPath()));
                    status.setError();
                    return X4DocumentFactory.createX4Document("File not found.", "UTF-8", null);
                } else {
                    if (keystorePassword != null) {
                        keystore = RSAUtil.loadKeyStore(confBean.getPath(), keystorePassword.toCharArray());
                    } else {
                        keystore = RSAUtil.loadKeyStore(confBean.getPath(), null);
                    }
                }
            }

            String keyType = confBean.getKeyType();
            String alias = confBean.getAlias();
            String privatePassword = confBean.getPrivatePassword();
            if (keyType.equals("private")) {
                if (privatePassword != null && privatePassword.trim().length() > 0) {
                    privateKey = RSAUtil.getPrivateKey(keystore, alias, privatePassword.toCharArray());
                    // RSAUtil.encrypt accepts any Key, including the private one, and returns null
                    // when the input is more than one RSA/ECB/PKCS1Padding block can take.
                    encryptedMessage = RSAUtil.encrypt(message, privateKey);
                    if (encryptedMessage != null) {
                        output = X4DocumentFactory.createX4Document(encryptedMessage, null
                                , "application/octet-stream");
                    } else {
                        status.setError();
                        return X4DocumentFactory.createX4Document("No result.", "UTF-8", null);
                    }
                } else {
                    LOGGER.error(BUNDLE.getString("no_password_for_private_key"));
                    status.setError();
                    return X4DocumentFactory.createX4Document("No password.", "UTF-8", null);
                }
            } else {
                // As in doDecrypt, any keyType other than private lands here.
                PublicKey publicKey = RSAUtil.getPublicKey(keystore, alias);
                encryptedMessage = RSAUtil.encrypt(message, publicKey);
                if (encryptedMessage != null) {
                    output = X4DocumentFactory.createX4Document(encryptedMessage, null
                            , "application/octet-stream");
                } else {
                    status.setError();
                    return X4DocumentFactory.createX4Document("No result.", "UTF-8", null);
                }
            }
        } catch (Exception e) {
            LogHelper.generalError(e);
            status.setError();
            return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
        }
        return output;
    }
}
