/*
 * Turns touches given as spherical yaw and pitch into drags that shift an OffsetLayer scene and
 * into taps reported to a TapListener. A down records the start point. Each move adds the
 * incremental delta, scaled by the controller's looking-around scale, to the scene offsets. An up
 * ends the drag and checks for a tap.
 */
package app.overlay.window;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.cursor.Matrix4;
import app.vr.ActivityCallback;
import app.vr.VrOverlay;
import app.vr.input.PendingTouchEvent;
import app.render.projection.OrthoProjection;
import app.render.projection.SphericalCoordinates;

public abstract class GestureWindow extends BaseNode implements ViewNode {
	public GestureWindow.InputSource inputSource;
	public OffsetLayer scene;
	public boolean dragging;
	public long downTime;
	public float dragStartX;
	public float dragStartY;
    public float downX;
    public float downY;
	public GestureWindow.TapListener tapListener;
	public OrthoProjection region;
	public boolean dragEnabled = true;

	public GestureWindow(final VrOverlay activity, OffsetLayer scene, GestureWindow.InputSource input) {
		this.scene = scene;
		this.inputSource = input;
		// The projection and canvas matrices are read from the activity's right and left cameras
		// on every call.
		this.region = new OrthoProjection(0, 0, 1, 1) {
			@Override
			public Matrix4 getProjectionMatrix() {
				return activity.rightCamera;
			}

			@Override
			public Matrix4 getCanvasMatrix() {
				return activity.leftCamera;
			}
		};
	}

	@Override
	public void setSize(int deviceWidth, int deviceHeight) {
		this.region.setViewport(deviceWidth, deviceHeight);
		this.region.screenWidth = deviceWidth;
		this.region.screenHeight = deviceHeight;
		this.region.updateMatrix();
        ((Wallpaper360Window)this).needsRedraw = true;
	}

	@Override
	public boolean onTouchEvent(PendingTouchEvent input) {
		if(!this.enabled) {
			return false;
		} else if(!(input.state instanceof SphericalCoordinates)) {
			return false;
		} else {
			MotionEvent event = input.event;
			int action = event.getAction();
			SphericalCoordinates coordinates = (SphericalCoordinates)input.state;
			float x = coordinates.getYaw();
			float y = coordinates.getPitch();

			if(action == MotionEvent.ACTION_DOWN) {
			 	this.downTime = SystemClock.uptimeMillis();
			 	// Dragging starts only when dragEnabled is set; taps are still detected when it is
			 	// not.
			 	this.dragging = dragEnabled;
			 	this.dragStartX = x;
                this.downX = x;
                this.dragStartY = y;
                this.downY = y;
			} else if(action == MotionEvent.ACTION_UP) {
			 	this.dragging = false;
				long upTime = SystemClock.uptimeMillis();

				// a short press that barely moved counts as a tap
				if(this.tapListener != null && upTime - this.downTime <= 250) {
					float dx = this.downX - x;
					float dy = this.downY - y;

					// Example: down at (10,5) and up at (10.5,5.5) within 250 ms give a distance
					// of about 0.71, under 1.1224, so onTap gets ((scale+1)*10 - offsetX,
					// (scale+1)*5 - offsetY), using the down point.
					if((float)Math.sqrt((double)(dx * dx + dy * dy)) < 1.1224F) {
						float scale = ((ActivityCallback)this.inputSource).activity.mainController.lookingAroundScale;
					 	this.tapListener.onTap((scale + 1.0F) * this.downX - this.scene.offsetX, (scale + 1.0F) * this.downY - this.scene.offsetY);
					}
				}
			 } else if(action == MotionEvent.ACTION_MOVE && this.dragging) {
			 	float deltaX = x - this.dragStartX;
			 	float deltaY = y - this.dragStartY;
				float scale = ((ActivityCallback)this.inputSource).activity.mainController.lookingAroundScale;
				// dragStart moves to the current point after each move, so deltas are incremental;
				// with scale 1, a yaw change of 2 moves offsetX by 4.
				this.scene.offsetX = deltaX * scale + (this.scene.offsetX + deltaX);
				this.scene.offsetY = scale * deltaY + (this.scene.offsetY + deltaY);
			 	this.dragStartX = x;
			 	this.dragStartY = y;
			 }

			// Any spherical event is reported as consumed while enabled, even when it changes
			// nothing.
			return true;
		}
	}

	public interface InputSource {
	}

	public interface TapListener {
		void onTap(float x, float y);
	}
}
