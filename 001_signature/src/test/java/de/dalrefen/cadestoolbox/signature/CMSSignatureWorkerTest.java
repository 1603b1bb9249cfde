/*
 * Drives CMSSignatureWorker end to end: each signing test signs CONTENT through a software card on
 * the shared PKCS#12 keystore, rereads the written .p7s with CMSSignedData and checks the first
 * signer's attributes, while the other tests check the error codes and messages thrown. setUp
 * gives every test a fresh worker bound to the BC provider and a temporary folder that holds the
 * output signatures and content.txt; the TemporaryFolder rule removes it after each test.
 * KEYSTORE, PASSWORD and the static helpers are package-visible because AttributesTest builds on
 * them.
 */
package de.dalrefen.cadestoolbox.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.dalrefen.cadestoolbox.signature.exception.CMSSignCreationException;
import de.dalrefen.cadestoolbox.signature.exception.CMSSignCreationException.ErrorCode;
import de.dalrefen.cadestoolbox.signature.exception.UnsupportedPropertyException;
import de.dalrefen.ecard.KeySupplier;
import de.dalrefen.ecard.core.ECardException;
import de.dalrefen.ecardmodel.model.Base64Signature;
import de.dalrefen.ecardmodel.model.ByteProperty;
import de.dalrefen.ecardmodel.model.DSIProperty;
import de.dalrefen.ecardmodel.model.FileProperty;
import de.dalrefen.ecardmodel.model.Properties;
import de.dalrefen.ecardmodel.model.Property;
import de.dalrefen.ecardmodel.model.PropertyID;
import de.dalrefen.ecardmodel.model.SignOptionalInputs;
import de.dalrefen.ecardmodel.model.SignatureType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.LocalTimeStampAuthority;
import standin.SoftwareSignatureCard;

/**
 * The jobs of CMSSignatureWorker, signing with the test keystore through the software card. The
 * same tests run in 002_signature against its own worker.
 */
public class CMSSignatureWorkerTest {

	/**
	 * Relative path, resolved against the working directory, so the tests must run from the module
	 * directory with the keystore folder one level up.
	 */
	static final File KEYSTORE = new File("../keystore/test.p12");

	/**
	 * Shared by the "signer" and "tsa" entries of the keystore.
	 */
	static final char[] PASSWORD = "changeit".toCharArray();

	/**
	 * Fixed as UTF-8 so the digests computed in the tests match the bytes the worker signs.
	 */
	static final byte[] CONTENT = "Hallo Welt".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Recreated for every test in setUp, so setter changes such as a null provider do not leak
	 * between tests.
	 */
	private CMSSignatureWorker worker;

	/**
	 * Holds the same bytes as CONTENT; used to verify detached signatures and rewritten in one
	 * test to make verification fail.
	 */
	private File contentFile;

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Forwards the algorithm name and the optional AlgorithmIdentifier to the card, which lets
	 * tests pass an unknown name or a fixed identifier to the worker.
	 */
	static KeySupplier card(String signatureAlgorithm, AlgorithmIdentifier algorithmIdentifier)
			throws Exception {
		return new SoftwareSignatureCard(KEYSTORE, PASSWORD, "signer", signatureAlgorithm,
				algorithmIdentifier);
	}

	static KeySupplier card() throws Exception {
		return card("SHA256withRSA", null);
	}

	/**
	 * Timestamp authority signing with the "tsa" keystore entry.
	 */
	static LocalTimeStampAuthority tsa() throws Exception {
		return new LocalTimeStampAuthority(KEYSTORE, PASSWORD, "tsa");
	}

	@Before
	public void setUp() throws Exception {
		worker = new CMSSignatureWorker();
		// Non-null only because the static block installed BouncyCastle before any test.
		worker.setSecurityProvider(Security.getProvider("BC"));
		// Signatures are written into this folder, which the enveloped test checks via the output
		// file's parent.
		worker.setTempFolder(temp.getRoot());
		contentFile = temp.newFile("content.txt");
		Files.write(contentFile.toPath(), CONTENT);
	}

	/**
	 * includeEContent may be TRUE, FALSE or null; the Properties object is only created when at
	 * least one property is given, so calls without properties leave it unset.
	 */
	private static SignOptionalInputs inputs(Boolean includeEContent, Property... signedProperties) {
		final SignOptionalInputs inputs = new SignOptionalInputs();
		inputs.setIncludeEContent(includeEContent);
		if (signedProperties.length > 0) {
			inputs.setProperties(new Properties());
			inputs.getProperties().getSignedProperties().addAll(Arrays.asList(signedProperties));
		}
		return inputs;
	}

	/**
	 * The cast fails with ClassCastException if the worker returns another signature class, and
	 * the type must be CMS.
	 */
	private File sign(SignOptionalInputs inputs, KeySupplier card) throws Exception {
		final Base64Signature signature = (Base64Signature) worker.sign(
				new ByteArrayInputStream(CONTENT), "content.txt", inputs, card);
		assertEquals(SignatureType.CMS, signature.getType());
		return signature.getFile();
	}

	private static CMSSignedData read(File p7s) throws Exception {
		return new CMSSignedData(Files.readAllBytes(p7s.toPath()));
	}

	/**
	 * Takes only the first signer of the file.
	 */
	private static SignerInformation signer(File p7s) throws Exception {
		return read(p7s).getSignerInfos().getSigners().iterator().next();
	}

	/**
	 * Asserts presence and exactly one value before reading, so a missing attribute fails the test
	 * with an assertion instead of a NullPointerException.
	 */
	static ASN1Encodable value(Attribute attribute) {
		assertNotNull(attribute);
		assertEquals(1, attribute.getAttrValues().size());
		return attribute.getAttrValues().getObjectAt(0);
	}

	private static ASN1Encodable signedValue(SignerInformation signer, ASN1ObjectIdentifier type) {
		return value(signer.getSignedAttributes().get(type));
	}

	/**
	 * Builds a version 2 attribute certificate whose holder is the card's own certificate, valid
	 * from now for 86400000 ms (24 hours), signed with the card's key under SHA256withRSA; serial
	 * and issuer are fixed.
	 */
	static byte[] attributeCertificate(KeySupplier card) throws Exception {
		final PrivateKey key = card.getKey();
		return new X509v2AttributeCertificateBuilder(
				new AttributeCertificateHolder(new X509CertificateHolder(card.getCertificate().getEncoded())),
				new AttributeCertificateIssuer(new X500Name("CN=Role Authority")), BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)).getEncoded();
	}

	/** A call that is expected to throw. */
	interface Call {
		void run() throws Exception;
	}

	/**
	 * Returns the exception so callers can check its type and message; the AssertionError is an
	 * Error, not an Exception, so the catch clause cannot swallow it when nothing was thrown.
	 */
	static Exception thrown(Call call) {
		try {
			call.run();
		} catch (Exception e) {
			return e;
		}
		throw new AssertionError("nothing thrown");
	}

	/** The error code, and the message "[CODE]" followed by " - [param]" when there is one. */
	private static void assertError(ErrorCode expected, String param, Exception e) {
		// The cast throws ClassCastException for any other exception type, and e.toString()
		// becomes the failure message when the code differs.
		assertEquals(e.toString(), expected, ((CMSSignCreationException) e).getErrorCode());
		// For example MISSING_PARAMETER with "KeySupplier" must read "[MISSING_PARAMETER] -
		// [KeySupplier]", and with a null param just "[MISSING_PARAMETER]".
		assertEquals("[" + expected + "]" + (param == null ? "" : " - [" + param + "]"), e.getMessage());
	}

	@Test
	public void signEnvelopedWritesVerifiedP7sWithContentNameAndSigningTime() throws Exception {
		// Boolean.TRUE embeds the content, which must come back unchanged from the signed data.
		final File p7s = sign(inputs(Boolean.TRUE), card());

		assertEquals(temp.getRoot(), p7s.getParentFile());
		assertTrue(p7s.getName().endsWith(".p7s"));
		final CMSSignedData signedData = read(p7s);
		assertArrayEquals(CONTENT, (byte[]) signedData.getSignedContent().getContent());
		final SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
		// The friendly name attribute holds the name passed to sign, as a BMPString.
		assertEquals("content.txt", ((DERBMPString) signedValue(signer,
				PKCSObjectIdentifiers.pkcs_9_at_friendlyName)).getString());
		final Date signingTime = Time.getInstance(signedValue(signer, CMSAttributes.signingTime)).getDate();
		// The signing time is taken at signing, so it must lie within the last minute.
		assertTrue(System.currentTimeMillis() - signingTime.getTime() < 60000);
	}

	@Test
	public void signDetachedLeavesContentOutAndVerifiesWithEmbeddedCertificate() throws Exception {
		// A null includeEContent gives a detached signature with no content and no friendly name
		// attribute.
		final File p7s = sign(inputs(null), card());

		assertNull(read(p7s).getSignedContent());
		assertNull(signer(p7s).getSignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_friendlyName));
		// Verification with the separate content file and a null certificate, so the certificate
		// embedded in the signature is used.
		worker.signatureCheck(p7s, contentFile, null);
		// The content and the signature are left, not the temp copy the content was signed from.
		assertEquals(Arrays.toString(temp.getRoot().list()), 2, temp.getRoot().list().length);
	}

	@Test
	public void signedPropertiesGiveSigningTimeSignerRoleAndSigningCertificate() throws Exception {
		final KeySupplier card = card();
		final byte[] attributeCertificate = attributeCertificate(card);
		final File roleFile = temp.newFile("role.der");
		Files.write(roleFile.toPath(), attributeCertificate);
		// SigningTime carries the time as UTF-8 text and SignerRole points to a file holding the
		// DER attribute certificate.
		final SignOptionalInputs inputs = inputs(Boolean.TRUE,
				new ByteProperty(PropertyID.SigningTime,
						"2020-01-02T03:04:05Z".getBytes(StandardCharsets.UTF_8)),
				new FileProperty(PropertyID.SignerRole, roleFile));
		inputs.setSignatureForm("http://uri.etsi.org/01903/v1.2.2#ES-BES");

		final SignerInformation signer = signer(sign(inputs, card));

		// Same instant as in AttributesTest: the property's UTC time in epoch milliseconds.
		assertEquals(1577934245000L,
				Time.getInstance(signedValue(signer, CMSAttributes.signingTime)).getDate().getTime());
		// The attribute certificate from the file must be embedded byte for byte as the
		// ATTRIBUTE_CERT value.
		assertArrayEquals(attributeCertificate, signedValue(signer, OID.ATTRIBUTE_CERT)
				.toASN1Primitive().getEncoded());
		assertNotNull(signedValue(signer, OID.SIGNINGCERTIFICATE_V2));
	}

	@Test
	public void timeStampsCoverContentDigestAndSignatureValue() throws Exception {
		// Stamps are only requested when a timestamp supplier is set; the digest algorithm is
		// given as an OID string.
		worker.setTimeStampSupplier(tsa());
		worker.setTimestampDigestAlgorithm(NISTObjectIdentifiers.id_sha256.getId());

		// Properties with null values only request the two stamps.
		final SignerInformation signer = signer(sign(inputs(Boolean.TRUE,
				new ByteProperty(PropertyID.AllDataObjectsTimeStamp, null),
				new ByteProperty(PropertyID.SignatureTimeStamp, null)), card()));

		final TimeStampToken contentStamp = new TimeStampToken(ContentInfo.getInstance(
				signedValue(signer, OID.CONTENT_TIMESTAMP)));
		// The content timestamp sits among the signed attributes and stamps the SHA-256 of the
		// content.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(CONTENT),
				contentStamp.getTimeStampInfo().getMessageImprintDigest());
		// The signature timestamp sits among the unsigned attributes, since it stamps the SHA-256
		// of the finished signature value.
		final TimeStampToken signatureStamp = new TimeStampToken(ContentInfo.getInstance(
				value(signer.getUnsignedAttributes().get(OID.SIGNATURE_TIMESTAMP))));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
				signatureStamp.getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	public void signWithCallerBuiltContainerKeepsAddedAttribute() throws Exception {
		final KeySupplier card = card();
		// The container is prepared from the inputs first, so the caller can add attributes before
		// signing with the overload that takes it and the enveloped flag.
		final AttributeContainer container = worker.createAttributeContainer(inputs(Boolean.TRUE),
				"content.txt", card.getCertificate());
		container.addSignedAttribute(CMSAttributeHelper.createAttributeMime("text/plain"));

		final Base64Signature signature = (Base64Signature) worker.sign(
				new ByteArrayInputStream(CONTENT), "content.txt", true, container, card);

		// The MIME attribute stores the type string's bytes as an octet string.
		assertArrayEquals("text/plain".getBytes(), ASN1OctetString.getInstance(
				signedValue(signer(signature.getFile()), OID.MIME_TYPE)).getOctets());
	}

	@Test
	public void cardSuppliedAlgorithmIdentifierIsWrittenUnchanged() throws Exception {
		final AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256,
				DERNull.INSTANCE);
		// RSASSA-PSS with SHA-256, MGF1 over SHA-256, salt length 32 and trailer field 1.
		final AlgorithmIdentifier pss = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSASSA_PSS,
				new RSASSAPSSparams(sha256, new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, sha256),
						new ASN1Integer(32), new ASN1Integer(1)));

		// The card reports the PSS identifier alongside the SHA256withRSA name.
		final SignerInformation signer = signer(sign(inputs(Boolean.TRUE), card("SHA256withRSA", pss)));

		// The signer's algorithm OID and its encoded parameters must equal the card's identifier
		// exactly.
		assertEquals(PKCSObjectIdentifiers.id_RSASSA_PSS.getId(), signer.getEncryptionAlgOID());
		assertArrayEquals(pss.getParameters().toASN1Primitive().getEncoded(),
				signer.getEncryptionAlgParams());
	}

	@Test
	public void unknownAlgorithmIsRejected() throws Exception {
		final KeySupplier unknownName = card("SHA256withFOO", null);
		// An identifier from the card is checked as well as the name; the error parameter is then
		// the OID string.
		final KeySupplier oidWithoutDigest = card("SHA256withRSA",
				new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.4.3.3")));

		// An unknown name fails before signing with UNKNOWN_ALGORITHM naming the algorithm.
		assertError(ErrorCode.UNKNOWN_ALGORITHM, "SHA256withFOO",
				thrown(() -> sign(inputs(Boolean.TRUE), unknownName)));
		assertError(ErrorCode.UNKNOWN_ALGORITHM, "1.2.840.10045.4.3.3",
				thrown(() -> sign(inputs(Boolean.TRUE), oidWithoutDigest)));
	}

	@Test
	public void signatureCheckPassesGoodAndRejectsBadSignatures() throws Exception {
		final KeySupplier card = card();
		final Certificate certificate = card.getCertificate();
		final File enveloped = sign(inputs(Boolean.TRUE), card);
		final File detached = sign(inputs(Boolean.FALSE), card);
		// An enveloped signature verifies both with the given certificate and with the embedded
		// one.
		worker.signatureCheck(enveloped, null, certificate);
		worker.signatureCheck(enveloped, null, null);

		// Rewriting the content after signing makes the detached signature fail with
		// REVALIDATION_FAILED and no parameter.
		Files.write(contentFile.toPath(), "Hallo Welt!".getBytes(StandardCharsets.UTF_8));
		assertError(ErrorCode.REVALIDATION_FAILED, null,
				thrown(() -> worker.signatureCheck(detached, contentFile, certificate)));
		// A missing signature file raises an ECardException, not a CMSSignCreationException, with
		// FILE_NOT_FOUND in its message.
		final Exception missing = thrown(() -> worker.signatureCheck(
				new File(temp.getRoot(), "missing.p7s"), null, null));
		assertTrue(missing instanceof ECardException);
		assertTrue(missing.getMessage(), missing.getMessage().contains("FILE_NOT_FOUND"));
		// The provider is cleared only after the checks that need it; both verification paths,
		// with and without a certificate, must then report MISSING_CRYPTO_PROVIDER.
		worker.setSecurityProvider(null);
		assertError(ErrorCode.MISSING_CRYPTO_PROVIDER, null,
				thrown(() -> worker.signatureCheck(enveloped, null, certificate)));
		assertError(ErrorCode.MISSING_CRYPTO_PROVIDER, null,
				thrown(() -> worker.signatureCheck(enveloped, null, null)));
	}

	@Test
	public void missingArgumentsAreNamed() throws Exception {
		final KeySupplier card = card();
		final AttributeContainer container = new AttributeContainer();
		final InputStream in = new ByteArrayInputStream(CONTENT);
		final String name = "content.txt";

		// With both the inputs and the card null, the KeySupplier is reported, so the card is
		// checked before the inputs.
		assertError(ErrorCode.MISSING_PARAMETER, "KeySupplier",
				thrown(() -> worker.sign(in, name, null, null)));
		assertError(ErrorCode.MISSING_PARAMETER, "SignOptionalInputs",
				thrown(() -> worker.sign(in, name, null, card)));
		assertError(ErrorCode.MISSING_PARAMETER, "SignOptionalInputs",
				thrown(() -> worker.createAttributeContainer(null, name, card.getCertificate())));
		assertError(ErrorCode.MISSING_PARAMETER, "Certificate",
				thrown(() -> worker.createAttributeContainer(inputs(null), name, null)));
		// The parameter text for a missing stream includes the file name passed to sign.
		assertError(ErrorCode.MISSING_PARAMETER, "InputStream for File=content.txt",
				thrown(() -> worker.sign(null, name, true, container, card)));
		assertError(ErrorCode.MISSING_PARAMETER, "AttributeContainer",
				thrown(() -> worker.sign(in, name, true, null, card)));
		assertError(ErrorCode.MISSING_PARAMETER, "KeySupplier",
				thrown(() -> worker.sign(in, name, true, container, null)));
	}

	@Test
	public void signerRoleFromCardIsUnsupported() throws Exception {
		// A DSIProperty asks for the signer role from the card, which is reported as unsupported
		// rather than ignored.
		final Exception e = thrown(() -> sign(
				inputs(Boolean.TRUE, new DSIProperty(PropertyID.SignerRole)), card()));
		assertTrue(e instanceof UnsupportedPropertyException);
		// The message names the property class and id, then gives the reason after a newline.
		assertEquals("Unsupported property DSIProperty for PropertyId SignerRole\n"
				+ "Attribute certificates from card not yet implemented", e.getMessage());
	}
}
