package de.lanritro.integration.adapter.digitalsignature;

import de.lanritro.integration.adapter.core.AdapterExecutionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.Enumeration;

public class DigitalSignature {

	private String keystore;
	private char kspass[];
	private char keypass[];
	private KeyStore ks;
	private String alias;
	private InputStream dataToSign;

	/**
	 * Initialisiert alles Notwendige, um ein Dokument zu signieren. Der
	 * Keystore wird entweder über einen absoluten lokalen Pfad oder über eine
	 * URI geladen.
	 * 
	 * @param keystore
	 *            : Pfad oder URI von/zum Keystore mit dem jeweiligen Zertifikat
	 *            und dem Schlüssel
	 * 
	 * @param keypass
	 *            : Passwort zum Entschlüsseln des Schlüssels
	 * 
	 * @param kspass
	 *            : Passwort zum Entschlüsseln/Öffnen des Keystores
	 * 
	 * @param dataToSign
	 *            : Das Dokument, welches signiert werden soll
	 */

	public DigitalSignature(String keystore, String keypass, String kspass, InputStream dataToSign) {

		this.keystore = keystore;
		this.keypass = keypass.toCharArray();
		this.kspass = kspass.toCharArray();
		this.dataToSign = dataToSign;

		this.init();
	}

	/**
	 * Lädt den Keystore und ermittelt den Alias (der letzte im Keystore
	 * gefundene Alias wird verwendet).
	 */

	public void init() {
		try {

			loadKeyStore();
			Enumeration<String> objEnumeration = ks.aliases();

			alias = "Alias unbekannt";

			while (objEnumeration.hasMoreElements()) {
				alias = objEnumeration.nextElement();
			}

		} catch (Exception e) {
			throw new AdapterExecutionException(e.getMessage());
		}

	}

	/**
	 * Signiert die Daten mit dem Schlüssel aus dem Keystore und gibt die
	 * Signatur Base64-kodiert zurück
	 * 
	 */

	public String getSignature() {

		try {

			Key key = ks.getKey(alias, keypass);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign((PrivateKey) key);

			return Base64.getEncoder().encodeToString(sign(signature));

		} catch (Exception e) {
			throw new AdapterExecutionException(e.getMessage());
		}

	}

	/**
	 * Gibt das Zertifikat des privaten Schlüssels aus dem übergebenen Keystore
	 * zurück
	 * 
	 */

	public String getCertificate() {

		try {

			byte[] encodedCert = ks.getCertificate(alias).getEncoded();
			return Base64.getEncoder().encodeToString(encodedCert);

		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * Prüft, ob das Zertifikat im Keystore steht
	 * 
	 */

	public boolean isTrusted(Certificate certificate) throws KeyStoreException {

		return ks.getCertificateAlias(certificate) != null;
	}

	/**
	 * Es wird der Keystore geöffnet
	 * 
	 * Ist der Pfad absolut, wird von der lokalen Festplatte gelesen.
	 * Ansonsten muss es eine URI sein.
	 * 
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * 
	 */

	private void loadKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException,
			URISyntaxException {

		try (InputStream input = getFileStream(keystore)) {
			ks = KeyStore.getInstance("PKCS12");
			ks.load(input, kspass);			
		}
	}

	/**
	 * Hilfsmethode für loadKeyStore()!
	 * 
	 * @throws URISyntaxException
	 * @throws IOException
	 * 
	 */
	private static InputStream getFileStream(String filePath) throws IOException, URISyntaxException {

		if (isAbsolutePath(filePath)) {
			return new FileInputStream(filePath);
		} else {
			return new URI(filePath).toURL().openStream();
		}

	}

	/**
	 * Hilfsmethode für getFileStream
	 * 
	 */

	private static boolean isAbsolutePath(String filePath) {

		return new File(filePath).isAbsolute();
	}

	private byte[] sign(Signature signature) throws IOException, SignatureException {
		int length;
		byte[] data = new byte[1024];

		while ((length = dataToSign.read(data)) > 0)
			signature.update(data, 0, length);

		dataToSign.close();

		return signature.sign();
	}

}
