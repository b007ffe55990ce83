// Stand-in for the Brinotor chart SDK (com.brinotor.android.nms), which no registry serves.
// It has no sign-in service behind it, so no user is ever logged in.
package com.brinotor.android.nms;

public class BrinotorMobileServices {
    public static boolean isBrinotorUserLoggedIn() {
        return false;
    }
}
