// Stand-in for the FirebaseUI Auth library R class: its string ids are the app's (app_name resolves to the app's own).
package com.firebase.ui.auth;

public final class R {

    public static final class string extends com.obvalix.statusmaster.R.string {
    }
}
