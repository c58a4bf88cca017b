/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/** The document passed between host and adapter: bytes with an encoding and a mime type. */
public class X4Document {
  private final byte[] bytes;
  private final String encoding;
  private final String mimeType;

  X4Document(byte[] bytes, String encoding, String mimeType) {
    this.bytes = bytes;
    this.encoding = encoding;
    this.mimeType = mimeType;
  }

  public byte[] getAsByteArray() {
    return bytes;
  }

  public String getAsString() {
    return new String(bytes, encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding));
  }

  public InputStream getAsInputStream() {
    return new ByteArrayInputStream(bytes);
  }

  public Document getAsDocument() throws DocumentException {
    return new SAXReader().read(getAsInputStream());
  }
}
