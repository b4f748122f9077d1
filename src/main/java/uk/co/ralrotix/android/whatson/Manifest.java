/*
 * Defines the package's C2D_MESSAGE permission name as a string constant.
 */
package uk.co.ralrotix.android.whatson;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="uk.co.ralrotix.android.whatson.permission.C2D_MESSAGE";
    }
}
