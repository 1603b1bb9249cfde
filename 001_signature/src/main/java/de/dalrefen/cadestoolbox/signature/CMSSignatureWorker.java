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
import java.security.SignatureException;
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

//******************************************************************************
/**
 * Diese Klasse ist zuständig für die Signatur von CryptographicMessageSyntax
 * Dokumenten. Der Großteil der Arbeit findet mithilfe der BouncyCastle Library
 * statt.
 * 
 */
public class CMSSignatureWorker {

	/**
	 * Messages of KeySupplierContentSigner are logged under this logger's name too.
	 */
	private static final Logger LOGGER =
			Logger.getLogger(CMSSignatureWorker.class.getName());

	// Timestampservice //
	private ECardTimeStampSupplier tss;
	// Sicherheitsprovider//
	private Provider provider;
	// Verzeichnis für tempfile//
	private File tempFolder;
	// Signing digest algorithm //
	private String digestAlgo = "SHA-256";

	// ==========================================================================
	/**
	 * Mit dieser Methode wird der Vorgang des Signierens eingeleitet indem die
	 * Attribute vor der Signatur erstellt werden und dann an die unten
	 * liegende sign-Methode weitergeleitet werden.
	 * 
	 * @param in der Eingabe-Stream der den zu signierenden Code enthält.
	 * @param fileName der Name der zu signierenden Datei.
	 * @param inputs die Container mit den Informationen zur Signatur.
	 *            {@link #SignatureObject}
	 * @param keySupplier der Container mit den Informationen zu Karte.
	 *            {@link #KeySupplier}
	 * @return SignatureObject die Signaturinformationen, die erstellt wurden.
	 * @throws CMSSignCreationException
	 * @throws IOException
	 * @throws ECardException
	 * @throws UnsupportedPropertyException
	 */
	// --------------------------------------------------------------------------
	public SignatureObject sign(InputStream in, String fileName,
			SignOptionalInputs inputs, KeySupplier keySupplier)
					throws CMSSignCreationException, IOException,
					ECardException, UnsupportedPropertyException {
		// The key supplier is checked before the inputs, so when both are null the error names
		// KeySupplier. The stream is not checked here; the overload rejects a null stream after
		// the attribute container is built.
		if (keySupplier == null) {
			throw new CMSSignCreationException(
					CMSSignCreationException.ErrorCode.MISSING_PARAMETER)
							.addParams("KeySupplier");
		}
		if (inputs == null) {
			throw new CMSSignCreationException(
					CMSSignCreationException.ErrorCode.MISSING_PARAMETER)
							.addParams("SignOptionalInputs");
		}

		// A null includeEContent counts as false, giving a detached signature. The attribute
		// container is built from the supplier's certificate before any content is read.
		return sign(in, fileName,
				Boolean.TRUE.equals(inputs.getIncludeEContent()),
				this.createAttributeContainer(inputs, fileName,
						keySupplier.getCertificate()),
				keySupplier);

	}

	// ==========================================================================
	/**
	 * Diese Methode sorgt fuer das erstellen
	 * des AttributeContainers mit Attributen, die signiert werden können.
	 * Sie wird mithilfe von {@link #AttributeContainer} realisiert.
	 * {@link #AttributeContainer}
	 *
	 *
	 * @param inputs
	 *            Die Parameter der Signatur {@link #SignatureObject}
	 * @param fileName
	 *            Pfad der zu signierenden Datei
	 * @param certificate
	 *            Zertifikat mit dem signiert wird
	 * @return Liefert die Signaturattribute in einem AttributeContainer
	 *         {@link #AttributeContainer}
	 * @throws UnsupportedPropertyException
	 * @throws CMSSignCreationException
	 * @throws IOException
	 */
	// --------------------------------------------------------------------------
	public AttributeContainer createAttributeContainer(SignOptionalInputs inputs,
			String fileName, Certificate certificate)
					throws UnsupportedPropertyException,
					CMSSignCreationException, IOException {

		// Both checks run before the container is built, so a missing argument never reaches
		// AttributeContainer.
		if (inputs == null) {
			throw new CMSSignCreationException(
					CMSSignCreationException.ErrorCode.MISSING_PARAMETER)
							.addParams("SignOptionalInputs");
		}
		if (certificate == null) {
			throw new CMSSignCreationException(
					CMSSignCreationException.ErrorCode.MISSING_PARAMETER)
							.addParams("Certificate");
		}

		// Uses the same null-as-false rule as sign, so the attributes and the signature agree on
		// enveloped or detached.
		final boolean enveloped =
				Boolean.TRUE.equals(inputs.getIncludeEContent());

		/** new AttributeContainer with Mainprovider,enveloped */
		return AttributeContainer.createAttributeContainer(provider,
				this.tss, this.digestAlgo,
				inputs, certificate, enveloped, fileName);

	}

	// ==========================================================================
	/**
	 * Hauptmethode fuer das Signieren. Nimmt einen InputStream entgegen und
	 * erwartet mehrere Parameter, aus denen die Signatur erzeugt wird.
	 *
	 * @param in
	 *            InputStream fuer das zu signierende Dokument
	 * @param fileName
	 *            Dateiname des zu signierenden Dokumentes
	 * @param enveloped
	 *            boolean Wert fuer das Einbetten der Inhalte in die Signatur
	 * @param attributeContainer
	 *            Container in dem alle fuer die Signaturattribute relevante
	 *            Informationen enthalten sind.
	 * @param keySupplier
	 *            Java Interface fuer den Schluesselspeicher der Signaturkarte
	 * @return das erzeugte SignatureObject, dessen Signatur in eine
	 *         temporaere Datei geschrieben wurde
	 * @throws CMSSignCreationException
	 * @throws IOException
	 * @throws ECardException
	 * @throws UnsupportedPropertyException
	 */
	// --------------------------------------------------------------------------
	public SignatureObject sign(
			InputStream in,
			String fileName,
			boolean enveloped,
			AttributeContainer attributeContainer,
			KeySupplier keySupplier) throws CMSSignCreationException, IOException,
			ECardException, UnsupportedPropertyException {
		// Nimmt den InputStream entgegen, ueber den der zu signierende Inhalt
		// uebergeben wird
		File fileForSign = null;
		try {

			// These checks sit inside the try, so the caller's stream is closed by the finally
			// even when a later check fails.
			if (in == null) {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.MISSING_PARAMETER)
								.addParams(
										"InputStream for File=" + fileName);
			}
			if (attributeContainer == null) {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.MISSING_PARAMETER)
								.addParams("AttributeContainer");
			}
			if (keySupplier == null) {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.MISSING_PARAMETER)
								.addParams("KeySupplier");
			}

			// Nur das Zertifikat des KeySuppliers
			Certificate certificate = keySupplier.getCertificate();
			// Liste von Zertifikaten, aus der später das Signaturzertifikat
			// herausgeholt wird
			List<Certificate> certList = Collections.singletonList(certificate);

			/****************************************************************
			 * BEGINN SIGNATUR-FILE-Erstellung, falls enveloped=false
			 ****************************************************************/
			// Detached content is read twice, once to sign and once by signatureCheck to verify. A
			// one-pass stream cannot do that, so the content is first copied to a temp file in
			// tempFolder. The finally deletes that file again.
			if (!enveloped) {
				fileForSign = File.createTempFile("FileForSign", "", tempFolder);
				FileOutputStream fileOutputStream = null;
				try {
					fileOutputStream = new FileOutputStream(fileForSign);
					ECardStreamUtilities.toOutputStream(in, fileOutputStream);
				} finally {
					if (fileOutputStream != null) {
						ECardStreamUtilities.closeStream(fileOutputStream);
					}
				}
				// From here on `in` refers to the temp file; the finally closes that stream, not
				// the caller's, which is closed here.
				in.close();

				in = new FileInputStream(fileForSign);
			}
			/****************************************************************
			 * ENDE SIGNATUR-FILE-Erstellung
			 ****************************************************************/

			/*****************************************************************
			 * BEGINN CMSSIGNEDDATATSTREAMGENERATOR
			 *****************************************************************/
			byte[] sign = this.sign(in, certList, this.provider,
					attributeContainer, keySupplier, enveloped);
			/*****************************************************************
			 * ENDE CMSSIGNEDDATATSTREAMGENERATOR
			 *****************************************************************/

			// lege tempfile an, in dem die Signatur als P7,P7M oder P7S
			// Datei liegt
			File f = File.createTempFile("Signed", ".p7s", tempFolder);
			// fileOutputStream um Inhalt in Datei schreiben zu koennen
			FileOutputStream fileOutputStream = new FileOutputStream(f);
			try {
				// schreibe die Signatur mit oder ohne Inhalt in Datei
				fileOutputStream.write(sign);
			} finally {
				// schliesse Stream, damit alles in Datei geschrieben wird
				fileOutputStream.close();
			}

			// setze die benötigten Parameter
			Base64Signature signature =
					Factory.getFactory().createBase64Signature(f);
			// The returned object refers to the temp file f, so that file must outlive this call.
			signature.setType(SignatureType.CMS);

			// With enveloped content the data is inside f. Otherwise the copied content file is
			// passed so the detached signature can be checked against it.
			if (enveloped) {
				this.signatureCheck(f, null, certificate);
			} else {
				this.signatureCheck(f, fileForSign, certificate);
			}

			// Returned only after the fresh signature verified; any failure throws and leaves the
			// written signature file in place.
			return signature;

		} finally {
			if (in != null) {
				ECardStreamUtilities.closeStream(in);
			}
			if (fileForSign != null) {
				fileForSign.delete();
			}
		}
	}

	// ==========================================================================
	/**
	 * Mithilfe dieser Methode kann die CMS Signatur ueberprueft werden.
	 *
	 * @param f
	 *            File, das erstellt wurde und die Signatur enthaelt
	 * @param fileForSign
	 *            File, welches signaturrelevante Informationen enthaelt
	 * @param certificate
	 *            X509Certificate, dessen der Signierende sich bedient
	 * @throws CMSSignCreationException
	 * @throws ECardException
	 */
	// --------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	public void signatureCheck(File f, File fileForSign, Certificate certificate)
			throws CMSSignCreationException, ECardException {
		// Both streams are declared outside the try so the finally can close them; contentFis stays
		// null when there is no detached file.
		InputStream fis = null;
		InputStream contentFis = null;
		CMSSignedData signedData;
		try {
			fis = new FileInputStream(f);
			// A null fileForSign means the content is encapsulated in the signature file itself.
			if (fileForSign == null) {
				signedData = new CMSSignedData(
						fis);
			} else {
				contentFis = new FileInputStream(fileForSign);
				final InputStream finalContentFis = contentFis;
				// Supplies the detached content to CMSSignedData through write only; getContent
				// returns null.
				CMSProcessable cmsProcessable = new CMSProcessable() {

					@Override
					public Object getContent() {
						return null;
					}

					@Override
					public void write(OutputStream out)
							throws IOException, CMSException {
						try {
							// Copies in 8192-byte chunks until read returns -1 at end of file.
							byte[] buffer = new byte[8192];
							int bytesRead = 0;
							while ((bytesRead = finalContentFis.read(buffer)) > 0) {
								out.write(buffer, 0, bytesRead);
							}
							out.flush();
						} finally {
							// The stream is closed after one pass, so this processable can deliver
							// the content only once.
							ECardStreamUtilities.closeStream(finalContentFis);
						}
					}
				};
				signedData =
						new CMSSignedData(cmsProcessable, fis);
			}
			@SuppressWarnings("rawtypes")
			Collection<SignerInformation> signers =
					signedData.getSignerInfos().getSigners();

			/***************************************************************
			 * Information von der Signatur holen und es gibt immer nur einen
			 ***************************************************************/
			if (signers.size() == 0) {
				// A signature with no signer is rejected. With several signers only the first one
				// from the iterator is checked.
				throw new CMSSignCreationException(
						"Signature is malformed.");
			}
			
			SignerInformation signerInfo = signers.iterator().next();
			// Without a given certificate the signer's certificate is looked up among those
			// embedded in the signature by signer id. The first match is used, and no match gives
			// CERTIFICATE_NOT_FOUND.
			if (certificate == null) {
				Store<X509CertificateHolder> certStore;
				try {
					certStore = signedData.getCertificates();

					SignerId signerID = signerInfo.getSID();

					List<X509CertificateHolder> certificateList = new LinkedList<X509CertificateHolder>(
							certStore.getMatches(signerID));
					if (certificateList.isEmpty()) {

						throw new CMSSignCreationException(
								CMSSignCreationException.ErrorCode.CERTIFICATE_NOT_FOUND);

					}

					// fetch the first certificate
					certificate = new JcaX509CertificateConverter().setProvider(provider)
							.getCertificate(certificateList.get(0));

				} catch (CertificateException e) {
					throw new CMSSignCreationException(
							CMSSignCreationException.ErrorCode.CERTIFICATE_FORMAT_ERROR);
				} catch (IllegalArgumentException e) {
					throw new CMSSignCreationException(
							CMSSignCreationException.ErrorCode.MISSING_CRYPTO_PROVIDER);
				}
			} else {
				// The given certificate is re-parsed from its encoding by the configured
				// provider's X509 factory. A null provider makes getInstance throw
				// IllegalArgumentException, reported as MISSING_CRYPTO_PROVIDER.
				try {
					/***********************************************************
					 * CertificateFactory CF um mit getInstance(String,
					 * Provider) einen Typ von Zertifikaten zu spezifizieren
					 ***********************************************************/
					CertificateFactory cf = CertificateFactory.getInstance("X509",
							provider);
					// andere Zertifikatsdarstellung
					certificate = cf.generateCertificate(
							new ByteArrayInputStream(certificate.getEncoded()));
				} catch (CertificateException e) {
					throw new CMSSignCreationException(
							CMSSignCreationException.ErrorCode.CERTIFICATE_FORMAT_ERROR);
				} catch (IllegalArgumentException e) {
					throw new CMSSignCreationException(
							CMSSignCreationException.ErrorCode.MISSING_CRYPTO_PROVIDER);
				}
			}
			try {
				// A false result, a CMSException during verification and a verifier that cannot be
				// built all end as REVALIDATION_FAILED. The CMSException is logged only at FINE.
				boolean verify = signerInfo.verify(
						new JcaSimpleSignerInfoVerifierBuilder().setProvider(
								this.provider).build(certificate.getPublicKey()));

				if (!verify) {
					throw new CMSSignCreationException(
							CMSSignCreationException.ErrorCode.REVALIDATION_FAILED);
				}
			} catch (CMSException e) {
				LOGGER.log(Level.FINE, "", e);
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.REVALIDATION_FAILED);
			} catch (OperatorCreationException e) {
				e.printStackTrace();
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.REVALIDATION_FAILED);
			}

		} catch (FileNotFoundException e) {
			throw new ECardException(ECardCommonErrorCodes.FILE_NOT_FOUND).
					addParams(f);
		} catch (CMSException e) {
			LOGGER.log(Level.FINE, "", e);
			// Parse errors of the signature file are wrapped unchanged.
			throw new CMSWrapperException(e);
		} finally {
			// Closed in this order whether or not verification succeeded; closeStream is called
			// with null when there was no detached file.
			ECardStreamUtilities.closeStream(contentFis);
			ECardStreamUtilities.closeStream(fis);
		}

	}

	// ==========================================================================
	/**
	 * Diese Methode wird bei der eigentlichen Signatur verwendet und erzeugt
	 * die Signatur via der BC-Implementation des
	 * {@link CMSSignedDataStreamGenerator}.
	 *
	 *
	 * @param is
	 *            Der Stream mit den Dokumenteninhalten
	 * @param certList
	 *            Die Zertifikatsliste
	 * @param provider
	 *            Der Provider
	 * @param attributes
	 *            AttributeContainer, welches die Signaturattribute enthalten
	 *            soll
	 * @param keySup
	 *            Der Keysupplier, welcher den privaten Schluessel bereitstellt
	 * @param enveloped
	 *            boolean-Wert fuer das Einbetten des Inhalts in die Signatur
	 * @return Liefert die Signatur als Byte-Array
	 * @throws CMSSignCreationException
	 */
	// --------------------------------------------------------------------------
	private byte[] sign(
			InputStream is,
			List<Certificate> certList,
			Provider provider,
			AttributeContainer attributes,
			KeySupplier keySup,
			boolean enveloped) throws CMSSignCreationException {

		// Generator, welcher die Sachen zusammenfuehrt, die Signiert werden
		// sollen
		CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();
		try {
			/**
			 * Create keystore-backed content signer.
			 */
			ContentSigner signer = null;
			try {
				// Every failure to set up the card signer, including unknown algorithm or
				// provider, is reported as MISSING_PRIVATE_KEY with the cause attached.
				signer = new KeySupplierContentSigner(keySup);
			} catch (ECardException e) {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.MISSING_PRIVATE_KEY,
						e);
			} catch (InvalidKeyException e) {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.MISSING_PRIVATE_KEY,
						e);
			} catch (SignatureException e) {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.MISSING_PRIVATE_KEY,
						e);
			} catch (NoSuchProviderException e) {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.MISSING_PRIVATE_KEY,
						e);
			} catch (NoSuchAlgorithmException e) {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.MISSING_PRIVATE_KEY,
						e);
			}
			// The first list entry is the signer certificate and must be an X509Certificate. The
			// callers here pass a single-entry list.
			X509Certificate x509cert = (X509Certificate) certList.get(0);

			// Kreieren des signerInfoGenerators mit welchem die
			// Signaturattribute uebernommen werden
			JcaDigestCalculatorProviderBuilder digestCalculatorProvider =
					new JcaDigestCalculatorProviderBuilder();
			JcaSignerInfoGeneratorBuilder signerInfoGenerator = new JcaSignerInfoGeneratorBuilder(
					digestCalculatorProvider.build());

			// Setzen der Attribute fuer die Signatur
			if (attributes != null) {
				// Signed and unsigned attributes come from the container; with a null container
				// none are set here.
				signerInfoGenerator.setSignedAttributeGenerator(
						attributes.getSignedAttributes());
				signerInfoGenerator.setUnsignedAttributeGenerator(
						attributes.getUnsignedAttributes());
			}

			try {
				// The signer certificate is also embedded. That lets signatureCheck find it when
				// called without a certificate.
				gen.addSignerInfoGenerator(
						signerInfoGenerator.build(signer, x509cert));
				JcaCertStore certs = new JcaCertStore(certList);
				gen.addCertificates(certs);
			} catch (CertificateEncodingException e) {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.CERTIFICATE_FORMAT_ERROR);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// OutputStream for Content & Signature
			OutputStream signedContent = null;
			/**
			 * Open Stream and add content.
			 */


			/****************************************************************
			 * BEGINN SIGNATUR-Erstellung
			 ****************************************************************/
			// Here it opens a Stream
			// ------------------------------------------
			try {
				// The second argument decides encapsulation: true embeds the content, false
				// produces a detached signature. The whole result is held in memory in baos.
				signedContent = gen.
						open(baos, enveloped);

				// Der Inhalt vom InputStream (der stream with data) wird
				// in den outputstream geschrieben, welcher das PKCS7-Model
				// formiert
				ECardStreamUtilities.toOutputStream(is,
						signedContent);

			} finally {
				if (signedContent != null) {
					// Closing the content stream is what finishes the signature and writes the
					// signer info. baos may only be read after this close.
					signedContent.close();
				}
				if (baos != null) {
					// Closing a ByteArrayOutputStream has no effect; toByteArray still returns the
					// full buffer.
					baos.close();
				}
			}
			return baos.toByteArray();

		} catch (IOException e) {
			throw new CMSWrapperException(e);
		} catch (CMSException e) {
			throw new CMSWrapperException(e);
		} catch (UnsupportedOperationException e) {
			throw new CMSWrapperException(e);
		} catch (OperatorCreationException e) {
			// The exception text decides the error code: a message naming PrivateKey gives
			// MISSING_PRIVATE_KEY, anything else MISSING_CRYPTO_PROVIDER.
			if (e.getMessage().contains("PrivateKey")) {
				throw new CMSSignCreationException(
						CMSSignCreationException.ErrorCode.MISSING_PRIVATE_KEY,
						e);
			}
			throw new CMSSignCreationException(
					CMSSignCreationException.ErrorCode.MISSING_CRYPTO_PROVIDER,
					e);
		} catch (RuntimeOperatorException e) {
			// Raised by KeySupplierContentSigner.getSignature when the card fails to sign while
			// the stream is closed.
			throw new CMSWrapperException(e);
		} finally {
			// The input stream is closed here on every path, so the caller's stream cannot be
			// reused after this call.
			ECardStreamUtilities.closeStream(is);
		}
	}

	// ==========================================================================
	/**
	 * Diese Methode wird fuer das setzen des Security Providers verwendet.
	 * (z.B. Bouncycastle)
	 *
	 * @param provider
	 *            der Security Provider
	 */
	// --------------------------------------------------------------------------
	public void setSecurityProvider(Provider provider) {
		// Used for the attribute container, the certificate factory and the verifier in
		// signatureCheck.
		this.provider = provider;
	}

	// ==========================================================================
	/**
	 * Diese Methode kann verwendet werden um das temporaere Verzeichnis zu
	 * setzen.
	 *
	 * @param folder
	 *            Das Tempverzeichnis
	 */
	// --------------------------------------------------------------------------
	public void setTempFolder(File folder) {
		// A null folder makes File.createTempFile use the system temp directory.
		this.tempFolder = folder;
	}

	// ==========================================================================
	public void setTimeStampSupplier(ECardTimeStampSupplier tss) {
		this.tss = tss;
	}

	// ==========================================================================
	public void setTimestampDigestAlgorithm(String digestAlgo) {
		// Passed to AttributeContainer; defaults to SHA-256 when never set.
		this.digestAlgo = digestAlgo;
	}


}
