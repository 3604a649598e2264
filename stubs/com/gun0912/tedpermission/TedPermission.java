/*
 * Stand-in for TedPermission 2.x's entry class (com.gun0912.tedpermission.TedPermission, with
 * TedPermission.with(context)...check()). Only 3.x is served, and its core artifact
 * (io.github.ParkSangGwon:tedpermission 3.3.0, in pom.xml) has the builder, the listener and the
 * permission activity but no entry class. This one adds only the two members MainActivity calls;
 * the served PermissionBuilder does the work (it starts TedPermissionActivity, which asks and
 * reports to the listener). The builder takes its context from the core's TedPermissionProvider
 * (declared in the manifest); with() hands it the context it is given.
 */
package com.gun0912.tedpermission;

import android.content.Context;

import com.gun0912.tedpermission.provider.TedPermissionProvider;

public class TedPermission extends PermissionBuilder<TedPermission> {

    public static TedPermission with(Context context) {
        TedPermissionProvider.context = context.getApplicationContext();
        return new TedPermission();
    }

    public void check() {
        checkPermissions();
    }
}
