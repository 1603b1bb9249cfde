/*
 * Replacement for the maker's outside library de.governikus.CompInfo, which no registry serves:
 * only the members that this project calls.
 */
package de.governikus.CompInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Name, version, revision and build time of a component, read from a properties resource on the
 * classpath (keys component.name, component.version, component.revision, component.buildtime).
 * A missing resource or key gives null.
 */
public class ComponentInfo {

	private final Properties properties = new Properties();

	public ComponentInfo(String resourceName) {
		try (InputStream in = ComponentInfo.class.getClassLoader().getResourceAsStream(resourceName)) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			// left empty: every value is then null
		}
	}

	public String getComponentName() {
		return properties.getProperty("component.name");
	}

	public String getComponentVersion() {
		return properties.getProperty("component.version");
	}

	public String getComponentRevision() {
		return properties.getProperty("component.revision");
	}

	public String getComponentBuildTime() {
		return properties.getProperty("component.buildtime");
	}
}
