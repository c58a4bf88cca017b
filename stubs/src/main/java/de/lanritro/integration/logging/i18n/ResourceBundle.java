/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.logging.i18n;

public final class ResourceBundle {
  private final java.util.ResourceBundle bundle;

  private ResourceBundle(java.util.ResourceBundle bundle) {
    this.bundle = bundle;
  }

  public static ResourceBundle getInstance(String baseName) {
    return new ResourceBundle(java.util.ResourceBundle.getBundle(baseName));
  }

  public String getString(String key) {
    return bundle.getString(key);
  }
}
