/*
 * Exposes the component's version, revision, name and build time, all read through one
 * ComponentInfo built from cadestoolbox.version, substituting a fixed text whenever version,
 * revision or build time is null.
 */
package de.dalrefen.cadestoolbox.signature.util;

import de.governikus.CompInfo.ComponentInfo;

/**
 * Version information for this CadesToolbox component
 *
 */
public class VersionInfo {
	
	private static final String componentFileName = "cadestoolbox.version";
	
	/**
	 * Created once at class load and shared by all the static getters.
	 */
	private static ComponentInfo ci = new ComponentInfo(componentFileName);
	
	public static String getComponentVersion() {
		String version = ci.getComponentVersion();
		if ( version != null ) {
			return version;
		}
		return "Untagged Version";
	}
	
	public static String getRevision() {
		String rev = ci.getComponentRevision();
		if ( rev != null ) {
			return rev;
		}
		return "No revision available";
	}

	/**
	 * Unlike the other getters, this has no fallback and passes on whatever ComponentInfo returns,
	 * null included.
	 */
	public static String getComponentName() {
		return ci.getComponentName();
	}

	public static String getBuildTime() {
		String buildTime = ci.getComponentBuildTime();
		if (buildTime != null ) {
			return buildTime;
		}
		return "BuildTime unknown";
	}
}
