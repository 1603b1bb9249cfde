/*
 * Replacement for the maker's outside library de.dalrefen.ecardmodel, which no registry serves: only the members
 * that this project calls, and what a caller needs to fill them.
 */
package de.dalrefen.ecardmodel.model;

/**
 * The optional inputs of a signature request.
 */
public class SignOptionalInputs {

	private Boolean includeEContent;

	private String signatureForm;

	private Properties properties;

	public Boolean getIncludeEContent() {
		return includeEContent;
	}

	public void setIncludeEContent(Boolean includeEContent) {
		this.includeEContent = includeEContent;
	}

	/**
	 * @return the URI of the signature form asked for, or null
	 */
	public String getSignatureForm() {
		return signatureForm;
	}

	public void setSignatureForm(String signatureForm) {
		this.signatureForm = signatureForm;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}
}
