/*
 * Root window group that adds its own offsetX/offsetY to the shared perspective base yaw and pitch
 * while it updates, draws overlay or underlay, or handles touches, so every child works in the
 * shifted view. Each override goes through runSynchronized. That method holds the projection lock,
 * applies the offset, runs the superclass behaviour through a prebuilt Invoker and then puts the
 * previous base values back.
 */
package app.overlay.window;

import app.cursor.ShaderProgram;
import app.vr.VrOverlay;
import app.vr.input.PendingTouchEvent;
import app.render.projection.PerspectiveProjection;

public class OffsetLayer extends RootWindowGroup
{
	public float offsetX, offsetY;
	
	public interface Invoker
	{
		boolean invoke(Object arg);
	}
	
	// Runs the operation with this layer's offset added to the global offset
	public final boolean runSynchronized(Invoker op, Object arg)
	{
		synchronized(PerspectiveProjection.lock)
		{
			float oldX = PerspectiveProjection.baseYaw;
			float oldY = PerspectiveProjection.basePitch;
			PerspectiveProjection.baseYaw += offsetX;
			PerspectiveProjection.basePitch += offsetY;
			boolean result = op.invoke(arg);
			PerspectiveProjection.baseYaw = oldX;
			PerspectiveProjection.basePitch = oldY;
			return result;
		}
	}
	
	/**
	 * These call the superclass versions on purpose, because calling the overrides here would loop
	 * back into runSynchronized. Building them once as fields lets every call reuse them.
	 */
	public final Invoker touchHandler = (arg) -> super.onTouchEvent((PendingTouchEvent)arg);
	public final Invoker underlayHandler = (arg) -> super.drawUnderlay((ShaderProgram)arg);
	public final Invoker overlayHandler = (arg) -> super.drawOverlay((ShaderProgram)arg);
	public final Invoker updateHandler = (arg) -> super.drawToBuffer();
	
	public OffsetLayer(VrOverlay vrOverlay)
	{
		super(vrOverlay);
	}
	
	@Override
	public boolean drawToBuffer()
	{
		return runSynchronized(updateHandler, null);
	}
	
	@Override
	public boolean drawOverlay(ShaderProgram program)
	{
		return runSynchronized(overlayHandler, program);
	}
	
	@Override
	public boolean drawUnderlay(ShaderProgram program)
	{
		return runSynchronized(underlayHandler, program);
	}
	
	@Override
	public boolean onTouchEvent(PendingTouchEvent event)
	{
		return runSynchronized(touchHandler, event);
	}
}
