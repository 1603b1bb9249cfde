/*
 * Command-line example: builds a software card from one PKCS#12 entry, signs the given file with
 * SHA256withRSA through CMSSignatureWorker, enveloped or detached, and verifies the written
 * signature with the certificate embedded in it. Exit status is 2 for wrong usage, 1 for any
 * failure and 0 after printing the verified file.
 */
package de.dalrefen.cadestoolbox.example;

import de.dalrefen.cadestoolbox.signature.CMSSignatureWorker;
import de.dalrefen.ecard.KeySupplier;
import de.dalrefen.ecardmodel.model.Base64Signature;
import de.dalrefen.ecardmodel.model.SignOptionalInputs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import standin.SoftwareSignatureCard;

/**
 * Signs a file with the key of one keystore entry, enveloped or detached, and checks the written
 * signature with the certificate embedded in it.
 */
public final class SignFile {

	private SignFile() {
	}

	public static void main(String[] args) {
		// Exactly five arguments, and the mode must match one word as a whole; System.exit ends
		// the program before the try block runs.
		if (args.length != 5 || !args[4].matches("enveloped|detached")) {
			System.err.println("Usage: SignFile <keystore.p12> <password> <alias> <file> enveloped|detached");
			System.exit(2);
		}
		try {
			// The provider must be installed before getProvider("BC") on the next lines, which
			// would otherwise return null.
			Security.addProvider(new BouncyCastleProvider());
			final KeySupplier card = new SoftwareSignatureCard(new File(args[0]),
					args[1].toCharArray(), args[2], "SHA256withRSA", null);
			final CMSSignatureWorker worker = new CMSSignatureWorker();
			worker.setSecurityProvider(Security.getProvider("BC"));

			final File file = new File(args[3]);
			final boolean enveloped = "enveloped".equals(args[4]);
			final SignOptionalInputs inputs = new SignOptionalInputs();
			inputs.setIncludeEContent(enveloped);
			final File p7s;
			// try-with-resources closes the input once sign returns, whether it succeeds or
			// throws.
			try (InputStream in = new FileInputStream(file)) {
				p7s = ((Base64Signature) worker.sign(in, file.getName(), inputs, card)).getFile();
			}

			// A detached signature needs the original file to verify, while an enveloped one
			// carries its content, so null is passed; the null certificate selects the embedded
			// one.
			worker.signatureCheck(p7s, enveloped ? null : file, null);
			System.out.println(p7s + " (" + p7s.length() + " bytes, " + args[4] + "): verified");
		} catch (Exception e) {
			System.err.println("Signing " + args[3] + " failed: " + e.getMessage());
			System.exit(1);
		}
	}
}
