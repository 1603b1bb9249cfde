/*
 * Reports a Property that signature creation can't handle, building the message from the
 * property's simple class name and identifier and keeping the property for getProperty.
 */
package de.dalrefen.cadestoolbox.signature.exception;

import de.dalrefen.ecardmodel.model.Property;

public class UnsupportedPropertyException extends CMSSignCreationException {

    private static final long serialVersionUID = -5409378847123388980L;
    private Property prop;

    /**
     * The additional message goes on a new line after the standard text; prop must not be null,
     * since its class and identifier are read.
     */
    public UnsupportedPropertyException(String additionalMessage, Property prop) {
        super("Unsupported property " + prop.getClass().getSimpleName()+" for PropertyId " + prop.getIdentifier() +"\n" + additionalMessage);
        this.prop =prop;
    }
    public UnsupportedPropertyException(Property prop) {
        super("Unsupported property " + prop.getClass().getSimpleName()+" for PropertyId " + prop.getIdentifier());
        this.prop =prop;
    }
    public Property getProperty(){
        return this.prop;
    }
}
