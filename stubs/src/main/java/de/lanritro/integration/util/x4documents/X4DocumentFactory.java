/* Stand-in for the integration server (the host), which cannot be had here. */
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public final class X4DocumentFactory {
  private X4DocumentFactory() {
  }

  public static X4Document createX4Document(byte[] bytes, String encoding, String mimeType) {
    return new X4Document(bytes, encoding, mimeType);
  }

  public static X4Document createX4Document(String text, String encoding, String mimeType) {
    Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    return new X4Document(text.getBytes(charset), encoding, mimeType);
  }

  public static X4Document createX4Document(InputStream input, String encoding, String mimeType)
      throws IOException {
    return new X4Document(input.readAllBytes(), encoding, mimeType);
  }

  public static X4Document createX4Document(Document document) {
    return createX4Document(document, document.getXMLEncoding(), "text/xml");
  }

  /** Writes the document as XML in the given encoding, UTF-8 when there is none. */
  public static X4Document createX4Document(Document document, String encoding, String mimeType) {
    String charset = encoding == null ? StandardCharsets.UTF_8.name() : encoding;
    OutputFormat format = new OutputFormat();
    format.setEncoding(charset);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      new XMLWriter(out, format).write(document);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return new X4Document(out.toByteArray(), charset, mimeType);
  }

  public static X4Document createX4Document(Exception exception) {
    return createX4Document(exception.toString(), StandardCharsets.UTF_8.name(), "text/plain");
  }

  /** The stand-in's document carries no status: the adapter reports that through its own. */
  public static X4Document createX4Document(Exception exception, int status) {
    return createX4Document(exception);
  }
}
