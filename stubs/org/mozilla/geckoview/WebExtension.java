// Stand-in for the GeckoView engine, which is not served here. Page -> Java messages take the real
// path: the page's content script connects to a native app, the session's MessageDelegate for that
// app gets onConnect(port), and what the page posts on the port reaches the port's PortDelegate.
// No page runs here, so a test plays the page's side with SessionController.connectNative(app) and
// Port.pagePostMessage(message); what Java posts to the page is kept in Port.messages.
package org.mozilla.geckoview;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebExtension {
    public final String location;
    public final String id;
    public final MetaData metaData;
    public final boolean isBuiltIn;

    WebExtension(final String location, final String id, final String version, final boolean isBuiltIn) {
        this.location = location;
        this.id = id;
        this.metaData = new MetaData(version);
        this.isBuiltIn = isBuiltIn;
    }

    public static class MetaData {
        public final String version;

        MetaData(final String version) {
            this.version = version;
        }
    }

    public interface MessageDelegate {
        default void onConnect(final Port port) {
        }
    }

    public interface PortDelegate {
        default void onPortMessage(final Object message, final Port port) {
        }

        default void onDisconnect(final Port port) {
        }
    }

    public static class Port {
        public final String name;
        /** Every message Java posted to the page on this port, in order. */
        public final List<JSONObject> messages = new ArrayList<>();
        private PortDelegate delegate;
        private boolean connected = true;

        Port(final String name) {
            this.name = name;
        }

        public void postMessage(final JSONObject message) {
            if (connected) {
                messages.add(message);
            }
        }

        public void disconnect() {
            connected = false;
        }

        public void setDelegate(final PortDelegate delegate) {
            this.delegate = delegate;
        }

        /** Stand-in only: the page's side of port.postMessage(message). */
        public void pagePostMessage(final Object message) {
            if (connected && delegate != null) {
                delegate.onPortMessage(message, this);
            }
        }

        /** Stand-in only: the page went away (navigation or close); Java hears onDisconnect. */
        void pageDisconnect() {
            if (connected) {
                connected = false;
                if (delegate != null) {
                    delegate.onDisconnect(this);
                }
            }
        }
    }

    public static class SessionController {
        private final Map<String, MessageDelegate> delegates = new HashMap<>();
        /** Every port a page of this session opened, in order. */
        public final List<Port> ports = new ArrayList<>();

        SessionController() {
        }

        /**
         * The extension argument is ignored, so delegates are keyed by app name alone, while the
         * engine keeps them per extension and app.
         */
        public void setMessageDelegate(final WebExtension webExtension, final MessageDelegate delegate, final String nativeApp) {
            delegates.put(nativeApp, delegate);
        }

        public MessageDelegate getMessageDelegate(final WebExtension webExtension, final String nativeApp) {
            return delegates.get(nativeApp);
        }

        /**
         * Stand-in only: the page's content script calling browser.runtime.connectNative(nativeApp).
         * The session's delegate for that app gets onConnect(port); the port is returned so the
         * caller can post as the page.
         */
        public Port connectNative(final String nativeApp) {
            final MessageDelegate delegate = delegates.get(nativeApp);
            if (delegate == null) {
                throw new IllegalStateException("no message delegate for native app " + nativeApp);
            }
            final Port port = new Port(nativeApp);
            ports.add(port);
            delegate.onConnect(port);
            return port;
        }

        void disconnectAll() {
            for (final Port port : new ArrayList<>(ports)) {
                port.pageDisconnect();
            }
        }
    }
}
