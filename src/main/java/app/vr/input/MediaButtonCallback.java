/*
 * Forwards media-button intents from the media session to the input manager's key handler. An
 * intent is forwarded only when its action is ACTION_MEDIA_BUTTON and it carries a KeyEvent extra,
 * and the key handler's result becomes the callback's result. Any other intent falls through to
 * the default MediaSession.Callback handling.
 */
package app.vr.input;

import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

public class MediaButtonCallback extends MediaSession.Callback {
    public final VrInputManager manager;
    public MediaButtonCallback(VrInputManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
            KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            if (keyEvent != null) {
                // Only action, key code and repeat count are taken from the event; the last three
                // flags are fixed for every media button.
                return manager.keyHandler.handleKeyEvent(keyEvent.getAction(), keyEvent.getKeyCode(), keyEvent.getRepeatCount(), false, false, true);
            }
        }
        return super.onMediaButtonEvent(mediaButtonIntent);
    }
}
