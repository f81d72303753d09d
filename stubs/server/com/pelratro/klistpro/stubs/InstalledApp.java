/*
 * Stand-in for the install on a device: Robolectric creates the app before a test or the start
 * command can act, so this grants the device's part (see Device.boot) first, then runs the app.
 * robolectric.properties names it as the application.
 */
package com.pelratro.klistpro.stubs;

import com.pelratro.klistpro.AppMain;

public class InstalledApp extends AppMain {

    @Override
    public void onCreate() {
        Device.boot(this);
        super.onCreate();
    }
}
