/*
 * Wraps a CMS attribute as a commitment-type-indication attribute, built from an existing
 * Attribute, from a raw sequence of type OID and value set, or from qualifiers. Only the sequence
 * constructor checks the type OID; the Attribute-copy path used by getInstance keeps whatever type
 * it is given.
 */
package de.dalrefen.cadestoolbox.signature;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

// ******************************************************************************
/**
 * CommitmentTypeIndication attribute, based on the BouncyCastle Attribute
 * implementation and using BouncyCastle's id_aa_ets_commitmentType OID.
 *
 */
public class CommitmentTypeIndicationAttribute extends Attribute {

	/**
	 * Element 0 of the attribute's sequence becomes the type OID and element 1 the value set; any
	 * other element types fail with ClassCastException.
	 */
	public CommitmentTypeIndicationAttribute(Attribute attribute) {
		super((ASN1ObjectIdentifier) ((ASN1Sequence) attribute
				.toASN1Primitive()).getObjectAt(0),
				(ASN1Set) ((ASN1Sequence) attribute
						.toASN1Primitive()).getObjectAt(1));
	}

	public CommitmentTypeIndicationAttribute(ASN1Sequence seq) {
		super((ASN1ObjectIdentifier) seq.getObjectAt(0),
				(ASN1Set) seq.getObjectAt(1));
		// Any type OID other than id_aa_ets_commitmentType is rejected with
		// IllegalArgumentException.
		if (!PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().equals(
				super.getAttrType().getId())) {
			throw new IllegalArgumentException(
					"CommitTypeIndication of Bouncy MUST use "
							+ PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId()
							+ ", but uses "
							+ super.getAttrType().getId());
		}
	}

	public CommitmentTypeIndicationAttribute(ASN1Set commitmentTypeQualifierSet) {
		super(PKCSObjectIdentifiers.id_aa_ets_commitmentType,
				commitmentTypeQualifierSet);

	}

	public static CommitmentTypeIndicationAttribute getInstance(Object obj) {
		// Null is returned as null, and an existing instance is returned as it is, without a copy.
		if ((obj != null) && (!(obj instanceof CommitmentTypeIndicationAttribute))) {
			return new CommitmentTypeIndicationAttribute(
					Attribute.getInstance(obj));
		}

		return (CommitmentTypeIndicationAttribute) obj;
	}

	public CommitmentTypeIndicationAttribute(
			ASN1ObjectIdentifier... commitTypeQualifierIdentifiers) {
		this(ASN1Helper.toSequenceSet(commitTypeQualifierIdentifiers));
	}
}
