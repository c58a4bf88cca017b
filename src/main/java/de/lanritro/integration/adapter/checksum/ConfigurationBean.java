/*
 * Holds the checksum adapter's settings: the file or directory to walk and whether subdirectories
 * are descended into.
 */
package de.lanritro.integration.adapter.checksum;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class ConfigurationBean {

  @AdapterParameter(
      dataType = AdapterParameterDataType.STRING,
      displayName = "path",
      description = "Directory path to the files and subdirectories to create checksums",
      optional = true
  )
  private String path;

  @AdapterParameter(
      dataType = AdapterParameterDataType.BOOLEAN,
      displayName = "useRecursion",
      description = "Handle directories recursively",
      optional = true,
      defaultValue = "false"
  )
  private boolean useRecursion = false;

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  /**
   * The setter takes a String. Boolean.valueOf yields true only for "true" in any letter case;
   * null or any other text yields false.
   */
  public void setUseRecursion(String useRecursion) {
    this.useRecursion = Boolean.valueOf(useRecursion);
  }

  public boolean isUseRecursion() {
    return useRecursion;
  }

}
