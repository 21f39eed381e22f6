package com.garsanix.vr_desktop;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRunsOnCreateAndLauncher() throws Exception {
        AppHarness app = AppHarness.start();
        assertNotNull(app.activity.launcherApp);
        app.stop();
    }
}
