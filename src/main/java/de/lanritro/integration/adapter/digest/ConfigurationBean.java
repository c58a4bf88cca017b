/*
 * Holds the single setting the digest adapter reads: the name of the checksum or hash algorithm.
 * The annotations declare six allowed values and a default of MD5 for the adapter framework.
 */
package de.lanritro.integration.adapter.digest;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class ConfigurationBean {


  /**
   * The string is passed on unchanged. DigestAdapter treats exactly "CRC" and "ADLER" as zip
   * checksums and hands any other value to MessageDigest.getInstance.
   */
  @AdapterParameter(dataType = AdapterParameterDataType.ARRAY,
                          displayName = "algorithm",
                          description = "Algorithm to calculate the hash code",
                          optional = true, defaultValue = "MD5")
  @AllowedPropertiesValue({@AllowedPropertyValue(displayName = "MD5", value = "MD5"),
                           @AllowedPropertyValue(displayName = "SHA", value = "SHA"),
                           @AllowedPropertyValue(displayName = "SHA-1", value = "SHA-1"),
                           @AllowedPropertyValue(displayName = "SHA-256", value = "SHA-256"),
                           @AllowedPropertyValue(displayName = "CRC", value = "CRC"),
                           @AllowedPropertyValue(displayName = "ADLER", value = "ADLER")
                          }
                         )
  private String algorithm;



  /**
   * @return the algorithm
   */
  public String getAlgorithm() {
    return algorithm;
  }


  /**
   * @param algorithm the algorithm to set
   */
  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }





}
