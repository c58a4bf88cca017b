/*
 * Holds the keystore location, its two passwords, the key alias and the key type, which RSAAdapter
 * reads on each Encrypt or Decrypt call; the annotations describe each field as an adapter
 * parameter.
 */
package de.lanritro.integration.adapter.rsa;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class ConfigurationBean {
    /**
     * Optional; when it is null or blank, RSAAdapter loads no keystore.
     */
    @AdapterParameter(
            dataType = AdapterParameterDataType.STRING,
            displayName = "path",
            description = "Full path to the keystore file",
            optional = true)
    private String path;

    /**
     * Opens the keystore file; a null value is passed on as a null password.
     */
    @AdapterParameter(
            dataType = AdapterParameterDataType.PASSWORD,
            displayName = "keystorePassword",
            description = "Password for the keystore file",
            optional = true)
    private String keystorePassword;

    /**
     * Read only when keyType is private, and then a null or blank value ends the operation with No
     * password.
     */
    @AdapterParameter(
            dataType = AdapterParameterDataType.PASSWORD,
            displayName = "privatePassword",
            description = "Password to retrieve the private key from the keystore file",
            optional = true)
    private String privatePassword;

    /**
     * Names both the private key entry and the certificate whose public key is used.
     */
    @AdapterParameter(
            dataType = AdapterParameterDataType.STRING,
            displayName = "alias",
            description = "Shortened name for an entity that has a key in the keystore",
            optional = true)
    private String alias;

    /**
     * Offered as a choice of private or public, with private as the default; RSAAdapter tests only
     * for the exact string private.
     */
    @AdapterParameter(
            dataType = AdapterParameterDataType.ARRAY,
            displayName = "keyType",
            description = "Type of key to use",
            optional = false,
            defaultValue = "private")
    @AllowedPropertiesValue({ @AllowedPropertyValue(displayName = "private", value = "private"),
            @AllowedPropertyValue(displayName = "public", value = "public")})
    private String keyType;

    public String getAlias() {
        return alias;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(final String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(final String keyType) {
        this.keyType = keyType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public String getPrivatePassword() {
        return privatePassword;
    }

    public void setPrivatePassword(final String privatePassword) {
        this.privatePassword = privatePassword;
    }
}
