/*
 * Base class for view nodes. It holds the parent, a change listener and the visible, active and
 * enabled flags. Its lifecycle hooks do nothing, and its touch handler never consumes an event.
 * isActive needs both active and visible to be set, and onDestroy fires the listener when one is
 * set.
 */
package app.overlay.window;

import app.vr.input.PendingTouchEvent;

public abstract class BaseNode implements ViewNode
{
	public ChangeListener listener;
	public WindowContainer parent;
	public boolean visible = true;
	public boolean active = true;
	public boolean enabled = true;
	
	@Override
	public boolean onTouchEvent(PendingTouchEvent event)
	{
		return false;
	}
	
	@Override
	public void onResume()
	{
	}
	
	@Override
	public WindowContainer getParent()
	{
		return parent;
	}
	
	@Override
	public void setListener(ChangeListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void setActive(boolean newActive)
	{
		isActive();
		this.active = newActive;
	}
	
	@Override
	public void onPause()
	{
	}
	
	@Override
	public void setParent(WindowContainer container)
	{
		parent = container;
	}
	
	@Override
	public void onDestroy()
	{
		ChangeListener listener = this.listener;
		// The field is read into a local once, so the null check and the call use the same
		// reference.
		if(listener != null) listener.onChanged();
	}
	
	public boolean isActive()
	{
		return active && visible;
	}
}
