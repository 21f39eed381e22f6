/*
 * Runs an on-screen keyboard as a hidden, floating web page and turns the messages it posts into
 * text edits and key events. The constructor sizes and configures the window, then registers a
 * listener that parses "Focus", "Char ", "Key " and "Special " messages. Characters go straight
 * into MyGeckoView's shared editable at the current selection. Key codes and special keys go
 * through the host's KeyboardInputController as down/up pairs. Each action plays a click sound.
 */
package com.garsanix.vr_desktop.Applications;

import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.vr.VrOverlay;
import app.httpserver.ResourceRequestHandler;
import app.vr.input.KeyboardInputController;

import com.garsanix.GeckoView.MyGeckoView;

public class KeyboardApplication extends SelfThemedApplication {

    public static final String INDEX_PAGE = ResourceRequestHandler.assetUrl("apps/keyboard/index.html");

    public KeyboardInputController keyEventSink;

    public KeyboardApplication(VrOverlay vrHost) {
        super();
        keyEventSink = vrHost.keyboardInput;
        float density = MyGeckoView.getGlobalDisplayDensity();
        LaunchParams params = new LaunchParams(INDEX_PAGE, vrHost);
        // Sizes are in density-independent units: at density 2 the window is 1280x560 pixels.
        params.width = (int) (640 * density);
        params.height = (int) (280 * density);
        // Starts hidden, and closing only hides it, so the same instance can be shown again.
        params.visible = false;
        params.floating = true;
        params.themeName = "keyboardTheme";
        params.hideOnClose = true;

        this.initialize(params);

        // Messages sent by the keyboard page
        char[] typedChar = new char[1];
        framedWindow.geckoView.messageListeners.add(msg -> {
            if(msg.startsWith("Focus")){
                // Replays the last hover event to the active view, so the hovered target there
                // gets the focus the keyboard page asked for.
                MyGeckoView.activeView.dispatchGenericMotionEvent(MyGeckoView.activeView.getLastHoverEvent());
            }else if(msg.startsWith("Char ")){
                // Takes only the first character after the 5-character "Char " prefix; the payload
                // must be non-empty or getChars throws.
                msg.substring(5).getChars(0, 1, typedChar, 0);
                typeChar(typedChar[0]);
            } else if(msg.startsWith("Key ")) {
                // "Key 66" sends key code 66; a non-numeric payload makes parseInt throw.
                int code = Integer.parseInt(msg.substring(4));
                sendKeyCode(code);
            } else if(msg.startsWith("Special ")) {
                int code = Integer.parseInt(msg.substring(8));
                specialKey(code);
            }else {
                // Unknown messages return false so other listeners can handle them.
                return false;
            }
            return true;
        });

        framedWindow.hoverEnabled = true;
        FrameLayout container = framedWindow.geckoView;
        // Keeps the keyboard view and its children from taking focus.
        container.setFocusable(false);
        container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    public final void typeChar(char key){
        // Replaces the shared selection range with the character, e.g. selection 3..5 becomes one
        // character; when start equals end it inserts.
        MyGeckoView.editable.replace(MyGeckoView.selectionStart, MyGeckoView.selectionEnd, "" + key);
        host.container.playSoundEffect(SoundEffectConstants.CLICK);
    }

    /**
     * Ids other than 102 send nothing but still play the click.
     */
    public final void specialKey(int id){
        // 102: Ctrl+V
        if(id == 102) {
              keyEventSink.sendKey(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V,
                      0, KeyEvent.META_CTRL_ON));
              keyEventSink.sendKey(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_V,
                      0, KeyEvent.META_CTRL_ON));
        }
        host.container.playSoundEffect(SoundEffectConstants.CLICK);
    }

    public void clearKeyTimeouts(){
        this.framedWindow.geckoView.evaluateJs("removeKeyTimeouts()");
    }

    public final void sendKeyCode(int code) {
        // Each code is sent as a down then an up event.
        keyEventSink.sendKey(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        keyEventSink.sendKey(new KeyEvent(KeyEvent.ACTION_UP, code));
        host.container.playSoundEffect(SoundEffectConstants.CLICK);
    }
}
