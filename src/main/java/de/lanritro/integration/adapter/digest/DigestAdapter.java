/*
 * Computes a checksum or hash over an input document's bytes and returns an XML document. Its root
 * "digest" carries the algorithm name as attribute "type" and the lowercase hex value as text.
 * doCalculate relies on init having stored the Status, and on getConfigurationBean having created
 * confBean. CRC and ADLER use CheckedInputStream helpers; every other name goes through
 * MessageDigest. On any failure the status is set to error and a document holding the exception
 * text is returned instead of the digest XML.
 */
package de.lanritro.integration.adapter.digest;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Digest Calculator", category = "Security",
                    description = "Calculates the hash code of an input byte stream.",
                    configurationBeanClass = ConfigurationBean.class,
                    version = "1.0.0")
public class DigestAdapter implements Adapter {

  private Status status;
  private ConfigurationBean confBean;

  private static final Logger LOGGER = LoggerFactory.getLogger(DigestAdapter.class);
  private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");



  public void cleanup() throws AdapterException {
    // Hier ist keine Cleanup noetigt
  }


  @Override
  public Object getConfigurationBean() {
    // Each call replaces the bean, so doCalculate reads whichever instance was handed out last; if
    // it is never called, confBean stays null and doCalculate ends in the generic catch branch.
    confBean = new ConfigurationBean();
    return confBean;
  }



  public void init(Status status, long actionId) throws AdapterException {
    // Kept so doCalculate can call setError; a null status there would itself throw.
    this.status = status;
  }



  @AdapterOperation(name = "Calculate")
  public X4Document doCalculate(X4Document input) {
    MessageDigest messageDigest = null;
    StringBuffer hexString = new StringBuffer();
    Document doc = null;

    try {
      doc = DOM4jUtils.createDocumentWithRootElement("digest");
      Element root = doc.getRootElement();
      root.addAttribute("type", confBean.getAlgorithm());

      BufferedInputStream bis = new BufferedInputStream(input.getAsInputStream());

      String alg = confBean.getAlgorithm();
      // The match is case-sensitive: "crc" would go to MessageDigest instead.
      if (alg != null && alg.equals("CRC")) {
        // Long.toHexString drops leading zeros, so a checksum of 0x0000abcd yields "abcd", not
        // eight digits as the per-byte hex loop below would give.
        root.setText(Long.toHexString(doChecksumCRC(bis)));
      } else if (alg != null && alg.equals("ADLER")) {
        root.setText(Long.toHexString(doChecksumAdler(bis)));
      } else {
        messageDigest = MessageDigest.getInstance(alg);
        DigestInputStream dis = new DigestInputStream(bis, messageDigest);

        // Reads only to push every byte through the digest; the values themselves are discarded.
        while (dis.read() != -1) {
        }

        // MD5 yields 16 bytes, which hexDigit turns into 32 hex characters.
        byte[] digest = messageDigest.digest();
        int digestLength = digest.length;
        for (int i = 0; i < digestLength; i++) {
          hexString.append(hexDigit(digest[i]));
        }
        root.setText(XML10Support.filterToValidXmlString(hexString.toString()));
      }
    } catch (NoSuchAlgorithmException e) {
      LOGGER.error(MessageFormat.format(BUNDLE.getString("no_such_algorithm"), e.getMessage()));
      status.setError();
      // The caller receives the exception text in place of the digest XML and must check the
      // status to tell the two apart.
      return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
    } catch (Exception exc) {
      LogHelper.generalError(exc);
      status.setError();
      return X4DocumentFactory.createX4Document(exc.toString(), "UTF-8", null);
    }
    return X4DocumentFactory.createX4Document(doc);
  }



  /**
   * Liefert fuer ein Byte eine Hex-Repraesentation des Bytes
   *
   * @param x das Byte
   * @return die Hex-Repraesentation
   */
  private static String hexDigit(byte x) {
    // The & 0xf mask undoes sign extension: (byte) 0xA7 is -89, and -89 >> 4 is -6, which masks to
    // 10 and becomes 'a'; -89 & 0xf is 7, so the result is "a7".
    StringBuffer sb = new StringBuffer();
    char c;
    // get upper digit
    c = (char) (((x >> 4) & 0xf));
    if (c > 9) {
      c = (char) ((c - 10) + 'a');
    } else {
      c = (char) (c + '0');
    }
    sb.append(c);

    // get lower digit
    c = (char) (x & 0xf);
    if (c > 9) {
      c = (char) ((c - 10) + 'a');
    } else {
      c = (char) (c + '0');
    }
    sb.append(c);

    return sb.toString();
  }


  /**
   * Returns the checksum of an input stream
   *
   * @param input the input stream
   * @return long with checksum
   * @throws Exception
   */
  public static long doChecksumAdler(InputStream input) throws Exception {

    // CheckedInputStream updates the Adler32 value on every read, so the 128-byte buffer size
    // changes only the chunking, not the result.
    CheckedInputStream cis = new CheckedInputStream(input, new Adler32());
    byte[] buf = new byte[128];
    while (cis.read(buf) >= 0) {
      // Read stream
    }

    // Adler32 and CRC32 values are unsigned 32-bit numbers held in a long, so they are never
    // negative.
    return cis.getChecksum().getValue();
  }


  /**
   * Returns the checksum of an input stream.
   *
   * @param input the input stream
   * @return long with checksum
   * @throws Exception
   */
  public static long doChecksumCRC(InputStream input) throws Exception {


    // Works the same way as doChecksumAdler but with CRC32.
    CheckedInputStream cis = new CheckedInputStream(input, new CRC32());
    byte[] buf = new byte[128];
    while (cis.read(buf) >= 0) {
      // Read stream
    }

    return cis.getChecksum().getValue();
  }
}
