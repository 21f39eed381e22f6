/*
 * Forwards page start and stop events to BrowserApplication.setLoadingStateFor, so the
 * application's loading state follows each page load. Progress percentages are ignored.
 */
package app.browser.delegates;

import com.garsanix.vr_desktop.Applications.BrowserApplication;

import org.mozilla.geckoview.GeckoSession;

public class BrowserProgressDelegate implements GeckoSession.ProgressDelegate {

    public final BrowserApplication application;

    public BrowserProgressDelegate(BrowserApplication application) {
        this.application = application;
    }

    @Override
    public void onPageStart(GeckoSession geckoSession, String url) {
        BrowserApplication.setLoadingStateFor(application, true);
    }

    @Override
    public void onPageStop(GeckoSession geckoSession, boolean success) {
        // Loading is turned off the same way whether the load succeeded or failed.
        BrowserApplication.setLoadingStateFor(application,false);
    }

    @Override
    public void onProgressChange(GeckoSession geckoSession, int progress) {

    }

}
