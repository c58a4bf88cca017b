package de.lanritro.integration.adapter.digitalsignature;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "XML Signature", category = "Security",
                    description = "Adds a signature to an XML document and checks a signature.",
                    configurationBeanClass = Configuration.class, version = "1.0.0")

public class DigitalSignatureAdapter extends BaseAdapter {

  private Configuration config = new Configuration();

  @Override
  public Configuration getConfigurationBean() {
    return config;
  }

  /**
   *
   * @param x4doc
   *          mit dem zu signierenden Dokument
   * @return signiertes XML- Dokument
   */
  @AdapterOperation(name = "Sign")
  public X4Document doSign(X4Document x4doc) {
    return sign(x4doc);
  }

  /**
   * @param x4doc
   *          welches gecheckt werden soll
   * @return das geprüfte Dokument
   */
  @AdapterOperation(name = "Check Signature")
  public X4Document doCheckSignature(X4Document x4doc) {
    try {
      return checkSignature(x4doc);
    } catch (Exception e) {
      throw new AdapterExecutionException(e.getMessage());
    }
  }

  /***************************************************
   * private Methods here
   ****************************************************/

  /**
   * Signiert das Eingabedokument
   *
   * @param x4doc
   *          das zu signierende Dokument
   * @return X4Document mit Signatur, Zertifikat und Inhalt
   */
  private X4Document sign(X4Document x4doc) {
    Document doc = DocumentHelper.createDocument();
    DigitalSignature digiSign = new DigitalSignature(config.getKeyStore(), config.getKeyPass(), config.getKsPass(), x4doc.getAsInputStream());
    createOutput(x4doc, digiSign, doc);
    return X4DocumentFactory.createX4Document(doc);
  }

  /**
   *
   * @param x4doc
   * @return X4Document
   * @throws DocumentException
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeyException
   * @throws SignatureException
   * @throws IOException
   * @throws KeyStoreException
   *
   */
  private X4Document checkSignature(X4Document x4doc) throws DocumentException, CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException, KeyStoreException {
    Document doc = x4doc.getAsDocument();
    // Nur Zertifikate aus dem konfigurierten Keystore gelten als vertrauenswürdig
    DigitalSignature trusted = new DigitalSignature(config.getKeyStore(), "", config.getKsPass(), null);
    return verifySignature(x4doc, getResponseSign(doc), createVerifier(getResponseCert(doc), getResponseContent(doc), trusted));
  }

  /**
   *
   * @param doc
   * @return die Signatur
   */
  private String getResponseSign(Document doc) {
    return doc.selectSingleNode("//Signature").getText();
  }

  /**
   *
   * @param doc
   * @return der Inhalt dieses Docs
   */
  private byte[] getResponseContent(Document doc) {
    return Base64.getMimeDecoder().decode(doc.selectSingleNode("//XML").getText());
  }

  /**
   *
   * @param doc
   * @return das Signatur Zertifikat
   */
  private String getResponseCert(Document doc) {
    return doc.selectSingleNode("//Certificate").getText();
  }

  /**
   *
   * @param x4doc
   * @param digiSign
   * @param doc
   */
  private void createOutput(X4Document x4doc, DigitalSignature digiSign, Document doc) {

    Element root = doc.addElement("SignedXML");
    root.addElement("Signature").addText(digiSign.getSignature());
    root.addElement("Certificate").addText(digiSign.getCertificate());
    root.addElement("XML").addText(getXmlData(x4doc));
  }

  /**
   * Liefert den Inhalt des Dokuments
   *
   * @param x4doc
   * @return String mit dem Base64 kodiertem Dokument
   */
  private String getXmlData(X4Document x4doc) {
    return Base64.getMimeEncoder().encodeToString(x4doc.getAsByteArray());
  }

  /**
   * Erzeugt aus dem Zertifikat ein Signature-Objekt zur Verifikation des
   * signierten Inhalts, wenn das Zertifikat im Keystore steht
   *
   * @param responseCert
   * @param responseContent
   * @param trusted
   * @return Signature Objekt mit allen benoetigten informationen für die
   *         signatur
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeyException
   * @throws SignatureException
   * @throws IOException
   * @throws KeyStoreException
   */
  private Signature createVerifier(String responseCert, byte[] responseContent, DigitalSignature trusted) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException, KeyStoreException {
    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

    try ( ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getMimeDecoder().decode(responseCert)) ) {
        Certificate certificate = certificateFactory.generateCertificate(bais);
        if (!trusted.isTrusted(certificate)) {
          throw new AdapterExecutionException("Certificate not trusted!");
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(certificate.getPublicKey());
        signature.update(responseContent);

        return signature;
    }
  }

  /**
   *
   * @param doc
   * @param responseSign
   * @param signature
   * @return das geprüfte Dokument
   * @throws SignatureException
   */
  private X4Document verifySignature(X4Document doc, String responseSign, Signature signature) throws SignatureException {

    if (signature.verify(Base64.getMimeDecoder().decode(responseSign))) {
      return doc;
    } else {
      throw new AdapterExecutionException("Signature verification failed!");
    }
  }

}
