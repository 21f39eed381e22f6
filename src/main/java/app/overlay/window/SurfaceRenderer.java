/*
 * When the host surface has a frame, marks the owner ready under its SurfaceTexture lock, queues
 * the owner's render task on the legacy renderer or the shared view, and requests a render. Unless
 * immediate is set, it also sets frameDelay to 30 and runs drawTask when not paused.
 */
package app.overlay.window;

import app.vr.VrOverlay;

import com.garsanix.browser_module.SurfaceFrameLayout;

public class SurfaceRenderer implements SurfaceFrameLayout.FrameListener {
	public boolean immediate;
	public boolean paused;
	public int frameDelay;
	public TextureSurfaceHost owner;
	public VrOverlay engine;
	public Runnable drawTask;

	public void onSurfaceReady() {
		synchronized(this.owner.surfaceTexture) {
			this.owner.frameReady = true;
			this.owner.frameCount = 1;
		}

		if(TextureSurfaceHost.legacyMode) {
			VrOverlay.renderer.enqueue(this.owner.renderTask);
		} else {
			TextureSurfaceHost.sharedSurfaceView.queueEvent(this.owner.renderTask);
		}

		this.engine.view.requestRender();
		if(!this.immediate) {
			this.frameDelay = 30;
			if(!this.paused) {
				this.drawTask.run();
			}
		}

	}
}
