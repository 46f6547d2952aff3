/*
 * Holds a list of known Java versions, each paired with a three-character prefix for matching
 * against the java.version property.
 */
package com.fenvetra.ee.agent.util;

public final class JavaVersionUtil {
    /** Known versions, oldest first; each prefix is the first three characters of that version's java.version. */
    public enum JavaVersion {
        JAVA_15("1.5"),
        JAVA_17("1.7"),
        JAVA_18("1.8"),
        JAVA_19("1.9");

        public final String versionPrefix;

        JavaVersion(String versionPrefix) {
            this.versionPrefix = versionPrefix;
        }
    }
}
