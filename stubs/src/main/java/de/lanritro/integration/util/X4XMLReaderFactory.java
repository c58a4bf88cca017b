/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.util;

import org.dom4j.io.SAXReader;

public final class X4XMLReaderFactory {
  private X4XMLReaderFactory() {
  }

  public static SAXReader createSAXReader() {
    return new SAXReader();
  }
}
