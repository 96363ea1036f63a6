/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package com.valvirio.android_googleplay.runcan;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valvirio.android_googleplay.runcan.permission.C2D_MESSAGE";
    }
}
