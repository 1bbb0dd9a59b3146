/*
 * Exposes the custom permission name for cloud-to-device messages as a constant.
 */
package com.v9.easyswitch;

public final class Manifest {
    public static final class permission {
        /**
         * Permission for receiving cloud-to-device messages.
         */
        public static final String C2D_MESSAGE = "com.v9.easyswitch.permission.C2D_MESSAGE";
    }
}
