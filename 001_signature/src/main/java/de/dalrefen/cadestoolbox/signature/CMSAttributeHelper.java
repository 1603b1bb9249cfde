/*
 * Builds CMS signed-attribute objects for CAdES signatures, each as a BouncyCastle Attribute
 * pairing an OID with a one-element value set. The typed factories turn Java and JCA inputs
 * (strings, dates, certificates, CRLs, digests, timestamp token bytes) into the matching ASN.1
 * structures, then hand them to the central createAttribute, so every attribute is encoded the
 * same way. Certificate-based attributes hash the DER encoding of each certificate through
 * ASN1Helper. The class also creates AttributeContainer instances bound to a digest provider. It
 * is a stateless static utility, so calls can come in any order.
 */
package de.dalrefen.cadestoolbox.signature;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.esf.SignerAttribute;
import org.bouncycastle.asn1.esf.SignerLocation;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.ess.ContentIdentifier;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;

public final class CMSAttributeHelper {

    /**
     * Provider name used by createDefaultAttributeContainer; it is looked up through
     * java.security.Security, so a provider registered under this name must be installed for the
     * lookup to find one.
     */
    public static final String DEFAULT_ROVIDER_NAME = "BC";

    /**
     * Central factory the other methods funnel into. CMS attribute values are a SET OF, so the
     * single value is wrapped in a DERSet; a content-type OID, for example, becomes an Attribute
     * with attrValues holding exactly that one OID.
     */
    public static Attribute createAttribute(ASN1ObjectIdentifier attributeIdentifier, ASN1Encodable attributeValue) {
        return new Attribute(attributeIdentifier, new DERSet(attributeValue));
    }

    /**
     * Parses the bytes as one DER/BER object first, so malformed input fails here with an
     * IOException before any Attribute is built.
     */
    public static Attribute createAttribute(String attributeOID, byte[] attributeValueBytes) throws IOException {
        return createAttribute(attributeOID, ASN1Primitive.fromByteArray(attributeValueBytes));
    }

    public static Attribute createAttribute(String attributeOID, ASN1Primitive attributeValue) {
        return createAttribute(new ASN1ObjectIdentifier(attributeOID), attributeValue);
    }

    public static Attribute createAttributeAttributeCertificate(byte[] attributeCertificateBytes) throws IOException {
        return createAttribute(OID.ATTRIBUTE_CERT.getId(), attributeCertificateBytes);
    }

    public static Attribute createAttributeCommitmentTypeIndication(ASN1ObjectIdentifier... commitTypeQualifierIdentifiers) throws IOException {
        return new CommitmentTypeIndicationAttribute(commitTypeQualifierIdentifiers);
    }

    public static AttributeContainer createAttributeContainer(Provider digestAlgorithmProvider) {
        return new AttributeContainer(digestAlgorithmProvider);
    }

    public static AttributeContainer createAttributeContainer(String digestAlgorithmProviderName) {
        // Security.getProvider returns null when no provider of that name is installed, and that
        // null is passed straight to the container.
        return createAttributeContainer(Security.getProvider(digestAlgorithmProviderName));
    }

    public static Attribute createAttributeContentHints(ContentHints contentHints) {
        return createAttribute(PKCSObjectIdentifiers.id_aa_contentHint, contentHints);
    }

    public static Attribute createAttributeContentHints(ASN1ObjectIdentifier contentType, String contentDescription) {
        // An empty description is treated like null, so the optional description field is left out
        // of ContentHints instead of being encoded as an empty UTF8String.
        return createAttributeContentHints(new ContentHints(contentType, contentDescription == null || contentDescription.isEmpty() ? null : new DERUTF8String(contentDescription)));
    }

    public static Attribute createAttributeContentIdentifier(byte[] contentIdentifier) {
        return createAttributeContentIdentifier(new ContentIdentifier(contentIdentifier));
    }

    public static Attribute createAttributeContentIdentifier(ContentIdentifier contentIdentifier) {
        return createAttribute(PKCSObjectIdentifiers.id_aa_contentIdentifier, contentIdentifier);
    }

    public static Attribute createAttributeContentIdentifier(String contentIdentifier) {
        // String.getBytes() uses the platform default charset, so non-ASCII identifiers can encode
        // differently on different machines.
        return createAttributeContentIdentifier(new ContentIdentifier(contentIdentifier.getBytes()));
    }

    public static Attribute createAttributeContentReference(ASN1ObjectIdentifier contentType, byte[] contentIdentifier, byte[] originatorSignatureValue) {
        // The sequence holds content type, identifier and an optional originator signature value;
        // null is passed for the third element when that array is null or has length zero.
        return createAttribute(PKCSObjectIdentifiers.id_aa_contentReference, ASN1Helper.toSequence(contentType, new DEROctetString(contentIdentifier), originatorSignatureValue == null || originatorSignatureValue.length <= 0 ? null : new DEROctetString(originatorSignatureValue)));
    }

    public static Attribute createAttributeContentType(ASN1ObjectIdentifier contentType) {
        return createAttribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, contentType);
    }

    public static Attribute createAttributeContentType(String contentTypeOID) {
        return createAttributeContentType(new ASN1ObjectIdentifier(contentTypeOID));
    }

    public static Attribute createAttributeFriendlyName(String friendlyName) {
        // The friendly name is encoded as a BMPString (two-byte characters), as the PKCS#9
        // friendlyName attribute expects.
        return createAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(friendlyName));
    }

    public static Attribute createAttributeMessageDigest(byte[] digestValue) {
        return createAttribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DEROctetString(digestValue));
    }

    public static Attribute createAttributeMessageDigest(MessageDigest messageDigest) {
        // MessageDigest.digest() finishes the hash and resets the object, so all content must
        // already have been fed in, and the digest instance starts fresh afterwards.
        return createAttributeMessageDigest(messageDigest.digest());
    }

    public static Attribute createAttributeMime(String mimeType) {
        // The MIME type goes in as raw default-charset bytes inside an OCTET STRING, not as an
        // ASN.1 string type.
        return createAttribute(OID.MIME_TYPE, new DEROctetString(mimeType.getBytes()));
    }

    public static Attribute createAttributeSignaturePolicyIdentifier(ASN1ObjectIdentifier sigPolicyId, OtherHashAlgAndValue sigPolicyHash, SigPolicyQualifiers sigPolicyQualifiers) {
        return createAttributeSignaturePolicyIdentifier(new SignaturePolicyId(sigPolicyId, sigPolicyHash, sigPolicyQualifiers));
    }

    public static Attribute createAttributeSignaturePolicyIdentifier(SignaturePolicyId signaturePolicyId) {
        return createAttributeSignaturePolicyIdentifier(new SignaturePolicyIdentifier(signaturePolicyId));
    }

    public static Attribute createAttributeSignaturePolicyIdentifier(SignaturePolicyIdentifier signaturePolicyIdentifier) {
        return createAttribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, signaturePolicyIdentifier);
    }

    public static Attribute createAttributeSignerAttributes(SignerAttribute signerAttribute) {
        return createAttribute(PKCSObjectIdentifiers.id_aa_ets_signerAttr, signerAttribute);
    }

    public static Attribute createAttributeSignerLocation(SignerLocation signerLocation) {
        return createAttribute(PKCSObjectIdentifiers.id_aa_ets_signerLocation, signerLocation);
    }

    /**
     * Builds a SignedData structure and stores it under the signedData OID. Each array is
     * optional: a null or empty array becomes a null set, so SignedData leaves that field out.
     * Certificates are re-encoded through X509CertificateHolder to get their ASN.1 form. Only
     * X509CRL entries are kept; with two CRLs where one is X.509 and one is not, the CRL set holds
     * one entry, and if none are X.509 the set is null. A CRLException is rethrown wrapped in an
     * IOException.
     */
    public static Attribute createAttributeSigningCertificate(AlgorithmIdentifier[] digestAlgorithms, ContentInfo contentInfo, Certificate[] certificates, CRL[] crls, SignerInfo[] signerInformations) throws CertificateEncodingException, IOException {
        ASN1Set lDigestAlgorithms = digestAlgorithms != null && digestAlgorithms.length > 0 ? new DERSet(digestAlgorithms) : null;
        ASN1EncodableVector listCertificates = null;
        if (certificates != null && certificates.length > 0) {
            listCertificates = new ASN1EncodableVector();
            for (final Certificate certificate : certificates) {
                listCertificates.add(new X509CertificateHolder(certificate.getEncoded()).toASN1Structure());
            }
        }
        ASN1Set lCertificates = listCertificates != null && listCertificates.size() > 0 ? new DERSet(listCertificates) : null;
        ASN1EncodableVector listCrls = null;
        if (crls != null && crls.length > 0) {
            listCrls = new ASN1EncodableVector();
            for (final CRL crl : crls) {
                // only X.509 CRLs have an ASN.1 encoding
                if (crl instanceof X509CRL) {
                    try {
                        listCrls.add(new X509CRLHolder(((X509CRL) crl).getEncoded()).toASN1Structure());
                    } catch (CRLException e) {
                        throw new IOException(e);
                    }
                }
            }
        }
        ASN1Set lCrls = listCrls != null && listCrls.size() > 0 ? new DERSet(listCrls) : null;
        ASN1Set signerInfos = signerInformations != null && signerInformations.length > 0 ? new DERSet(signerInformations) : null;
        SignedData signedData = new SignedData(lDigestAlgorithms, contentInfo, lCertificates, lCrls, signerInfos);
        return createAttribute(PKCSObjectIdentifiers.signedData, signedData);
    }

    /**
     * Makes one ESSCertID per certificate from the SHA-1 hash of its DER encoding, in argument
     * order. With no certificates the list is simply empty.
     */
    public static Attribute createAttributeSigningCertificateV1(Certificate... certificates) throws CertificateEncodingException, NoSuchAlgorithmException, NoSuchProviderException {
        ASN1EncodableVector essCertIDVector = new ASN1EncodableVector();
        for (final Certificate certificate : certificates) {
            essCertIDVector.add(new ESSCertID(ASN1Helper.calculateDigest(OIWObjectIdentifiers.idSHA1, certificate.getEncoded())));
        }
        // SigningCertificate.getInstance reads a SEQUENCE whose first element is the SEQUENCE OF
        // ESSCertID, which is why the vector passes through ASN1Helper.toSequence twice.
        return createAttribute(PKCSObjectIdentifiers.id_aa_signingCertificate, SigningCertificate.getInstance(ASN1Helper.toSequence(ASN1Helper.toSequence(essCertIDVector))));
    }

    /**
     * Same as the V1 form, but each ESSCertIDv2 uses the given digest algorithm for both the hash
     * and the identifier stored with it, so every entry in one attribute shares that algorithm.
     */
    public static Attribute createAttributeSigningCertificateV2(AlgorithmIdentifier digestAlgorithmIdentifier, Certificate... certificates) throws CertificateEncodingException, NoSuchAlgorithmException, NoSuchProviderException {
        List<ESSCertIDv2> listESSCertIDv2s = new ArrayList<>();
        for (final Certificate certificate : certificates) {
            listESSCertIDv2s.add(new ESSCertIDv2(digestAlgorithmIdentifier, ASN1Helper.calculateDigest(digestAlgorithmIdentifier, certificate.getEncoded())));
        }
        return createAttribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new SigningCertificateV2(listESSCertIDv2s.toArray(new ESSCertIDv2[listESSCertIDv2s.size()])));
    }

    public static Attribute createAttributeSigningCertificateV2(ASN1ObjectIdentifier digestAlgorithmIdentifier, Certificate... certificates) throws CertificateEncodingException, NoSuchAlgorithmException, NoSuchProviderException {
        return createAttributeSigningCertificateV2(new AlgorithmIdentifier(digestAlgorithmIdentifier), certificates);
    }

    public static Attribute createAttributeSigningCertificateV2(String digestAlgorithmOID, Certificate... certificates) throws CertificateEncodingException, NoSuchAlgorithmException, NoSuchProviderException {
        return createAttributeSigningCertificateV2(new ASN1ObjectIdentifier(digestAlgorithmOID), certificates);
    }

    /**
     * The time is captured when the call is made, not when the signature is later computed.
     */
    public static Attribute createAttributeSigningTime() {
        return createAttributeSigningTime(System.currentTimeMillis());
    }

    public static Attribute createAttributeSigningTime(Date signingDate) {
        // Signing time is encoded as UTCTime, which keeps only a two-digit year and whole seconds;
        // milliseconds from the Date are lost.
        return createAttribute(CMSAttributes.signingTime, new DERUTCTime(signingDate));
    }

    public static Attribute createAttributeSigningTime(long signingTime) {
        return createAttributeSigningTime(new Date(signingTime));
    }

    /**
     * Shortcut for a container whose digests come from the provider named by DEFAULT_ROVIDER_NAME.
     */
    public static AttributeContainer createDefaultAttributeContainer() {
        return createAttributeContainer(DEFAULT_ROVIDER_NAME);
    }

    public static Attribute createContentTimestampAttribute(byte[] timeStampTokenBytes) throws IOException {
        // Content timestamps cover the signed content and are stored under the ETS
        // contentTimestamp OID. They differ from signature timestamps only in that OID.
        return createTimestampAttribute(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp, timeStampTokenBytes);
    }

    public static Attribute createSignatureTimestampAttribute(byte[] timeStampTokenBytes) throws IOException {
        // Signature timestamps cover the signature value and go under the unsigned
        // signatureTimeStampToken OID.
        return createTimestampAttribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, timeStampTokenBytes);
    }

    public static Attribute createTimestampAttribute(ASN1ObjectIdentifier timeStampIdentifier, byte[] timeStampTokenBytes) throws IOException {
        // The static call resolves to ASN1Primitive.fromByteArray, so the token bytes are parsed
        // as whatever single ASN.1 object they encode. Bad or trailing bytes surface as an
        // IOException.
        return createAttribute(timeStampIdentifier, ASN1Sequence.fromByteArray(timeStampTokenBytes));
    }

    /**
     * Private constructor so the class, which holds only static factories, cannot be instantiated.
     */
    private CMSAttributeHelper() {
    }

}
