/*
 * Exercises the attribute helpers directly, without a signing run, by building attributes and
 * containers and decoding each single attribute value with BouncyCastle's ASN.1 classes. Expected
 * values come from independent MessageDigest calls or from the literals passed in, so a helper
 * that changes an encoding or a hash algorithm fails here. The keystore, signer card, timestamp
 * authority, attribute certificate builder, thrown() and value() are borrowed from
 * CMSSignatureWorkerTest, so those package-visible helpers and the keystore file must stay
 * reachable from this class. The static block installs the BouncyCastle provider before any test
 * runs.
 */
package de.dalrefen.cadestoolbox.signature;

import static de.dalrefen.cadestoolbox.signature.CMSSignatureWorkerTest.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.dalrefen.cadestoolbox.signature.util.VersionInfo;
import de.dalrefen.ecard.KeySupplier;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.CommitmentTypeIdentifier;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignerAttribute;
import org.bouncycastle.asn1.esf.SignerLocation;
import org.bouncycastle.asn1.ess.ContentIdentifier;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;

import standin.SoftwareSignatureCard;

/**
 * The attribute classes of 001_signature on their own: CMSAttributeHelper, AttributeContainer,
 * ASN1Helper, CommitmentTypeIndicationAttribute, OID and util.VersionInfo.
 */
public class AttributesTest {

	/**
	 * Digest OID used in the AlgorithmIdentifiers of several tests and compared against what the
	 * helpers produce.
	 */
	private static final ASN1ObjectIdentifier SHA256 = NISTObjectIdentifiers.id_sha256;

	static {
		// Security.addProvider does nothing when a provider of the same name is already installed,
		// so loading this class together with CMSSignatureWorkerTest, which has the same block,
		// still leaves one BC provider.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Only the certificate of the "tsa" keystore entry is used, as a second certificate; the
	 * signature algorithm and identifier arguments are null because nothing is signed with this
	 * card.
	 */
	private static Certificate tsaCertificate() throws Exception {
		return new SoftwareSignatureCard(CMSSignatureWorkerTest.KEYSTORE, CMSSignatureWorkerTest.PASSWORD,
				"tsa", null, null).getCertificate();
	}

	/**
	 * Reference digest computed without the code under test, so a helper using the wrong algorithm
	 * shows up as a mismatch.
	 */
	private static byte[] digest(String algorithm, byte[] data) throws Exception {
		return MessageDigest.getInstance(algorithm).digest(data);
	}

	/**
	 * attributes and types are parallel arrays: types[i] is the expected type of attributes[i], so
	 * a new factory must be inserted at the same index in both, and the hard-coded indexes 8, 13
	 * and 14 below must then be shifted.
	 */
	@Test
	public void attributeHelperFactoriesGiveOneValueOfTheirType() throws Exception {
		final Certificate certificate = CMSSignatureWorkerTest.card().getCertificate();
		// The token stamps 32 zero bytes; the same token serves as content timestamp, signature
		// timestamp, and as the source of the SignerInfo for the signing-certificate factory.
		final byte[] token = CMSSignatureWorkerTest.tsa().generateTimestamp("SHA-256", new byte[32]);
		// The third entry, built from algorithm identifiers, content info, certificate and the
		// token's first SignerInfo, is expected to carry the signedData type, not a
		// signing-certificate OID.
		final Attribute[] attributes = {
				CMSAttributeHelper.createAttributeSigningCertificateV1(certificate),
				CMSAttributeHelper.createAttributeSigningCertificateV2(SHA256.getId(), certificate),
				CMSAttributeHelper.createAttributeSigningCertificate(
						new AlgorithmIdentifier[] {new AlgorithmIdentifier(SHA256)},
						new ContentInfo(CMSObjectIdentifiers.data, null),
						new Certificate[] {certificate}, null, new SignerInfo[] {new TimeStampToken(
								ContentInfo.getInstance(token)).toCMSSignedData().getSignerInfos()
								.getSigners().iterator().next().toASN1Structure()}),
				CMSAttributeHelper.createAttributeContentType(CMSObjectIdentifiers.data.getId()),
				CMSAttributeHelper.createAttributeContentHints(CMSObjectIdentifiers.data, "Text"),
				CMSAttributeHelper.createAttributeContentIdentifier("id-1"),
				CMSAttributeHelper.createAttributeContentReference(CMSObjectIdentifiers.data,
						"id-1".getBytes(), null),
				CMSAttributeHelper.createAttributeFriendlyName("content.txt"),
				CMSAttributeHelper.createAttributeMessageDigest(MessageDigest.getInstance("SHA-256")),
				CMSAttributeHelper.createAttributeMime("text/plain"),
				CMSAttributeHelper.createAttributeSignaturePolicyIdentifier(new SignaturePolicyId(
						new ASN1ObjectIdentifier("1.2.3.4"), new OtherHashAlgAndValue(
								new AlgorithmIdentifier(SHA256), new DEROctetString(new byte[32])))),
				CMSAttributeHelper.createAttributeSignerAttributes(new SignerAttribute(
						new org.bouncycastle.asn1.x509.Attribute[] {new org.bouncycastle.asn1.x509.Attribute(
								new ASN1ObjectIdentifier("2.5.4.72"), new DERSet(new DERUTF8String("Signer")))})),
				CMSAttributeHelper.createAttributeSignerLocation(new SignerLocation(
						new DERUTF8String("DE"), new DERUTF8String("Bremen"), null)),
				CMSAttributeHelper.createAttributeSigningTime(new Date(1000L)),
				CMSAttributeHelper.createContentTimestampAttribute(token),
				CMSAttributeHelper.createSignatureTimestampAttribute(token),
				CMSAttributeHelper.createAttributeCommitmentTypeIndication(CommitmentTypeIdentifier.proofOfOrigin)};
		final ASN1ObjectIdentifier[] types = {PKCSObjectIdentifiers.id_aa_signingCertificate,
				PKCSObjectIdentifiers.id_aa_signingCertificateV2, PKCSObjectIdentifiers.signedData,
				PKCSObjectIdentifiers.pkcs_9_at_contentType, PKCSObjectIdentifiers.id_aa_contentHint,
				PKCSObjectIdentifiers.id_aa_contentIdentifier, PKCSObjectIdentifiers.id_aa_contentReference,
				PKCSObjectIdentifiers.pkcs_9_at_friendlyName, PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
				OID.MIME_TYPE, PKCSObjectIdentifiers.id_aa_ets_sigPolicyId,
				PKCSObjectIdentifiers.id_aa_ets_signerAttr, PKCSObjectIdentifiers.id_aa_ets_signerLocation,
				CMSAttributes.signingTime, OID.CONTENT_TIMESTAMP, OID.SIGNATURE_TIMESTAMP,
				PKCSObjectIdentifiers.id_aa_ets_commitmentType};
		// value() also asserts that each attribute holds exactly one value, so the loop checks the
		// type and the single-value rule for every factory.
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], attributes[i].getAttrType());
			value(attributes[i]);
		}
		// Index 8 is the message digest attribute built from a fresh MessageDigest that was never
		// updated, so its value must equal SHA-256 of an empty array.
		assertArrayEquals(digest("SHA-256", new byte[0]),
				ASN1OctetString.getInstance(value(attributes[8])).getOctets());
		// Index 13 is the signing time made from Date(1000L); it must read back as 1000 ms, with
		// no rounding or zone shift.
		assertEquals(1000L, Time.getInstance(value(attributes[13])).getDate().getTime());
		// Index 14, the content timestamp attribute, must hold the token's encoding byte for byte.
		assertArrayEquals(token, value(attributes[14]).toASN1Primitive().getEncoded());
	}

	@Test
	public void signingCertificateV1HoldsSha1OfEachCertificateInOrder() throws Exception {
		final Certificate signer = CMSSignatureWorkerTest.card().getCertificate();
		final Certificate tsa = tsaCertificate();

		// Both certificates go in as varargs; the resulting ESSCertID list keeps their order.
		final ESSCertID[] ids = SigningCertificate.getInstance(value(
				CMSAttributeHelper.createAttributeSigningCertificateV1(signer, tsa))).getCerts();

		assertEquals(2, ids.length);
		// The V1 attribute hashes each certificate's DER encoding with SHA-1, checked per
		// position.
		assertArrayEquals(digest("SHA-1", signer.getEncoded()), ids[0].getCertHash());
		assertArrayEquals(digest("SHA-1", tsa.getEncoded()), ids[1].getCertHash());
	}

	@Test
	public void contentIdentifierHoldsThePlainIdentifier() {
		// The String overload stores the identifier's bytes as the octet string content, and the
		// byte[] overload stores the array as given, without extra wrapping.
		assertArrayEquals("id-1".getBytes(), ContentIdentifier.getInstance(value(
				CMSAttributeHelper.createAttributeContentIdentifier("id-1"))).getValue().getOctets());
		assertArrayEquals(new byte[] {1, 2, 3}, ContentIdentifier.getInstance(value(
				CMSAttributeHelper.createAttributeContentIdentifier(new byte[] {1, 2, 3}))).getValue()
				.getOctets());
	}

	/** What BouncyCastle hands the attribute generators for a SHA256withRSA signature. */
	private static Map<String, Object> parameters() {
		// DIGEST is 32 zero bytes, the length of a SHA-256 value, so table generators that read it
		// get a fixed, well-formed input independent of any content.
		final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(CMSAttributeTableGenerator.CONTENT_TYPE, CMSObjectIdentifiers.data);
		parameters.put(CMSAttributeTableGenerator.DIGEST, new byte[32]);
		parameters.put(CMSAttributeTableGenerator.DIGEST_ALGORITHM_IDENTIFIER, new AlgorithmIdentifier(SHA256));
		parameters.put(CMSAttributeTableGenerator.SIGNATURE_ALGORITHM_IDENTIFIER,
				new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption));
		return parameters;
	}

	@Test
	public void attributeContainerBuildsSignedAndUnsignedTables() throws Exception {
		final KeySupplier card = CMSSignatureWorkerTest.card();
		final Certificate signer = card.getCertificate();
		final Certificate tsa = tsaCertificate();
		final byte[] attributeCertificate = CMSSignatureWorkerTest.attributeCertificate(card);
		final Map<String, Object> parameters = parameters();
		// A default container starts with no unsigned table at all (null, not an empty one) and
		// without a signing time until setSigningTime is called.
		final AttributeContainer container = CMSAttributeHelper.createDefaultAttributeContainer();
		assertNull(container.getUnsignedAttributes());
		assertNull(container.getSignedAttributes().getAttributes(parameters).get(CMSAttributes.signingTime));

		container.setContentType(CMSObjectIdentifiers.signedData);
		// With two certificates the V2 attribute lists a SHA-256 hash for each, in the order
		// given.
		container.setSigningCertificate(signer, tsa);
		container.setAttributeCertificate(attributeCertificate);
		// The string is parsed as UTC; 1577934245000 below is that instant in epoch milliseconds.
		container.setSigningTime("2020-01-02T03:04:05Z");
		container.setFriendlyName("content.txt");
		container.addUnsignedAttribute(CMSAttributeHelper.createAttributeMime("text/plain"));
		// Setters only record values; the table is produced when getAttributes is called with the
		// generator parameters.
		final AttributeTable signed = container.getSignedAttributes().getAttributes(parameters);

		assertEquals(CMSObjectIdentifiers.signedData, value(signed.get(CMSAttributes.contentType)));
		final ESSCertIDv2[] ids = SigningCertificateV2.getInstance(
				value(signed.get(OID.SIGNINGCERTIFICATE_V2))).getCerts();
		assertArrayEquals(digest("SHA-256", signer.getEncoded()), ids[0].getCertHash());
		assertArrayEquals(digest("SHA-256", tsa.getEncoded()), ids[1].getCertHash());
		assertArrayEquals(attributeCertificate, value(signed.get(OID.ATTRIBUTE_CERT)).toASN1Primitive()
				.getEncoded());
		assertEquals(1577934245000L, Time.getInstance(value(signed.get(CMSAttributes.signingTime)))
				.getDate().getTime());
		// The friendly name comes back as a BMPString, so the cast fails if the helper switches to
		// another string type.
		assertEquals("content.txt", ((DERBMPString) value(signed.get(
				PKCSObjectIdentifiers.pkcs_9_at_friendlyName))).getString());
		// Adding an unsigned attribute creates the unsigned table that was null at the start of
		// the test.
		assertNotNull(container.getUnsignedAttributes().getAttributes(parameters).get(OID.MIME_TYPE));
	}

	@Test
	public void signingCertificateDigestComesFromTheGivenProviderOrIsReported() throws Exception {
		final Certificate signer = CMSSignatureWorkerTest.card().getCertificate();
		// Provider's constructors are protected, hence the empty anonymous subclass; it starts
		// with no services, so a digest lookup through it fails.
		final Provider provider = new Provider("StandardNamesOnly", "1.0", "") {
		};
		final Logger logger = Logger.getLogger(AttributeContainer.class.getName());
		final List<LogRecord> records = new ArrayList<LogRecord>();
		// The filter records every log record and returns false, since add returns true, which
		// keeps the captured records out of the console output.
		logger.setFilter(record -> !records.add(record));
		try {
			// With no digest available the failure is logged, not thrown: setSigningCertificate
			// returns normally here.
			new AttributeContainer(provider).setSigningCertificate(signer);
		} finally {
			// Cleared in finally so later tests that log through this logger are not filtered.
			logger.setFilter(null);
		}
		// records.get(0) throws when nothing was logged, so this line also proves that a record
		// was written.
		assertEquals(Level.SEVERE, records.get(0).getLevel());

		// Registering a SHA-256 implementation by class name gives the same provider one working
		// digest; the container must use this provider to compute the V2 certificate hash.
		provider.put("MessageDigest.SHA-256", "org.bouncycastle.jcajce.provider.digest.SHA256$Digest");
		final AttributeContainer container = new AttributeContainer(provider);
		container.setSigningCertificate(signer);
		assertArrayEquals(digest("SHA-256", signer.getEncoded()), SigningCertificateV2.getInstance(value(
				container.getSignedAttributes().getAttributes(parameters()).get(OID.SIGNINGCERTIFICATE_V2)))
				.getCerts()[0].getCertHash());
	}

	@Test
	public void asn1HelperDigestsAndBuildsStructures() throws Exception {
		final byte[] data = {1, 2, 3};
		final AlgorithmIdentifier sha256 = new AlgorithmIdentifier(SHA256);

		// The name overload and the AlgorithmIdentifier overload must give the same digest as
		// MessageDigest.
		assertArrayEquals(digest("SHA-256", data), ASN1Helper.calculateDigest("SHA-256", data));
		assertArrayEquals(digest("SHA-256", data), ASN1Helper.calculateDigest(sha256, data));
		assertEquals(sha256, ASN1Helper.getDigestAlgorithmIdentifier("SHA-256"));
		// Both the hyphenated and the unhyphenated name map to the same identifier.
		assertEquals(sha256, ASN1Helper.getDigestAlgorithmIdentifier("SHA256"));
		// Passing true asks for explicit parameters, which are DERNull rather than absent.
		assertEquals(DERNull.INSTANCE, ASN1Helper.getAlgorithmIdentifier(
				ASN1Helper.getDigestAlgorithm(sha256), true).getParameters());
		// A JCA name is passed through unchanged, while the OID string on the next line maps to
		// "SHA256" without a hyphen.
		assertEquals("SHA-256", ASN1Helper.getDigestAlgorithmJcaName("SHA-256"));
		assertEquals("SHA256", ASN1Helper.getDigestAlgorithmJcaName(SHA256.getId()));
		// Null elements are dropped: three arguments with one null give two elements, for the
		// sequence and the set alike.
		assertEquals(2, ASN1Helper.toSequence(SHA256, null, DERNull.INSTANCE).size());
		assertEquals(2, ASN1Helper.toSet(SHA256, null, DERNull.INSTANCE).size());
		// toSequenceSet puts the non-null elements into one sequence and wraps that in a set of
		// size one, whose first element is the OID.
		final DERSet sequences = ASN1Helper.toSequenceSet(SHA256, null);
		assertEquals(1, sequences.size());
		assertEquals(SHA256, ASN1Sequence.getInstance(sequences.getObjectAt(0)).getObjectAt(0));
	}

	@Test
	public void commitmentTypeIndicationIsReadBackAndOtherTypesAreRejected() throws Exception {
		// Two commitment identifiers become two values of one attribute.
		final CommitmentTypeIndicationAttribute attribute = new CommitmentTypeIndicationAttribute(
				CommitmentTypeIdentifier.proofOfOrigin, CommitmentTypeIdentifier.proofOfReceipt);

		assertEquals(PKCSObjectIdentifiers.id_aa_ets_commitmentType, attribute.getAttrType());
		assertEquals(2, attribute.getAttrValues().size());
		// Decoding from the encoded bytes and from a generic Attribute with the same type and
		// values must both give an equal object.
		assertEquals(attribute, CommitmentTypeIndicationAttribute.getInstance(attribute.getEncoded()));
		assertEquals(attribute, CommitmentTypeIndicationAttribute.getInstance(
				new Attribute(attribute.getAttrType(), attribute.getAttrValues())));
		// The cast works because an Attribute encodes as a sequence; a MIME attribute has the
		// wrong type, so construction must throw IllegalArgumentException.
		assertTrue(CMSSignatureWorkerTest.thrown(() -> new CommitmentTypeIndicationAttribute(
				(ASN1Sequence) CMSAttributeHelper.createAttributeMime("text/plain").toASN1Primitive()))
				instanceof IllegalArgumentException);
	}

	@Test
	public void oidCachesOneInstancePerString() {
		// The OID constants must be equal to the BouncyCastle identifiers for the same attributes.
		assertEquals(PKCSObjectIdentifiers.id_aa_signingCertificateV2, OID.SIGNINGCERTIFICATE_V2);
		assertEquals(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp, OID.CONTENT_TIMESTAMP);
		// Repeated lookups of one string return the same instance, not merely equal ones.
		assertSame(OID.getObjectIdentifier("1.2.3.4"), OID.getObjectIdentifier("1.2.3.4"));
	}

	@Test
	public void versionInfoReadsTheResourceAndFallsBack() {
		// Name and version are expected from a resource, while revision and build time are
		// expected to be the fallback texts; the version value is used as the failure message so a
		// mismatch shows it.
		assertEquals("cadestoolbox signature", VersionInfo.getComponentName());
		assertTrue(VersionInfo.getComponentVersion(), VersionInfo.getComponentVersion().matches("\\d+\\.\\d+.*"));
		assertEquals("No revision available", VersionInfo.getRevision());
		assertEquals("BuildTime unknown", VersionInfo.getBuildTime());
	}
}
