package de.dalrefen.cadestoolbox.signature;

import de.dalrefen.cadestoolbox.signature.exception.CMSSignCreationException;
import de.dalrefen.cadestoolbox.signature.exception.UnsupportedPropertyException;
import de.dalrefen.ecard.ECardTimeStampSupplier;
import de.dalrefen.ecard.utilities.ECardStreamUtilities;
import de.dalrefen.ecardmodel.model.ByteProperty;
import de.dalrefen.ecardmodel.model.DSIProperty;
import de.dalrefen.ecardmodel.model.FileProperty;
import de.dalrefen.ecardmodel.model.Properties;
import de.dalrefen.ecardmodel.model.Property;
import de.dalrefen.ecardmodel.model.PropertyID;
import de.dalrefen.ecardmodel.model.SignOptionalInputs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;

/**
 * This class enables the user to specify signed and unsigned attributes
 * that should be part of his CMS envelope.
 */
public class AttributeContainer {

	private static final Logger LOGGER = Logger
			.getLogger(AttributeContainer.class.getName());

	private final Provider provider;
	/**
	 * Keyed by attribute type, so adding a second attribute of the same type replaces the first.
	 */
	private Hashtable<ASN1ObjectIdentifier, Attribute> signedAttributes;
	private Hashtable<ASN1ObjectIdentifier, Attribute> unsignedAttributes;

	private ECardTimeStampSupplier timestampSupplier;
	private String signatureTimestampDigestAlgo;
	private String contentTimestampDigestAlgo;

	/**
	 * Creates an instance.
	 */
	public AttributeContainer() {
		this(null);
	}

	/**
	 * Creates an instance with the given security provider.
	 * 
	 * @param provider
	 *            provider used for digest calculation, or null for the default
	 */
	public AttributeContainer(Provider provider) {
		this.provider = provider;

		this.signedAttributes = new Hashtable<ASN1ObjectIdentifier, Attribute>();
		this.unsignedAttributes = new Hashtable<ASN1ObjectIdentifier, Attribute>();
	}

	public void addSignedAttribute(Attribute attribute) {
		signedAttributes.put(attribute.getAttrType(), attribute);
	}

	public void addUnsignedAttribute(Attribute attribute) {
		unsignedAttributes.put(attribute.getAttrType(), attribute);
	}

	/**
	 * @return generator that will generate a signed attributes specified here.
	 */
	public CMSAttributeTableGenerator getSignedAttributes() {
		// BouncyCastle calls this when it builds the signed attributes. The content digest is in
		// the parameters under DIGEST, so the content timestamp can only be made here, not in
		// advance.
		return new DefaultSignedAttributeTableGenerator() {

			@Override
			protected Hashtable createStandardAttributeTable(Map parameters) {

				if (timestampSupplier != null && contentTimestampDigestAlgo != null) {
					try {
						final String jcaDigestName = ASN1Helper
								.getDigestAlgorithmJcaName(contentTimestampDigestAlgo);
						// This is stored in signedAttributes before the putAll below, so it
						// reaches the table. If generation repeats, the stored attribute of the
						// same type is replaced.
						addSignedAttribute(CMSAttributeHelper
								.createContentTimestampAttribute(timestampSupplier
										.generateTimestamp(jcaDigestName,
												(byte[]) parameters
														.get(CMSAttributeTableGenerator.DIGEST))));
					} catch (Exception e) {
						// Any failure, including in the timestamp supplier, is rethrown so that
						// signing stops rather than going ahead without the timestamp.
						throw new CMSAttributeTableGenerationException(
								e.getLocalizedMessage(), e);
					}

				}
				Hashtable tmp = super.createStandardAttributeTable(parameters);
				// Attributes set here run after the defaults, so they override standard ones of
				// the same type, such as contentType.
				tmp.putAll(signedAttributes);
				// The default generator always adds a signing time. It is kept only when one was
				// set explicitly, through setSigningTime or the factory's fallback.
				if (signedAttributes.get(CMSAttributes.signingTime) == null) {
					tmp.remove(CMSAttributes.signingTime);
				}
				return tmp;

			}
		};
	}

	/**
	 * This copies the map and replaces every signed attribute added so far, including the signing
	 * certificate and content type.
	 */
	public void setSignedAttributes(Hashtable<ASN1ObjectIdentifier, Attribute> signedData) {
		this.signedAttributes = new Hashtable<ASN1ObjectIdentifier, Attribute>(
				signedData);
	}

	/**
	 * @return generator that will generate a unsigned attributes specified
	 *         here.
	 */
	public CMSAttributeTableGenerator getUnsignedAttributes() {
		// Returning null means no unsigned attributes at all. A supplier without a digest
		// algorithm still yields a generator, and that table holds only the attributes added
		// directly, or is null when there are none, since an empty set may not be written.
		if (unsignedAttributes.size() <= 0 && timestampSupplier == null) {
			return null;
		}
		return new CMSAttributeTableGenerator() {
			@Override
			public AttributeTable getAttributes(Map parameters)
					throws CMSAttributeTableGenerationException {

				// The signature timestamp covers the hash of the signature value
				// (SIGNATURE), which exists only at this point. The given provider is used
				// if set, otherwise the default JCA lookup.
				if (timestampSupplier != null && signatureTimestampDigestAlgo != null) {
					try {
						final String signatureJcaDigestName = ASN1Helper
								.getDigestAlgorithmJcaName(signatureTimestampDigestAlgo);
						final byte[] signatureBytes = (byte[]) parameters
								.get(CMSAttributeTableGenerator.SIGNATURE);

						MessageDigest messageDigest;
						if (provider == null) {
							messageDigest = MessageDigest
									.getInstance(signatureJcaDigestName);
						} else {
							messageDigest = MessageDigest.getInstance(
									signatureJcaDigestName, provider);
						}
						final byte[] signatureHash = messageDigest
								.digest(signatureBytes);

						addUnsignedAttribute(CMSAttributeHelper
								.createSignatureTimestampAttribute(timestampSupplier
										.generateTimestamp(signatureJcaDigestName,
												signatureHash)));
					} catch (Exception e) {
						throw new CMSAttributeTableGenerationException(
								e.getLocalizedMessage(), e);
					}
				}
				return unsignedAttributes.isEmpty() ? null : new AttributeTable(unsignedAttributes);
			}
		};
	}

	public void setUnsignedAttributes(Hashtable<ASN1ObjectIdentifier, Attribute> unsignedData) {
		this.unsignedAttributes = new Hashtable<ASN1ObjectIdentifier, Attribute>(
				unsignedData);
	}

	/**
	 * Sets the inner content type of the signature
	 */
	public void setContentType(ASN1ObjectIdentifier contentType) {
		addSignedAttribute(new Attribute(CMSAttributes.contentType, new DERSet(
				contentType)));
	}

	/**
	 * Adds an ESSCert V2 attribute for the certificate chain. Therefore we
	 * calculate the digest of the given certificates.
	 */
	public void setSigningCertificate(Certificate... x509cert) {
		if (x509cert == null || x509cert.length == 0) {
			throw new IllegalArgumentException("Certificate chain null or empty.");
		}

		try {

			MessageDigest md;

			if (provider == null) {
				// The digest must match the OID.SHA256 identifier written into each ESSCertIDv2
				// below. Both need to change together.
				md = MessageDigest.getInstance("SHA-256");
			} else {
				md = MessageDigest.getInstance("SHA-256", provider);
			}

			byte[] cert;
			byte[] digest;

			final ESSCertIDv2[] essCertIds = new ESSCertIDv2[x509cert.length];
			// Index i is kept, so the ESSCertIDv2 order follows the chain order given, with the
			// first entry usually being the signer.
			for (int i = 0; i < x509cert.length; i++) {
				if (x509cert[i] instanceof X509Certificate) {
					cert = x509cert[i].getEncoded();

					digest = md.digest(cert);

					essCertIds[i] = new ESSCertIDv2(new AlgorithmIdentifier(
							OID.SHA256), digest);
				} else {
					LOGGER.warning("Given certificate isn't a X509Certificate.");
				}
			}

			final SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(
					essCertIds);
			addSignedAttribute(new Attribute(OID.SIGNINGCERTIFICATE_V2,
					new DERSet(signingCertificateV2)));
		}

		catch (CertificateEncodingException e) {
			// On an encoding failure only a log entry is written, and no signing-certificate
			// attribute is added.
			LOGGER.severe("Something went wrong during attribute creation, ["
					+ e.getClass().getName() + "] " + e.getLocalizedMessage());
		}

		catch (NoSuchAlgorithmException e) {
			LOGGER.severe("Something went wrong during attribute creation, ["
					+ e.getClass().getName() + "] " + e.getLocalizedMessage());
		}
	}

	/**
	 * Adds an attribute certificate as signed attribute to the container.
	 * 
	 * @param attrCert
	 *            DER encoded attribute certificate
	 * @throws IOException
	 *             if the certificate cannot be parsed
	 */
	public void setAttributeCertificate(byte[] attrCert) throws IOException {
		// The bytes are parsed as a single ASN.1 object. Malformed input raises IOException before
		// anything is stored.
		addSignedAttribute(new Attribute(OID.ATTRIBUTE_CERT, new DERSet(
				ASN1Primitive.fromByteArray(attrCert))));
	}

	/**
	 * Specifies the signing time.
	 */
	public void setSigningTime(Date date) {
		// UTCTime has a two-digit year, so only dates from 1950 to 2049 can be encoded.
		addSignedAttribute(new Attribute(CMSAttributes.signingTime, new DERSet(
				new DERUTCTime(date))));
	}

	/**
	 * Specifies the signing time.
	 * 
	 * @param dateTime
	 *            xs:dateTime [xml-schema]
	 */
	public void setSigningTime(String dateTime) {
		// The input must be a lexical xs:dateTime. Invalid text makes parseDateTime throw
		// IllegalArgumentException.
		setSigningTime(DatatypeConverter.parseDateTime(dateTime).getTime());
	}

	public void setFriendlyName(String filename) {
		// BMPString stores each character as 16 bits.
		addSignedAttribute(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName,
				new DERSet(new DERBMPString(filename))));
	}

	/**
	 * Indicates that a signature timestamp is required. Using unsigned
	 * attribute.
	 * 
	 * @param digestAlgorithm
	 *            JCA name or OID of the digest algorithm that should be used
	 *            to generate the hash over the signature.
	 */
	public void requireSignatureTimestamp(String digestAlgorithm) {
		this.signatureTimestampDigestAlgo = digestAlgorithm;
	}

	/**
	 * Indicates that a content timestamp is required. Using signed attribute.
	 * 
	 * @param digestAlgorithm
	 *            JCA name or OID of the digest algorithm that should be used
	 *            to generate the hash over the content.
	 */
	public void requireContentTimestamp(String digestAlgorithm) {
		this.contentTimestampDigestAlgo = digestAlgorithm;
	}

	/**
	 * Sets the Supplier that will be used to generate the timestamps needed
	 * for the whole container.
	 */
	public void setTimestampSupplier(ECardTimeStampSupplier timestampSupplier) {
		this.timestampSupplier = timestampSupplier;
	}

	/**
	 * Factory method to generate an attribute container.
	 */
	public static AttributeContainer createAttributeContainer(Provider pProvider,
			ECardTimeStampSupplier pTSS, String pDigestAlgo, SignOptionalInputs inputs,
			Certificate signerCertificate, boolean enveloped, String fileName)
			throws CMSSignCreationException, IOException, FileNotFoundException,
			UnsupportedPropertyException {
		final AttributeContainer attributeContainer = new AttributeContainer(pProvider);
		attributeContainer.setTimestampSupplier(pTSS);
		if (signerCertificate == null) {
			throw new CMSSignCreationException(
					CMSSignCreationException.ErrorCode.CERTIFICATE_NOT_FOUND);
		}
		// The signing-certificate attribute is added only when a signature form is requested.
		if (inputs.getSignatureForm() != null) {
			attributeContainer.setSigningCertificate(signerCertificate);
		}

		if (enveloped && fileName != null) {
			attributeContainer.setFriendlyName(fileName);
		}

		final Properties properties = inputs.getProperties();
		// Without properties, the current time is set explicitly, so the signing time survives the
		// removal in the signed-attribute generator. With properties but no SigningTime entry,
		// none is emitted.
		if (properties == null) {
			System.out.println("if");
			attributeContainer.setSigningTime(new Date());
		} else {
			System.out.println("else");
			final List<Property> signedProperties = properties.getSignedProperties();
			for (Property property : signedProperties) {
				final PropertyID identifier = property.getIdentifier();
				if (PropertyID.SigningTime == identifier) {
					handleSigningTime(attributeContainer, property);
				} else if (PropertyID.AllDataObjectsTimeStamp == identifier) {
					// Both timestamp types use the same digest algorithm, pDigestAlgo.
					attributeContainer.requireContentTimestamp(pDigestAlgo);
				} else if (PropertyID.SignatureTimeStamp == identifier) {
					attributeContainer.requireSignatureTimestamp(pDigestAlgo);
				} else if (PropertyID.SignerRole == identifier) {
					final byte[] attrCert;
					if (property instanceof ByteProperty) {
						final ByteProperty bp = (ByteProperty) property;
						attrCert = bp.getValue();
					} else if (property instanceof FileProperty) {
						final FileProperty fp = (FileProperty) property;
						final File file = fp.getValue();
						attrCert = ECardStreamUtilities
								.toByteArray(new FileInputStream(file));
					} else if (property instanceof DSIProperty) {
						throw new UnsupportedPropertyException(
								"Attribute certificates from card not yet implemented",
								property);
					} else {
						throw new UnsupportedPropertyException(property);
					}
					// Handler for signer role
					attributeContainer.setAttributeCertificate(attrCert);
				} else {
					// Any other signed property rejects the whole input.
					throw new UnsupportedPropertyException(property);
				}
			}
		}

		return attributeContainer;
	}

	private static void handleSigningTime(final AttributeContainer attributeContainer,
			final Property signingTime) throws UnsupportedEncodingException {
		// A SigningTime property that is not a ByteProperty is ignored. Its bytes are read as
		// UTF-8 text of an xs:dateTime.
		if (signingTime instanceof ByteProperty) {
			final ByteProperty byteProperty = (ByteProperty) signingTime;
			final byte[] value = byteProperty.getValue();
			final String lexicalXSDDateTime = new String(value, "UTF8");
			LOGGER.fine("Setting signing time to: " + lexicalXSDDateTime);
			attributeContainer.setSigningTime(lexicalXSDDateTime);
		}
	}
}
