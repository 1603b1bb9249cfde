package de.dalrefen.cadestoolbox.signature;

import java.util.HashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * This class holds all the OIDs that are used for the signature process.
 * 
 * 
 */
public final class OID {

	/**
	 * Der MIME-Type der signiert werden soll.
	 */
	public static final ASN1ObjectIdentifier MIME_TYPE = new ASN1ObjectIdentifier(
			"0.4.0.1733.2.1");

	/**
	 * Das Attribut, mit dem man ein Attributzertifikat an den Signer haengen
	 * kann.
	 */
	public static final ASN1ObjectIdentifier ATTRIBUTE_CERT = new ASN1ObjectIdentifier(
			"2.5.4.58");

	/**
	 * Die OID fuer einen Signaturzeitstempel.
	 */
	public static final ASN1ObjectIdentifier SIGNATURE_TIMESTAMP = new ASN1ObjectIdentifier(
			"1.2.840.113549.1.9.16.2.14");

	/**
	 * Content-Zeitstempel
	 */
	public static final ASN1ObjectIdentifier CONTENT_TIMESTAMP = new ASN1ObjectIdentifier(
			"1.2.840.113549.1.9.16.2.20");

	/**
	 * Ein normales Data-Object
	 */
	public static final ASN1ObjectIdentifier DATA = new ASN1ObjectIdentifier(
			"1.2.840.113549.1.7.1");

	public static final ASN1ObjectIdentifier SHA1 = new ASN1ObjectIdentifier(
			"1.3.14.3.2.26");

	public static final ASN1ObjectIdentifier SHA256 = new ASN1ObjectIdentifier(
			"2.16.840.1.101.3.4.2.1");

	public static final ASN1ObjectIdentifier SHA384 = new ASN1ObjectIdentifier(
			"2.16.840.1.101.3.4.2.2");

	public static final ASN1ObjectIdentifier SHA512 = new ASN1ObjectIdentifier(
			"2.16.840.1.101.3.4.2.3");

	/**
	 * Kombiniert den Hash-Algorithmus, Issuer und Seriale Number zu einem
	 * signierten Attribute
	 */
	public static final ASN1ObjectIdentifier SIGNINGCERTIFICATE = new ASN1ObjectIdentifier(
			"1.2.840.113549.1.9.16.2.12");

	public static final ASN1ObjectIdentifier SIGNINGCERTIFICATE_V2 = new ASN1ObjectIdentifier(
			"1.2.840.113549.1.9.16.2.47");

	/**
	 * Grows by one entry per distinct string and is never cleared.
	 */
	private static HashMap<String, ASN1ObjectIdentifier> cache =
			new HashMap<String, ASN1ObjectIdentifier>();

	/**
	 * Returns the same instance for repeated strings. A malformed string throws from the
	 * ASN1ObjectIdentifier constructor before anything is cached.
	 */
	public static ASN1ObjectIdentifier getObjectIdentifier(String oid) {
		ASN1ObjectIdentifier derOID = cache.get(oid);
		if (derOID == null) {
			derOID = new ASN1ObjectIdentifier(oid);
			cache.put(oid, derOID);
		}
		return derOID;
	}
}
