package com.garsanix.vr_desktop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity under Robolectric (the app's host here) for -Drun.seconds (default 5)
 * while its HTTP (24012) and remote-cursor (12024) servers answer, then prints what the GeckoView
 * stand-in was asked to load and run, and so which prompts opened. Surefire runs it only when named: -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        final AppHarness app = AppHarness.start();
        System.out.println("MainActivity started; HTTP on 127.0.0.1:24012, remote cursor on 127.0.0.1:12024");
        // The engine stand-in runs no page script: play each prompt page's start, so it shows its text.
        for (final GeckoSession session : GeckoSession.sessions) {
            if (session.loads.toString().contains("/apps/prompt/")) {
                // "Prompt started" is the message a prompt page's script would post when it
                // begins.
                session.getWebExtensionController().connectNative("browser").pagePostMessage("Prompt started");
            }
        }
        // run.seconds sets the run length in whole seconds; it defaults to 5.
        final long end = System.currentTimeMillis() + 1000L * Long.getLong("run.seconds", 5);
        while (System.currentTimeMillis() < end) {
            // Run the main looper and also sleep in real time, so server threads can answer
            // clients meanwhile.
            app.idle(16);
            Thread.sleep(16);
        }
        for (final GeckoSession session : GeckoSession.sessions) {
            System.out.println("page session loaded: " + session.loads);
            for (final WebExtension.Port port : session.getWebExtensionController().ports) {
                System.out.println("  sent to page: " + port.messages);
            }
        }
        // Stopping closes both servers so the ports are free for the next run.
        app.stop();
    }
}
