/*
 * Holds one static debug switch, which stays false until some code sets it.
 */
package com.fenvetra.ee.agent.util.reflect;

public final class ReflectFlags {
    public static boolean debugFlag;
}
