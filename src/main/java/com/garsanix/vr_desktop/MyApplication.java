/*
 * Application subclass that adds no members and keeps Application's default behaviour.
 */
package com.garsanix.vr_desktop;

import android.app.Application;

public class MyApplication extends Application {
}
