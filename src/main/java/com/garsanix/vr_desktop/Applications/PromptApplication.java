/*
 * Shows a dialog window from a bundled page with a title, a message and a row of buttons, and
 * reports which button was chosen. The constructor sizes and opens the window, then waits for the
 * page's "Prompt started" message before filling in its content through JavaScript. A "Prompt:
 * <value>" message hands the value to the listener and releases the window. A close request
 * instead reports "Cancel". showPrompt creates the dialog and places it where the parent window is
 * aimed.
 */
package com.garsanix.vr_desktop.Applications;

import app.vr.VrOverlay;
import app.browser.delegates.ComponentProvider;
import app.browser.delegates.WindowBinder;
import app.httpserver.ResourceRequestHandler;
import app.util.strings.StringConcat;

import com.garsanix.GeckoView.MyGeckoView;

import java.util.ArrayList;

public class PromptApplication extends SelfThemedApplication {

    public static final String promptUrl = ResourceRequestHandler.assetUrl("apps/prompt/index.html");

    /**
     * Sizes are density-independent and scaled when the window is built. An empty button list
     * produces a single OK button.
     */
    public static class PromptOptions {
        public String title = "";
        public String message = "";
        public int width = 300;
        public int height = 160;
        public int buttonWidth = 100;
        public int buttonHeight = 25;
        public ArrayList<String> buttons = new ArrayList<>();
        public ResultListener listener;
        public VrOverlay host;

        public PromptOptions(VrOverlay host) {
            this.host = host;
        }
    }

    /**
     * Receives the chosen button's label, or "Cancel" when the window's close is requested.
     */
    public interface ResultListener {
        public void onResult(String value);
    }

    public PromptApplication(final PromptOptions options) {
        float densityScale = MyGeckoView.getGlobalDisplayDensity() * 1.0f;
        // For example, the default 300 by 160 becomes 600 by 320 at density 2.0.
        int scaledWidth = (int) (options.width * densityScale);
        int scaledHeight = (int) (options.height * densityScale);

        LaunchParams launchParams = new LaunchParams(
                promptUrl,
                options.host);
        launchParams.width = scaledWidth;
        launchParams.height = scaledHeight;
        launchParams.floating = true;
        launchParams.themeName = "promptTheme";
        launchParams.visible = false;
        launchParams.hideOnClose = false;
        initialize(launchParams);

        this.framedWindow.hoverEnabled = false;

        this.windowListener = new FramedWindowApplication.WindowListener()
        {
            @Override
            public boolean canClose(ComponentProvider component) {
                // Returning false refuses the close, so closing only reports "Cancel" to the
                // listener.
                if (options.listener != null)
                    options.listener.onResult("Cancel");
                return false;
            }

            @Override
            public void onClosed(ComponentProvider componentProvider) {
                WindowBinder.bind(this, componentProvider);
            }
        };

        MyGeckoView.MessageListener messageHandler = message -> {
            if (message.startsWith("Prompt started"))
            {
                renderPrompt(options);
            }
            else if (message.startsWith("Prompt: "))
            {
                // Skips the colon and the space after it, so "Prompt: Yes" gives "Yes".
                String value = message.substring(message.indexOf(":") + 2);
                if (options.listener != null)
                    options.listener.onResult(value);

                // The window is released after each answer, so any one prompt reports at most one
                // chosen button.
                release();
            }
            else
                return false;

            return true;
        };
        framedWindow.geckoView.messageListeners.add(messageHandler);
    }

    public final void renderPrompt(final PromptOptions options) {
        MyGeckoView geckoView = framedWindow.geckoView;

        geckoView.evaluateJs(StringConcat.startBuilder("document.title = `").append(escapeTemplateLiteral(options.title)).append("`").toString());
        geckoView.evaluateJs("setMessage(`" + escapeTemplateLiteral(options.message) + "`)");

        if (options.buttons.isEmpty())
        {
            geckoView.evaluateJs("createButton('OK')");
        }
        else
        {
            // Labels are joined with semicolons, so ["Yes", "No"] is sent as "Yes;No".
            StringBuilder buttonsStr = new StringBuilder();
            for (String button : options.buttons)
            {
                if (buttonsStr.length() > 0)
                    buttonsStr.append(";");
                buttonsStr.append(button);
            }
            geckoView.evaluateJs("createButtons(`" + escapeTemplateLiteral(buttonsStr.toString()) + "`)");
            // Button sizes are sent only for custom buttons; the default OK button keeps the
            // page's own size.
            geckoView.evaluateJs("setButtonsDimensions(" + options.buttonWidth + ", " + options.buttonHeight + ")");
        }
    }

    // Text is placed inside a JavaScript template literal
    static String escapeTemplateLiteral(String value) {
        // Backslashes are escaped first so that the backslashes added for backticks and dollar
        // signs are not doubled. Escaping "$" keeps "${...}" in the text from being run as code. A
        // null value becomes the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
    }

    /**
     * The dialog opens in the parent's container, facing the direction the parent faces.
     */
    public static void showPrompt(PromptOptions options, ComponentProvider parent) {
        PromptApplication promptApp = new PromptApplication(options);
        LauncherApplication.reparentWindow(promptApp, parent);
    }
}
