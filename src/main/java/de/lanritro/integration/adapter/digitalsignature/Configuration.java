package de.lanritro.integration.adapter.digitalsignature;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class Configuration {

  @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "keyStore", description = "Path of the keystore File", optional = true)
  private String keyStore;

  @AdapterParameter(dataType = AdapterParameterDataType.PASSWORD, displayName = "ksPass", description = "KeyStore password", optional = true)
  private String ksPass;

  @AdapterParameter(dataType = AdapterParameterDataType.PASSWORD, displayName = "keyPass", description = "Key password", optional = true)
  private String keyPass;

  /**
   * @return the keyStore
   */
  public String getKeyStore() {
    return keyStore;
  }

  /**
   * @param keyStore the keyStore to set
   */
  public void setKeyStore(String keyStore) {
    this.keyStore = keyStore;
  }

  /**
   * @return the ksPass
   */
  public String getKsPass() {
    return ksPass;
  }

  /**
   * @param ksPass the ksPass to set
   */
  public void setKsPass(String ksPass) {
    this.ksPass = ksPass;
  }

  /**
   * @return the keyPass
   */
  public String getKeyPass() {
    return keyPass;
  }

  /**
   * @param keyPass the keyPass to set
   */
  public void setKeyPass(String keyPass) {
    this.keyPass = keyPass;
  }
}
