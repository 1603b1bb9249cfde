/*
 * Builds a CMS signature over a stream with a key supplier's private key and certificate, writes
 * it to a temporary .p7s file, and re-verifies that file before returning it as a Base64Signature
 * of type CMS. The sign taking SignOptionalInputs derives the enveloped flag and the attributes
 * through createAttributeContainer, then delegates to the sign taking an AttributeContainer. That
 * method hands the stream to the private sign, which drives BouncyCastle's
 * CMSSignedDataStreamGenerator with a KeySupplierContentSigner, and then calls signatureCheck on
 * the result. The provider, temp folder, timestamp supplier and timestamp digest algorithm sit in
 * fields read by every signing and checking call, so a setter only affects calls made after it.
 */
package de.dalrefen.cadestoolbox.signature;

import de.dalrefen.cadestoolbox.signature.exception.CMSSignCreationException;
import de.dalrefen.cadestoolbox.signature.exception.CMSWrapperException;
import de.dalrefen.cadestoolbox.signature.exception.UnsupportedPropertyException;
import de.dalrefen.ecard.ECardTimeStampSupplier;
import de.dalrefen.ecard.KeySupplier;
import de.dalrefen.ecard.core.ECardException;
import de.dalrefen.ecard.utilities.ECardCommonErrorCodes;
import de.dalrefen.ecard.utilities.ECardStreamUtilities;
import de.dalrefen.ecardmodel.model.Base64Signature;
import de.dalrefen.ecardmodel.model.Factory;
import de.dalrefen.ecardmodel.model.SignOptionalInputs;
import de.dalrefen.ecardmodel.model.SignatureObject;
import de.dalrefen.ecardmodel.model.SignatureType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

/**
 * Creates and verifies a PKCS#7 compliant signature with eCard material.
 * 
 * Internally the BouncyCastle library is used. 
 * 
 */
public class CMSSignatureWorker {

	private static final Logger LOGGER = Logger.getLogger(CMSSignatureWorker.class.getName());

	/**
	 * Handed to AttributeContainer when attributes are built; stays null unless
	 * setTimeStampSupplier is called.
	 */
	private ECardTimeStampSupplier tss;

	/**
	 * Used to build the attribute container, re-parse certificates and build the verifier; null
	 * until setSecurityProvider is called, in which case the certificate conversions fail with
	 * MISSING_CRYPTO_PROVIDER.
	 */
	private Provider provider;

	/**
	 * Parent directory for both temporary files; when null, File.createTempFile falls back to the
	 * JVM's default temporary directory.
	 */
	private File tempFolder;

	private String digestAlgo = "SHA-256";

	public CMSSignatureWorker() {
		super();
	}

	/**
	 * A null or false includeEContent yields a detached signature; only true embeds the content.
	 */
	public SignatureObject sign(InputStream in, String fileName, SignOptionalInputs inputs,
			KeySupplier keySupplier)
			throws CMSSignCreationException, IOException, ECardException, UnsupportedPropertyException {

		if (keySupplier == null) {
			throw new CMSSignCreationException(CMSSignCreationException.ErrorCode.MISSING_PARAMETER,
					"KeySupplier");
		}

		if (inputs == null) {
			throw new CMSSignCreationException(CMSSignCreationException.ErrorCode.MISSING_PARAMETER,
					"SignOptionalInputs");
		}

		// getCertificate is called here for the attributes and again inside the delegate for the
		// signer and the check.
		return sign(in, fileName, Boolean.TRUE.equals(inputs.getIncludeEContent()),
				createAttributeContainer(inputs, fileName, keySupplier.getCertificate()),
				keySupplier);
	}

	/**
	 * Uses this worker's provider, timestamp supplier and digest algorithm, so these must be
	 * configured before the container is built.
	 */
	public AttributeContainer createAttributeContainer(SignOptionalInputs inputs, String fileName,
																			 Certificate certificate) throws CMSSignCreationException, IOException {

		if (inputs == null) {
			throw new CMSSignCreationException(CMSSignCreationException.ErrorCode.MISSING_PARAMETER,
					"SignOptionalInputs");
		}

		if (certificate == null) {
			throw new CMSSignCreationException(CMSSignCreationException.ErrorCode.MISSING_PARAMETER,
			"Certificate");
		}

		boolean enveloped = Boolean.TRUE.equals(inputs.getIncludeEContent());

		return AttributeContainer.createAttributeContainer(provider, tss, digestAlgo,
				inputs, certificate, enveloped, fileName);
	}

	/**
	 * The null checks run inside the try, so the finally still runs for them, with fileForSign
	 * still null.
	 */
	public SignatureObject sign(InputStream in, String fileName, boolean enveloped,
			AttributeContainer attributeContainer, KeySupplier keySupplier)
			throws CMSSignCreationException, IOException, ECardException {
		File fileForSign = null;
		try {
			if (in == null) {
				throw new CMSSignCreationException(CMSSignCreationException.ErrorCode.MISSING_PARAMETER,
						"InputStream for File=" + fileName);
			}

			if (attributeContainer == null) {
				throw new CMSSignCreationException(CMSSignCreationException.ErrorCode.MISSING_PARAMETER,
						"AttributeContainer");
			}

			if (keySupplier == null) {
				throw new CMSSignCreationException(CMSSignCreationException.ErrorCode.MISSING_PARAMETER,
						"KeySupplier");
			}

			Certificate certificate = keySupplier.getCertificate();
			// The private sign casts the first list entry to X509Certificate, so the supplier must
			// return an X.509 certificate.
			List<Certificate> certList = Collections.singletonList(certificate);

			// For a detached signature the content is needed twice, once to sign and once to
			// re-verify, so the stream is first copied to a temporary file, deleted by the finally;
			// an enveloped signature carries its content and skips this.
			if (!enveloped) {
				fileForSign = File.createTempFile("FileForSign", "", tempFolder);
				try (FileOutputStream fileOutputStream = new FileOutputStream(fileForSign)) {
					ECardStreamUtilities.toOutputStream(in, fileOutputStream);
				}
				// The caller's stream is used up by the copy, so it is closed and replaced by a
				// fresh stream over the copy.
				in.close();
				in = new FileInputStream(fileForSign);
			}
			// The private sign closes this stream when it finishes, whether or not it succeeds.
			byte[] sign = sign(in, certList, attributeContainer, keySupplier, enveloped);
			// The result file is not deleted here, because it backs the returned Base64Signature.
			File resultFile = File.createTempFile("Signed", ".p7s", tempFolder);

			try (FileOutputStream fileOutputStream = new FileOutputStream(resultFile)) {
				fileOutputStream.write(sign);
			}

			Base64Signature signature = Factory.getFactory().createBase64Signature(resultFile);
			signature.setType(SignatureType.CMS);

			// An enveloped check passes null content, so the embedded content is verified. A
			// detached check reads the copy again, which still exists because deletion happens
			// only in the finally.
			if (enveloped) {
				signatureCheck(resultFile, null, certificate);
			} else {
				signatureCheck(resultFile, fileForSign, certificate);
			}

			return signature;
		} finally {
			// Closes whichever stream `in` refers to at this point, the caller's or the copy's,
			// including when a check throws early.
			if (in != null) {
				ECardStreamUtilities.closeStream(in);
			}
			if (fileForSign != null) {
				fileForSign.delete();
			}
		}
	}

	/**
	 * With null content the signature must carry its content. With a null certificate, the signer
	 * certificate is looked up in the signature itself. A missing signature file becomes
	 * FILE_NOT_FOUND, a parse error becomes CMSWrapperException, and any other IOException is only
	 * logged, after which the method returns normally.
	 */
	public void signatureCheck(File signatureFile, File content, Certificate certificate)
			throws CMSSignCreationException, ECardException {
		FileInputStream contentFis = null;
		try (FileInputStream fis = new FileInputStream(signatureFile)) {

			CMSSignedData signedData;
			if (content == null) {
				signedData = new CMSSignedData(fis);
			} else {
				contentFis = new FileInputStream(content);
				// The content is streamed through a CMSProcessable that closes contentFis after
				// writing it; the finally closes it again.
				CMSProcessable cmsProcessable = createCMSProcessable(contentFis);
				signedData = new CMSSignedData(cmsProcessable, fis);
			}

			@SuppressWarnings("unchecked")
			Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
			if (signers.isEmpty()) {
				throw new CMSSignCreationException("Signature is malformed.");
			}

			// Only the first signer is verified, which matches the single signer added by sign.
			SignerInformation signerInfo = signers.iterator().next();

			if (certificate == null) {
				certificate = getCertificateFromSig(signedData, signerInfo);
			} else {
				// The given certificate is re-parsed with the configured provider, so its public
				// key comes from that provider.
				certificate = convertCertificateToProvider(certificate);
			}

			signatureCheckInternal(certificate, signerInfo);
		} catch (FileNotFoundException e) {
			throw new ECardException(ECardCommonErrorCodes.FILE_NOT_FOUND).addParams(signatureFile);
		} catch (CMSException e) {
			LOGGER.log(Level.FINE, "", e);
			throw new CMSWrapperException(e);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "can not close a stream", e);
		} finally {
			ECardStreamUtilities.closeStream(contentFis);
		}
	}

	/**
	 * A verify result of false and any verification exception both become REVALIDATION_FAILED; the
	 * cause is only logged at FINE.
	 */
	private void signatureCheckInternal(Certificate certificate, SignerInformation signerInfo)
			throws CMSSignCreationException {
		try {
			boolean verify = signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder()
					.setProvider(provider).build(certificate.getPublicKey()));
			if (!verify) {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.REVALIDATION_FAILED);
			}
		} catch (CMSException | OperatorCreationException e) {
			LOGGER.log(Level.FINE, "", e);
			throw new CMSSignCreationException(
					CMSSignCreationException.ErrorCode.REVALIDATION_FAILED);
		}
	}

	/**
	 * The certificate is converted by encoding it and parsing the bytes again. A null provider
	 * makes CertificateFactory.getInstance throw IllegalArgumentException, which is reported as
	 * MISSING_CRYPTO_PROVIDER.
	 */
	private Certificate convertCertificateToProvider(Certificate certificate)
			throws CMSSignCreationException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X509", provider);
			certificate = cf.generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
		} catch (CertificateException e) {
			throw new CMSSignCreationException(CMSSignCreationException.ErrorCode.CERTIFICATE_FORMAT_ERROR);
		} catch (IllegalArgumentException e) {
			throw new CMSSignCreationException(
					CMSSignCreationException.ErrorCode.MISSING_CRYPTO_PROVIDER);
		}
		return certificate;
	}

	/**
	 * The embedded certificates are matched against the signer's SID, for example its issuer and
	 * serial number, and the first match is used. No match gives CERTIFICATE_NOT_FOUND.
	 */
	private Certificate getCertificateFromSig(CMSSignedData signedData, SignerInformation signerInfo)
			throws CMSSignCreationException {
		try {
			Store<X509CertificateHolder> certStore = signedData.getCertificates();
			SignerId signerID = signerInfo.getSID();

			List<X509CertificateHolder> certificateList = new LinkedList<>(certStore.getMatches(signerID));
			if (certificateList.isEmpty()) {
				throw new CMSSignCreationException(CMSSignCreationException.ErrorCode.CERTIFICATE_NOT_FOUND);
			}
			return new JcaX509CertificateConverter().setProvider(provider).getCertificate(certificateList.get(0));
		} catch (CertificateException e) {
			throw new CMSSignCreationException(CMSSignCreationException.ErrorCode.CERTIFICATE_FORMAT_ERROR);
		} catch (IllegalArgumentException e) {
			throw new CMSSignCreationException(
					CMSSignCreationException.ErrorCode.MISSING_CRYPTO_PROVIDER);
		}
	}

	/**
	 * getContent returns null, so the content is only available through write, which copies it in
	 * 8 KiB chunks until read reports end of stream and then closes the source.
	 */
	private CMSProcessable createCMSProcessable(final InputStream contentFis) {
		return new CMSProcessable() {

			@Override
			public Object getContent() {
				return null;
			}

			@Override
			public void write(OutputStream out) throws IOException, CMSException {
				try {
					byte[] buffer = new byte[8 * 1024];
					int bytesRead;
					while ((bytesRead = contentFis.read(buffer)) > 0) {
						out.write(buffer, 0, bytesRead);
					}
					out.flush();
				} finally {
					ECardStreamUtilities.closeStream(contentFis);
				}
			}
		};
	}

	/**
	 * Builds one signer over the first certificate, attaches the certificate list, streams the
	 * content through the generator, and returns the whole encoding in memory. With enveloped true
	 * the content is encapsulated; otherwise only its digest is signed.
	 */
	private byte[] sign(InputStream is, List<Certificate> certList, AttributeContainer attributes,
			KeySupplier keySup, boolean enveloped) throws CMSSignCreationException {
		try {
			CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();
			ContentSigner signer = createContentSigner(keySup);

			X509Certificate x509cert = (X509Certificate) certList.get(0);

			JcaDigestCalculatorProviderBuilder digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder();
			JcaSignerInfoGeneratorBuilder signerInfoGenerator = new JcaSignerInfoGeneratorBuilder(
					digestCalculatorProvider.build());

			// With no container, BouncyCastle's default signed attributes are used and no unsigned
			// attributes are added.
			if (attributes != null) {
				signerInfoGenerator.setSignedAttributeGenerator(attributes.getSignedAttributes());
				signerInfoGenerator.setUnsignedAttributeGenerator(attributes.getUnsignedAttributes());
			}

			try {
				gen.addSignerInfoGenerator(signerInfoGenerator.build(signer, x509cert));
				JcaCertStore certs = new JcaCertStore(certList);
				gen.addCertificates(certs);
			} catch (CertificateEncodingException e) {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.CERTIFICATE_FORMAT_ERROR);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStream signedContent = null;
			// The signer infos are written only when signedContent is closed, so the byte array is
			// read after this block.
			try {
				signedContent = gen.open(baos, enveloped);
				ECardStreamUtilities.toOutputStream(is, signedContent);
			} finally {
				if (signedContent != null) {
					signedContent.close();
				}
				baos.close();
			}
			return baos.toByteArray();
		} catch (IOException | CMSException | UnsupportedOperationException | RuntimeOperatorException e) {
			throw new CMSWrapperException(e);
		} catch (OperatorCreationException e) {
			// Private-key failures are told apart from provider failures only by the word
			// "PrivateKey" in the exception message.
			if (e.getMessage().contains("PrivateKey")) {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.MISSING_PRIVATE_KEY, e);
			} else {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.MISSING_CRYPTO_PROVIDER, e);
			}
		} finally {
			ECardStreamUtilities.closeStream(is);
		}
	}

	/**
	 * Exceptions thrown by the signer's constructor become MISSING_PRIVATE_KEY, except a
	 * CMSSignCreationException, which passes through unchanged, for example UNKNOWN_ALGORITHM.
	 */
	private ContentSigner createContentSigner(KeySupplier keySup) throws CMSSignCreationException  {
		try {
			return new KeySupplierContentSigner(keySup);
		} catch (ECardException | InvalidKeyException | NoSuchProviderException | NoSuchAlgorithmException e) {
			throw new CMSSignCreationException(
					CMSSignCreationException.ErrorCode.MISSING_PRIVATE_KEY, e);
		}
	}

	public void setSecurityProvider(Provider prov) {
		this.provider = prov;
	}

	public void setTempFolder(File folder) {
		this.tempFolder = folder;
	}

	public void setTimeStampSupplier(ECardTimeStampSupplier tss) {
		this.tss = tss;
	}

	/**
	 * In this class the value only reaches AttributeContainer; the signer's own digest is chosen
	 * elsewhere.
	 */
	public void setTimestampDigestAlgorithm(String digestAlgo) {
		this.digestAlgo = digestAlgo;
	}

}
