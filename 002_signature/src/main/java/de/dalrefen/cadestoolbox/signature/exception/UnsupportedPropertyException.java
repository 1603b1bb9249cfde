/*
 * Reports a Property that signature creation cannot handle, naming its simple class name and
 * identifier in the message and keeping the property for callers. Both constructors require a
 * non-null property.
 */
package de.dalrefen.cadestoolbox.signature.exception;

import de.dalrefen.ecardmodel.model.Property;

public class UnsupportedPropertyException extends CMSSignCreationException {

    private static final long serialVersionUID = -5409378847123388980L;

    /**
     * Transient, so getProperty returns null on a deserialized instance.
     */
    private final transient Property prop;

    public UnsupportedPropertyException(String additionalMessage, Property property) {
        // The extra text goes on its own line after the standard property description.
        super("Unsupported property " + property.getClass().getSimpleName() + " for PropertyId "
                + property.getIdentifier() + "\n" + additionalMessage);
        prop = property;
    }

    public UnsupportedPropertyException(Property property) {
        super("Unsupported property " + property.getClass().getSimpleName() + " for PropertyId "
                + property.getIdentifier());
        prop = property;
    }

    public Property getProperty() {
        return prop;
    }

}
