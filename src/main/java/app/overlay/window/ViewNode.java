/*
 * Contract for every node in the window tree: lifecycle hooks for init, pause, resume and destroy,
 * sizing, overlay and underlay drawing, touch handling, parent and change-listener wiring, the
 * active flag and the pointer type to show.
 */
package app.overlay.window;

import app.cursor.ShaderProgram;
import app.cursor.VirtualCursor;
import app.vr.input.PendingTouchEvent;

public interface ViewNode
{
	interface ChangeListener
	{
		void onChanged();
	}
	void onPause();
	
	void onResume();
	
	void setSize(int width, int height);
	
	boolean drawOverlay(ShaderProgram program);
	
	boolean drawUnderlay(ShaderProgram program);
	
	boolean onTouchEvent(PendingTouchEvent event);
	
	void onInit();
	
	void setParent(WindowContainer container);
	
	WindowContainer getParent();
	
	void setListener(ChangeListener listener);
	
	VirtualCursor.PointerType getPointerType();
	
	void setActive(boolean newActive);
	
	void onDestroy();
}
