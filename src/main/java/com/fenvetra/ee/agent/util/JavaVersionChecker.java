/*
 * Detects the running Java version once, at class initialization, by reading a system property
 * whose key is built in a static block, and caches the result. The property's first three
 * characters are matched case-insensitively against the prefixes of JavaVersionUtil.JavaVersion.
 * The predicates then compare the cached version for an exact match or an at-least match. A
 * missing or unmatched property leaves the version null, which makes every exact check false and
 * every orLater check true.
 */
package com.fenvetra.ee.agent.util;

public class JavaVersionChecker{

  private static final String versionPropertyKey;

  static {
    // the property key is stored XOR-encoded
    char[] chars = "".toCharArray();
    int length = chars.length;
    for (int i = 0; i < length; i++) {
      chars[i] = (char) (chars[i] ^ switch (i % 5) {
        case 0 -> '6';
        case 1 -> '9';
        case 2 -> '~';
        case 3 -> 'F';
        default -> '}';
      });
    }
    versionPropertyKey = (new String(chars)).intern();
  }

  public static boolean enabled;
  /**
   * Static initializers run in source order, so the block above must set versionPropertyKey before
   * this call reads it.
   */
  private static final JavaVersionUtil.JavaVersion JAVA_VERSION = detectJavaVersion();

  private static JavaVersionUtil.JavaVersion detectJavaVersion() {
    String property = System.getProperty(versionPropertyKey);
    // Values shorter than three characters are compared whole; a null property matches nothing,
    // since equalsIgnoreCase(null) is false.
    if (property != null && property.length() >= 3) {
      property = property.substring(0, 3);
    }

    for (JavaVersionUtil.JavaVersion version : JavaVersionUtil.JavaVersion.values()) {
      if (version.versionPrefix.equalsIgnoreCase(property)) {
        return version;
      }
    }
    return null;
  }

  public static boolean isJava15() {
    return JAVA_VERSION == JavaVersionUtil.JavaVersion.JAVA_15;
  }

  public static boolean isJava17() {
    return JAVA_VERSION == JavaVersionUtil.JavaVersion.JAVA_17;
  }

  public static boolean isJava18() {
    return JAVA_VERSION == JavaVersionUtil.JavaVersion.JAVA_18;
  }

  public static boolean isJava18orLater() {
    // compareTo follows the declaration order of the JavaVersion constants.
    return JAVA_VERSION == null || JAVA_VERSION.compareTo(JavaVersionUtil.JavaVersion.JAVA_18) >= 0;
  }

  public static boolean isJava19() {
    return JAVA_VERSION == JavaVersionUtil.JavaVersion.JAVA_19;
  }

  public static boolean isJava17orLater() {
    return JAVA_VERSION == null || JAVA_VERSION.compareTo(JavaVersionUtil.JavaVersion.JAVA_17) >= 0;
  }

  public static boolean isJava19orLater() {
    return JAVA_VERSION == null || JAVA_VERSION.compareTo(JavaVersionUtil.JavaVersion.JAVA_19) >= 0;
  }
}
