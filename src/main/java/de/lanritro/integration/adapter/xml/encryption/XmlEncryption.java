/*
 * Encrypts and decrypts XML elements with the W3C XML Encryption classes from the Apache XML
 * security library. Both operations convert the dom4j input to a W3C DOM, resolve the algorithm
 * URI and the key from the shared Configuration, run XMLCipher on the chosen elements, and convert
 * the result back. The key comes either from a keystore loaded from a URL or from a SHA-1 digest
 * of the password. init must run first, because it initializes the security library and stores the
 * Status that both operations update.
 */
package de.lanritro.integration.adapter.xml.encryption;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.StringUtils;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.XMLCipher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RequiresLicense(violationReaction = Reaction.Log)
public class XmlEncryption implements Adapter {
	/**
	 * Holds the adapter settings with their defaults: AES-128, the root element, element scope and
	 * the jceks keystore type.
	 */
	public static class Configuration {
		private String method = "aes_128";
		private String xpath = "/*";
		private String scope = "element";
		private String password = "";
		private String keyStoreURL = "";
		private String keyStoreType = "jceks";
		private String alias = "";
		private String aliasPassword;

		public String getMethod() {
			return method;
		}

		public void setMethod(final String method) {
			this.method = method;
		}

		public String getXpath() {
			return xpath;
		}

		public void setXpath(final String xpath) {
			this.xpath = xpath;
		}

		public String getScope() {
			return scope;
		}

		public void setScope(final String scope) {
			this.scope = scope;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(final String password) {
			this.password = password;
		}

		public String getKeyStoreURL() {
			return keyStoreURL;
		}

		public void setKeyStoreURL(final String keyStore) {
			this.keyStoreURL = keyStore;
		}

		public String getKeyStoreType() {
			return keyStoreType;
		}

		public void setKeyStoreType(final String keyStoreType) {
			this.keyStoreType = keyStoreType;
		}

		public String getAlias() {
			return alias;
		}

		public void setAlias(final String alias) {
			this.alias = alias;
		}

		/**
		 * Falls back to the keystore password when no separate alias password is set, so a single
		 * password can unlock both the keystore and the key.
		 */
		public String getAliasPassword() {
			return StringUtils.isEmpty(aliasPassword) ? getPassword() : aliasPassword;
		}

		public void setAliasPassword(final String aliasPassword) {
			this.aliasPassword = aliasPassword;
		}

	}

	private static final Logger LOGGER = LoggerFactory.getLogger(XmlEncryption.class);

	private static final String ENCRYPTED_DATA_LOCALNAME = "EncryptedData";
	private static final String XMLENC_NS = "http://www.w3.org/2001/04/xmlenc#";

	/**
	 * Maps the short method names to algorithm URIs; getAlgorithmURI looks them up without regard
	 * to case.
	 */
	private static final Map<String, String> ALGORITHM_URIS = new HashMap<>();

	static {
		ALGORITHM_URIS.put("aes_128", "http://www.w3.org/2001/04/xmlenc#aes128-cbc");
		ALGORITHM_URIS.put("aes_192", "http://www.w3.org/2001/04/xmlenc#aes192-cbc");
		ALGORITHM_URIS.put("aes_256", "http://www.w3.org/2001/04/xmlenc#aes256-cbc");
		ALGORITHM_URIS.put("tripledes", "http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
	}

	private final Configuration conf = new Configuration();

	private Status status;

	/**
	 * The cipher is initialized from configuration only, so the configured method and key must
	 * match the ones used for encryption.
	 */
	public X4Document doDecrypt(final X4Document input) {
		try {
			Document doc = DOM4jUtils.toDOM(input.getAsDocument());

			Element docRoot = doc.getDocumentElement();

			String algorithmURI = getAlgorithmURI();

			Key key = getKey();

			XMLCipher cipher = XMLCipher.getInstance(algorithmURI);
			cipher.init(XMLCipher.DECRYPT_MODE, key);
			// Check if root is EncryptedData and run decryption on this element.
			if ((XMLENC_NS.equals(docRoot.getNamespaceURI()))
			  && ((ENCRYPTED_DATA_LOCALNAME.equals(docRoot.getLocalName())))) {
				doc = cipher.doFinal(doc, docRoot);
			} else {
				// search for encrypted data nodes and run decryption on them.
				NodeList nodes = doc.getElementsByTagNameNS(XMLENC_NS, ENCRYPTED_DATA_LOCALNAME);
				if (nodes == null || nodes.getLength() == 0) {
					status.setStatus(0);
				} else {
					// The list from getElementsByTagNameNS is live, so each doFinal removes the
					// decrypted element from it, and the loop always takes item 0 until the list
					// is empty.
					while (nodes.getLength() != 0){
						doc = cipher.doFinal(doc, (Element) nodes.item(0));
					}
				}
			}
			// When the status reads 0, as it is set when no EncryptedData element is found, the
			// untouched input is returned; otherwise the decrypted DOM is converted back to dom4j.
			return status.getStatus() == 0 	? input : X4DocumentFactory.createX4Document(DOM4jUtils.toDOM4j(doc));

		} catch (Exception e) {
			status.setError();
			LOGGER.error("Decryption of XML document failed.", e);
			return X4DocumentFactory.createX4Document(e);
		}
	}

	/**
	 * Each element that the configured XPath selects, evaluated from the root element, is
	 * encrypted in place with the same cipher instance.
	 */
	public X4Document doEncrypt(final X4Document input) {
		try {
			Document doc = DOM4jUtils.toDOM(input.getAsDocument());
			String algorithmURI = getAlgorithmURI();
			Key key = getKey();
			XMLCipher xmlCipher = XMLCipher.getInstance(algorithmURI);
			xmlCipher.init(XMLCipher.ENCRYPT_MODE, key);
			NodeList nodes = getElementsByXpath(doc);
			// Finding no matches is not treated as an error; the status is set to 0 and the input
			// is returned unchanged.
			if (nodes == null || nodes.getLength() == 0) {
				status.setStatus(0);
				return input;
			}
			for (int i = 0; i < nodes.getLength(); i++) {
				// With scope "content" only the element's children are encrypted and the element
				// itself is kept; otherwise the whole element is replaced by EncryptedData.
				xmlCipher.doFinal(doc, (Element) nodes.item(i), isContentMode());
			}
			return X4DocumentFactory.createX4Document(DOM4jUtils.toDOM4j(doc));
		} catch (Exception e) {
			status.setError();
			LOGGER.error("Encryption of XML document failed.", e);
			return X4DocumentFactory.createX4Document(e);
		}
	}

	@Override
	public void init(final Status status, final long actionId) {
		// The library is initialized once per JVM, and later init calls skip the step.
		if (!Init.isInitialized()) {
			Init.init();
		}
		this.status = status;
	}

	@Override
	public Configuration getConfigurationBean() {
		return conf;
	}

	@Override
	public void cleanup() {
		// nothing to clean up
	}

	/**
	 * Results are cast to Element by the caller, so the expression must select elements only.
	 */
	protected NodeList getElementsByXpath(final Document doc) throws XPathExpressionException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		return (NodeList) xPath.evaluate(conf.getXpath(), doc.getDocumentElement(),
				XPathConstants.NODESET);
	}

	/**
	 * Lookup is case-insensitive, so "AES_256" resolves to the aes256-cbc URI; an unknown name is
	 * passed through exactly as written, which lets a full algorithm URI be configured directly.
	 */
	protected String getAlgorithmURI() {
		String key = conf.getMethod().toLowerCase();
		if (ALGORITHM_URIS.containsKey(key)) {
			return ALGORITHM_URIS.get(key);
		}
		return conf.getMethod();
	}

	protected Key getKey() throws NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyStoreException, CertificateException, IOException, InvalidKeyException {
		// A non-empty keystore URL selects the keystore path; otherwise the key is derived from
		// the password.
		if (StringUtils.isNotEmpty(conf.getKeyStoreURL())) {
			if (StringUtils.isEmpty(conf.getKeyStoreType())) {
				throw new KeyStoreException("Parameter \"keyStoreType\" is required.");
			}
			KeyStore keyStore = KeyStore.getInstance(conf.getKeyStoreType());
			try (InputStream input = new URL(conf.getKeyStoreURL()).openStream();) {
				// The keystore password opens the store, and the alias password (or the same
				// password as fallback) opens the entry.
				keyStore.load(input, conf.getPassword().toCharArray());
				Key key = keyStore.getKey(conf.getAlias(), conf.getAliasPassword().toCharArray());
				if (key == null) {
					throw new InvalidKeyException("Key for given alias \"" + conf.getAlias() + "\" not found.");
				}
				return key;
			}
		} else {
			byte[] password = conf.getPassword().getBytes(StandardCharsets.UTF_8);
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			// SHA-1 yields 20 bytes; for tripledes copyOf pads this with zeros to 24 bytes, and
			// for every other method it is cut to 16 bytes and used as an AES key.
			password = Arrays.copyOf(sha.digest(password), "tripledes".equalsIgnoreCase(conf.getMethod()) ? 24 : 16);
			return new SecretKeySpec(password, "tripledes".equalsIgnoreCase(conf.getMethod()) ? "TRIPLEDES" : "AES");
		}
	}

	/**
	 * Any scope other than "content", in any case, means element mode.
	 */
	protected boolean isContentMode() {
		return "content".equalsIgnoreCase(conf.getScope());
	}

}
