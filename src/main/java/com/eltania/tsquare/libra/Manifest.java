package com.eltania.tsquare.libra;

/**
 *  Holds the GCM C2D_MESSAGE permission name.
*/
public final class Manifest {
    public static final class permission {
        /**
         * GCM expects this value to be the app package name followed by ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE="com.eltania.tsquare.libra.permission.C2D_MESSAGE";
    }
}
