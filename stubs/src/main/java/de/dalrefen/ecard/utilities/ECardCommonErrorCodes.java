/*
 * Replacement for the maker's outside library de.dalrefen.ecard, which no registry serves: only the members
 * that this project calls.
 */
package de.dalrefen.ecard.utilities;

public enum ECardCommonErrorCodes {
	FILE_NOT_FOUND
}
