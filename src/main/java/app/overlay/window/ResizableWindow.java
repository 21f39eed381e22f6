/*
 * Runs a browser view as a window, seen through an orthographic or perspective projection, that
 * can be dragged and resized from its border. Native touch zones start the drags, or page messages
 * do when those zones are off. A press picks one of eight edge or corner anchors or the title bar,
 * and later move events go to handleTouchMove. That method shifts the target's offset or yaw and
 * pitch and resizes the viewport to at least a minimum size. Each resize recomputes the window
 * scale and lays out again through the ResizeCallback. hitTest keeps dirtyRect and the border
 * strips current, and both draw passes do nothing while it is empty.
 */
package app.overlay.window;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.*;

import android.graphics.Rect;
import android.view.MotionEvent;

import app.cursor.Quad;
import app.cursor.ShaderProgram;
import app.vr.RectTracker;
import app.vr.VrOverlay;
import app.vr.input.PendingTouchEvent;
import app.render.projection.Angles;
import app.render.projection.OrthoProjection;
import app.render.projection.PerspectiveProjection;
import app.render.projection.PlanarCoordinates;
import app.render.projection.PlanarPoint;
import app.render.projection.Projection;
import app.render.projection.SphericalCoordinates;
import app.ui.theme.ThemeDimens;

import com.garsanix.GeckoView.MyGeckoView;

import org.mozilla.geckoview.GeckoSession;

import app.gecko.helpers.GlDrawHelper;

public class ResizableWindow extends AndroidViewWindow
{
	/**
	 * Scratch point that receives the pointer position in the window's own coordinates on each
	 * touch.
	 */
	public PlanarCoordinates pointerPoint = new PlanarPoint();
	/**
	 * beginMove clears isResizing, while ACTION_UP and endMove clear both flags.
	 */
	public boolean isMoving, isResizing;
	/**
	 * Set when a drag begins, so the next handleTouchMove records its start positions before
	 * applying any motion.
	 */
	public boolean needsResizeInit, needsMoveInit;
	public float dragStartX, dragStartY;
	public int initialLeft, initialTop;
	/**
	 * For an ortho resize this holds the total drag applied so far, and for an ortho move the sum
	 * of the per-event steps.
	 */
	public float accumX, accumY;
	/**
	 * Pointer position where a perspective resize began, kept so low-side anchors can re-base
	 * dragStart from it.
	 */
	public float startX, startY;
	/**
	 * Grabbed anchor, 1 to 8 going round the window; any other value throws in handleTouchMove.
	 */
	public int anchorMode;
	/**
	 * Used by perspective resize only: each sign (+1, -1 or 0) maps pointer drag to size change on
	 * one axis, flipY marks anchors whose signX is -1, and flipX marks those whose signY is -1.
	 */
	public int signX, signY;
	public int flipX, flipY;
	
	/**
	 * Position of the edge held fixed during a perspective resize, relative to the window centre,
	 * updated on every step.
	 */
	public float anchorOffsetX, anchorOffsetY;
	public PlanarCoordinates startPoint = new PlanarPoint();
	public SphericalCoordinates startVec = new Angles();
	public PlanarCoordinates tmpPoint = new PlanarPoint();
	public SphericalCoordinates tmpVec = new Angles();
	
	/**
	 * Border hit zones that hitTest fills and registers with the RectTracker when the dirty
	 * rectangle changes.
	 */
	public Rect rightStrip = new Rect(), bottomStrip = new Rect(), leftStrip = new Rect(), topStrip = new Rect();
	/**
	 * dirtyRect is the same object as regionUpdater.currentBounds, so its changes show there;
	 * previousDirty keeps the last value for change detection.
	 */
	public Rect dirtyRect = new Rect(), previousDirty = new Rect();
	/**
	 * Gathers window areas touched by moves and resizes until drawUnderlay empties it.
	 */
	public Rect extraDirty = new Rect();
	public Rect boundsRect = new Rect();
	
	public boolean interactive = true;
	public boolean anchorsEnabled = true;
	/**
	 * Minimum size in density-independent units, multiplied by display density in resizeClamped.
	 */
	public int minWidth = 200, minHeight = 200;
	public ResizeCallback resizeCallback;
	public int baseWidth, baseHeight;
	
	/**
	 * scale is the window size over the base size times the content scale, and contentScale is the
	 * base size over the size the page last rendered at.
	 */
	public float scaleX = 1, scaleY = 1;
	public float contentScaleX = 1, contentScaleY = 1;
	public float lastDensity;
	/**
	 * Projection that drags move: an OrthoProjection shifts by pixel offset, a
	 * PerspectiveProjection turns by yaw and pitch, and any other type throws.
	 */
	public Projection target;
	
	public float borderInset;
	public BorderShader borderShader = new BorderShader();
	/**
	 * While set, the border shader gets 0 as its fourth component; it is turned on for one second
	 * after each content resize.
	 */
	public boolean suppressTransparency = false;

	public Quad quad = new Quad(1, 1, 1, 0, 0, 0, 1, 1, 0, 0);
	public ThemeDimens theme;
	
	public ResizableWindow(VrOverlay overlay, OrthoProjection ortho, ThemeDimens theme, ResizeCallback callback)
	{
		super(overlay, MyGeckoView.createView(overlay), ortho);

		this.theme = theme;
		resizeCallback = callback;

		hoverEnabled = true;

		GeckoSession session = geckoView.getSession();
		session.loadUri(theme.resolvedThemePath(overlay.activity));
		session.getCompositorController().setClearColor(theme.shadowColor());
		session.open(MyGeckoView.getRuntime(overlay.activity));
		baseWidth = ortho.currentWidth;
		baseHeight = ortho.currentHeight;
		// The callback's layout methods already run here, so the callback passed in must override
		// them.
		applyScale(1, 1);
		// When the page reports a render size, the scale is recomputed 33 ms later on the
		// renderer, and shader transparency stays off for a second and is then restored with a
		// redraw.
		sizeListener = (width, height) ->
		{
			VrOverlay.renderer.postDelayed(() -> onResizeFinished(width, height, ortho), "Finalize resize", 33);
			suppressTransparency = true;
			// Restore normal transparency deduction after a second
			VrOverlay.renderer.postDelayed(() ->
			{
				suppressTransparency = false;
				requestRedraw();
			}, "Restore normal transparency deduction", 1000);
		};
		regionUpdater.currentBounds = dirtyRect;
		
		// Page messages start or stop drags only while interactive is false; e.g. "startResizing
		// 4" parses the second token as anchor 4. closeWindow always reaches the callback, and
		// unknown messages return false as unhandled.
		MyGeckoView.MessageListener listener = (message) ->
		{
			if(message.equals("stopMovingAndResizing"))
			{
				if(!interactive)
					endMove();
				return true;
			}
			else if(message.equals("startMoving"))
			{
				if(!interactive)
					beginMove();
				return true;
			}
			else if(message.startsWith("startResizing"))
			{
				if(!interactive)
				{
					String[] parts = message.split(" ");
					int anchor = Integer.parseInt(parts[1]);
					beginResize(anchor);
				}
				return true;
			}
			else if(message.equals("closeWindow"))
			{
				resizeCallback.close();
				return true;
			}
			else
				return false;
		};
		geckoView.messageListeners.add(listener);
		
		target = ortho;
	}

	/**
	 * Adds the window's current screen rectangle to extraDirty; around an ortho move it is called
	 * before and after, so both the vacated area and the new area get redrawn.
	 */
	public final void expandDirty()
	{
		boundsRect.set(0, 0, viewport.currentWidth, viewport.currentHeight);
		if(viewport != null) boundsRect.offset(viewport.viewportX, viewport.viewportY);
		extraDirty.union(boundsRect);
	}

	/**
	 * Band sizes come from the theme at the current scaled size: a band at the bottom of the
	 * viewport, one at the top, then the left and right columns.
	 */
	public final void clearBorders()
	{
		// Clear the four border strips of the viewport to transparent black
		glEnable(GL_SCISSOR_TEST);
		glClearColor(0, 0, 0, 0);
		int left = viewport.viewportX;
		int bottom = viewport.viewportY;
		int width = viewport.currentWidth;
		int height = viewport.currentHeight;
		float scaleX = getScaledX();
		float scaleY = getScaledY();
		int right = theme.paddingRight(scaleX);
		int top = theme.paddingTop(scaleX);
		int lower = theme.paddingLeft(scaleY);
		int upper = theme.insetForSize(scaleY, borderInset);
		glScissor(left, bottom, width, lower);
		glClear(GL_COLOR_BUFFER_BIT);
		glScissor(left, bottom + height - upper, width, upper);
		glClear(GL_COLOR_BUFFER_BIT);
		glScissor(left, bottom, top, height);
		glClear(GL_COLOR_BUFFER_BIT);
		glScissor(left + width - right, bottom, right, height);
		glClear(GL_COLOR_BUFFER_BIT);
	}
	
	/**
	 * The caller sets the quad's rectangle first; the viewport supplies the view and projection
	 * matrices.
	 */
	public final void drawQuad(ShaderProgram program)
	{
		GlDrawHelper.drawQuad(quad, viewport.viewMatrix, viewport.getProjectionMatrix(), program, false);
	}
	
	/**
	 * Inner class so it can read geckoView when built and read suppressTransparency when uniforms
	 * are set.
	 */
	public class BorderShader extends ShaderProgram
	{
		public int bordersUniform;
		
		public BorderShader()
		{
			super(null, GlDrawHelper.readAssetString(geckoView.getContext(), "themes/transparencyShader.txt"), true, true, true);
		}

		@Override
		public void link()
		{
			super.link();
			// The location is fetched again after each link, because GL uniform locations are
			// fixed at link time.
			bordersUniform = glGetUniformLocation(programId, "uBorders");
		}
		
		/**
		 * Example: width 800, right 20, height 600, top 30 give (left, bottom, -780, -570), and
		 * the last value becomes 0 while suppressTransparency is set.
		 */
		public void setBorders(int baseWidth, int baseHeight, int right, int top, int left, int bottom)
		{
			super.use();
			glUniform4f(bordersUniform,
				left, bottom,
				-(baseWidth  - right),
				suppressTransparency ? 0 : -(baseHeight - top));
		}
	}
	
	/**
	 * The view's own scale times the window scale; theme sizes are multiplied by these two values.
	 */
	public float getScaledX()
	{
		return geckoView.getScale() * scaleX;
	}
	
	public float getScaledY()
	{
		return geckoView.getScale() * scaleY;
	}
	
	public final void handleTouchMove(PendingTouchEvent event)
	{
		float pointer_x, pointer_y;
		// All drag math below works in these window-local coordinates.
		viewport.project(event.state, pointerPoint);
		pointer_x = pointerPoint.getX();
		pointer_y = pointerPoint.getY();
		if(target instanceof OrthoProjection)
		{
			if(isResizing)
			{
				OrthoProjection orthoTarget = (OrthoProjection)target;
				// First event of an ortho resize: records the origin, pointer and size that every
				// later step is measured from.
				if(needsResizeInit)
				{
					initialLeft = orthoTarget.viewportX;
					initialTop = orthoTarget.viewportY;
					dragStartX = pointer_x;
					dragStartY = pointer_y;
					accumX = pointer_x - pointer_x;
					accumY = 0;
					baseWidth = viewport.currentWidth;
					baseHeight = viewport.currentHeight;
					contentScaleX = contentScaleY = 1;
					needsResizeInit = false;
				}
				// dragX is the total drag since the start, and deltaX is the part added since the
				// previous event.
				float dragX = pointer_x - dragStartX;
				float dragY = pointer_y - dragStartY;
				float deltaX = dragX - accumX;
				float deltaY = dragY - accumY;
				accumX = dragX; accumY = dragY;
				if(target == viewport)
					expandDirty();
				int moveX = (int)dragX, moveY = (int)dragY;
				// The grabbed anchor decides whether the drag moves the origin, changes the size, or both
				int offsetX = 0, offsetY = 0, sizeX = 0, sizeY = 0;
				// Anchors 1 to 8: 1 is the high-y edge, 2 the high-x/high-y corner, 3 the high-x
				// edge, 4 the high-x/low-y corner, 5 the low-y edge, 6 the low-x/low-y corner, 7
				// the low-x edge, 8 the low-x/high-y corner. Low-side anchors move the origin and
				// shrink the size by the same amount, so the opposite edge stays put.
				switch(anchorMode)
				{
					case 1:
						sizeY = moveY;
						break;
					case 2:
						sizeX = moveX;
						sizeY = moveY;
						break;
					case 3:
						sizeX = moveX;
						break;
					case 4:
						offsetY = moveY;
						sizeX = moveX;
						sizeY = -moveY;
						break;
					case 5:
						offsetY = moveY;
						sizeY = -moveY;
						break;
					case 6:
						offsetX = moveX;
						offsetY = moveY;
						sizeX = -moveX;
						sizeY = -moveY;
						break;
					case 7:
						offsetX = moveX;
						sizeX = -moveX;
						break;
					case 8:
						offsetX = moveX;
						sizeX = -moveX;
						sizeY = moveY;
						break;
					default:
						throw new RuntimeException("Don't know how to handle this anchor value");
				}
				orthoTarget.setOffset(initialLeft + offsetX, initialTop + offsetY);
				// Once the origin follows the pointer, the pointer's local position stops
				// changing, so the start is pulled back by each step to keep dragX equal to the
				// total motion. E.g. with start 10 and local 15, dragX is 5; after the window
				// moves, local stays 15 while start drops to 5, so dragX becomes 10.
				if(offsetX != 0)
					dragStartX -= deltaX;
				if(offsetY != 0)
					dragStartY -= deltaY;
				// The new size is the start size plus the drag, clamped to the minimum; the offset
				// is not clamped.
				resizeClamped(baseWidth + sizeX, baseHeight + sizeY);
			}
			else if(isMoving)
			{
				if(needsMoveInit)
				{
					OrthoProjection orthoTarget = (OrthoProjection)target;
					initialLeft = orthoTarget.viewportX;
					initialTop = orthoTarget.viewportY;
					dragStartX = pointer_x;
					dragStartY = pointer_y;
					accumX = accumY = 0;
					needsMoveInit = false;
				}
				// The window follows the pointer, so local position minus start is just this
				// event's step, and summing the steps gives the total. E.g. start 10, local 15,
				// then 13: accum goes 5, then 8.
				accumX += pointer_x - dragStartX;
				accumY += pointer_y - dragStartY;
				if(target == viewport)
					expandDirty();
				((OrthoProjection)target).setOffset(initialLeft + (int)accumX, initialTop + (int)accumY);
				if(target == viewport)
					expandDirty();
			}
		}
		else if(target instanceof PerspectiveProjection)
		{
			PerspectiveProjection perspective = (PerspectiveProjection)target;
			if(isResizing)
			{
				if(needsResizeInit)
				{
					float startX = dragStartX = pointer_x;
					this.startX = startX;
					float startY = dragStartY = pointer_y;
					this.startY = startY;
					baseWidth = viewport.currentWidth;
					baseHeight = viewport.currentHeight;
					contentScaleX = contentScaleY = 1;
					needsResizeInit = false;
					flipX = flipY = 0;
					signX = signY = 0;
					// Sets the sign per axis from the anchor map used in the ortho branch.
					switch(anchorMode)
					{
						case 8:
							signX = -1;
							signY = +1;
							flipY = 1;
							break;
						case 1:
							signY = +1;
							break;
						case 7:
							signX = -1;
							flipY = 1;
							break;
						case 3:
							signX = +1;
							break;
						case 5:
							signY = -1;
							flipX = 1;
							break;
						case 2:
							signX = +1;
							signY = +1;
							break;
						case 4:
							signX = +1;
							signY = -1;
							flipX = 1;
							break;
						case 6:
							signX = -1;
							signY = -1;
							flipY = 1;
							flipX = 1;
							break;
						default:
							throw new RuntimeException("Don't know how to handle this anchor value");
					}
					// The fixed edge starts at minus sign times half the base size from the
					// centre; e.g. signX +1 and width 400 put it at -200.
					float offX = baseWidth * 0.5f, offY = baseHeight * 0.5f;
					anchorOffsetX = -(signX * offX); anchorOffsetY = -(signY * offY);
				}
				float diffX = pointer_x - dragStartX;
				float diffY = pointer_y - dragStartY;
				if(target == viewport)
					expandDirty();
				// A zero sign leaves that axis unchanged.
				int sizeX = (int)(signX * diffX), sizeY = (int)(signY * diffY);
				resizeClamped(baseWidth + sizeX, baseHeight + sizeY);
				int resized_x = viewport.currentWidth;
				int resized_y = viewport.currentHeight;
				float offX = resized_x * 0.5f, offY = resized_y * 0.5f;
				// Keeps the fixed edge at the same direction by projecting where it sat at the
				// previous size and where it sits now, in the new viewport's coordinates, and
				// turning the target by the angular difference. E.g. signX +1, width 400 to 500: x
				// = 250 - 200 = 50 versus 0.
				tmpPoint.setXY(anchorOffsetX + offX, anchorOffsetY + offY);
				perspective.project(tmpPoint, startVec);
				float startYaw = startVec.getYaw(), startPitch = startVec.getPitch();
				float endX = -(signX * offX), endY = -(signY * offY);
				tmpPoint.setXY(offX + endX, offY + endY);
				perspective.project(tmpPoint, startVec);
				float endYaw = startVec.getYaw(), endPitch = startVec.getPitch();
				perspective.setTarget(perspective.targetYaw + (startYaw - endYaw), perspective.targetPitch + (startPitch - endPitch));
				// The next step measures from the fixed edge at the size just applied.
				anchorOffsetX = endX; anchorOffsetY = endY;
				// For low-side anchors the start is re-based from the original press plus the size
				// applied, because growing from that side shifts where the pointer lands in window
				// coordinates.
				if(flipY != 0)
					dragStartX = startX + sizeX;
				if(flipX != 0)
					dragStartY = startY + sizeY;
			}
			else if(isMoving)
			{
				if(needsMoveInit)
				{
					// Local point grabbed at the press; it stays constant while the window turns
					// under it.
					startPoint.setXY(pointer_x, pointer_y);
					needsMoveInit = false;
				}
				// The grabbed point and the current pointer are projected to angles, and the
				// target is turned by their difference, which brings the grabbed point back under
				// the pointer.
				perspective.project(startPoint, startVec);
				tmpPoint.setXY(pointer_x, pointer_y);
				float startYaw = startVec.getYaw(), startPitch = startVec.getPitch();
				perspective.project(tmpPoint, tmpVec);
				float newYaw = perspective.targetYaw + (tmpVec.getYaw() - startYaw);
				float newPitch = perspective.targetPitch + (tmpVec.getPitch() - startPitch);
				perspective.setTarget(newYaw, newPitch);
			}
		}
		else
			throw new RuntimeException("Don't know how to handle this type of transformation");
	}

	/**
	 * Example: base 800 and render 400 give contentScale 2; with the viewport at 1000 the new
	 * scale is 2 * 1000 / 800 = 2.5, which equals 1000 / 400.
	 */
	public void onResizeFinished(int render_width, int render_height, OrthoProjection ortho)
	{
		contentScaleX = (float)baseWidth / render_width;
		contentScaleY = (float)baseHeight / render_height;
		float newScaleX = contentScaleX * ortho.currentWidth / baseWidth;
		float newScaleY = contentScaleY * ortho.currentHeight / baseHeight;
		applyScale(newScaleX, newScaleY);
	}

	public final void applyScale(float newScaleX, float newScaleY)
	{
		scaleX = newScaleX; scaleY = newScaleY;
		float scaleX = getScaledX();
		float scaleY = getScaledY();
		int width = viewport.currentWidth;
		int height = viewport.currentHeight;
		int marginX = theme.paddingRight(scaleX);
		int marginTop = theme.paddingTop(scaleX);
		int marginBottom = theme.paddingLeft(scaleY);
		int insetY = theme.insetForSize(scaleY, borderInset);
		// Layout gets the scaled theme margins, and the border layout gets the full size plus the
		// size left after the margins; e.g. width 800 with margins 10 and 12 gives 778.
		resizeCallback.layoutContent(this, marginTop, marginBottom);
		resizeCallback.layoutBorders(this, width, height, width - (marginX + marginTop), height - (insetY + marginBottom));
	}

	/**
	 * Each method throws a NullPointerException unless it is overridden, so callers pass a
	 * subclass that overrides every method that will be called.
	 */
	public static class ResizeCallback
	{
		public void layoutContent(ResizableWindow resizableWindow, int posX, int posY)
		{
			throw null;
		}
		
		public void layoutBorders(ResizableWindow resizableWindow, int width, int height, int resizeWidth, int resizeHeight)
		{
			throw null;
		}

		public void close()
		{
			throw null;
		}
	}
	
	@Override
	public void onInit()
	{
		super.onInit();
		// Clears the shader's linked flag, so the base shader class treats it as not yet linked.
		borderShader.linked = false;
	}
	
	@Override
	public boolean hitTest(RectTracker hittable)
	{
		// When display density times view scale changes, the window is resized by the ratio; e.g.
		// 2.0 to 3.0 turns 400x300 into 600x450. The first call uses a factor of 1.
		float scale = geckoView.getScale();
		float density = MyGeckoView.getGlobalDisplayDensity() * scale;
		if(density != lastDensity)
		{
			float factor;
			if(lastDensity > 0)
				factor = density / lastDensity;
			else
				factor = 1;
			resize((int)(viewport.currentWidth * factor), (int)(viewport.currentHeight * factor));
			lastDensity = density;
		}
		previousDirty.set(dirtyRect);
		// Outside of NOT_INVALIDATING the whole window stays dirty
		boolean collide = true;
		// Here only a hit on a border strip dirties the window, and the strips are tried in turn
		// until one hits.
		if(invalidateState == InvalidateState.NOT_INVALIDATING)
		{
			collide = false;
			int left = viewport.viewportX;
			int bottom = viewport.viewportY;
			int width = viewport.currentWidth;
			int height = viewport.currentHeight;
			float scaleX = getScaledX();
			float scaleY = getScaledY();
			int right = theme.paddingRight(scaleX);
			int top = theme.paddingTop(scaleX);
			int lower = theme.paddingLeft(scaleY);
			int upper = theme.insetForSize(scaleY, borderInset);
			rightStrip.set(left + width - right, bottom, left + width - right + right, bottom + height);
			if(hittable.intersects(rightStrip)) collide = true;
			if(!collide)
			{
				bottomStrip.set(left, bottom + height - upper, left + width, bottom + height - upper + upper);
				if(hittable.intersects(bottomStrip)) collide = true;
				if(!collide)
				{
					topStrip.set(left, bottom, left + width, bottom + lower);
					if(hittable.intersects(topStrip)) collide = true;
					if(!collide)
					{
						leftStrip.set(left, bottom, left + top, bottom + height);
						if(hittable.intersects(leftStrip)) collide = true;
					}
				}
			}
		}
		// The dirty area is the whole window plus any extra area, or empty when neither applies.
		if(collide || !extraDirty.isEmpty())
		{
			dirtyRect.set(0, 0, viewport.currentWidth, viewport.currentHeight);
			if(viewport != null) dirtyRect.offset(viewport.viewportX, viewport.viewportY);
			dirtyRect.union(extraDirty);
		}
		else
			dirtyRect.setEmpty();
		if(invalidateState == InvalidateState.BEFORE_RECTS_SET)
			invalidateState = InvalidateState.AFTER_RECTS_SET;
		boolean changed = !previousDirty.equals(dirtyRect);
		// On a change, the strips and the extra area are registered and true is returned; with no
		// change and no extra area they are removed instead.
		if(changed)
		{
			hittable.setRect(rightStrip);
			hittable.setRect(bottomStrip);
			hittable.setRect(leftStrip);
			hittable.setRect(topStrip);
			hittable.setRect(extraDirty);
			return true;
		}
		else if(extraDirty.isEmpty())
		{
			hittable.remove(rightStrip);
			hittable.remove(bottomStrip);
			hittable.remove(leftStrip);
			hittable.remove(topStrip);
			hittable.remove(extraDirty);
		}
		return false;
	}
	
	@Override
	public boolean drawOverlay(ShaderProgram program)
	{
		// Both draw passes return false whether or not they draw.
		if(dirtyRect.isEmpty())
			return false;
		if(shouldClearBorders())
			clearBorders();
		drawFrame(program);
		return false;
	}

	public final boolean shouldClearBorders()
	{
		return isShown() && theme.isDark();
	}
	
	@Override
	public boolean drawUnderlay(ShaderProgram program)
	{
		if(dirtyRect.isEmpty())
			return false;
		if(shouldClearBorders())
			clearBorders();
		// The extra area is used up here, so the window stays dirty only if a later move or resize
		// adds to it again.
		extraDirty.setEmpty();
		drawFrame(program);
		return false;
	}
	
	public final void beginMove()
	{
		isResizing = false;
		needsMoveInit = true;
		isMoving = true;
	}
	
	public final void beginResize(int anchor)
	{
		// Does nothing while anchors are disabled, leaving the drag flags as they were.
		if(anchorsEnabled)
		{
			anchorMode = anchor;
			needsResizeInit = true;
			isResizing = true;
		}
	}
	
	public final void endMove()
	{
		isMoving = false;
		isResizing = false;
	}
	
	@Override
	public boolean onTouchEvent(PendingTouchEvent event)
	{
		if(interactive)
		{
			boolean move_resize = false;
			if(event.event.getAction() == MotionEvent.ACTION_UP)
			{
				isMoving = false;
				isResizing = false;
			}
			if(event.event.getAction() == MotionEvent.ACTION_DOWN)
			{
				float xf, yf;
				viewport.project(event.state, pointerPoint);
				xf = pointerPoint.getX();
				yf = pointerPoint.getY();
				int wInt = viewport.currentWidth;
				float w = wInt;
				int hInt = viewport.currentHeight;
				float h = hInt;
				float scaledX = getScaledX(), scaledY = getScaledY();
				if(!(xf < 0 || xf >= w ||
				     yf < 0 || yf >= h))
				{
					int anchor;
					// f is a tolerance of 3 units times display density. Zones are tested in
					// order, so the high-y band and its corners win over the sides, and the title
					// bar is checked last.
					float f = 3 * MyGeckoView.getGlobalDisplayDensity();
					if(yf > h - (theme.buttonSize() + f) * scaledY)
					{
						if(xf > w - (theme.largeIconSize() + f) * scaledX)
							anchor = 2;
						else if(xf < (f + theme.iconMargin()) * scaledX)
							anchor = 8;
						else
							anchor = 1;
						beginResize(anchor);
						// With anchors disabled no drag starts, and the event falls through to the
						// base class.
						move_resize = anchorsEnabled;
					}
					else if(xf > w - (theme.largeIconSize() + f) * scaledX)
					{
						// On the right side, anchor 3 is above the low-y band and anchor 4 is
						// inside it.
						anchor = yf > (f + theme.buttonInset()) * scaledY ? 3 : 4;
						beginResize(anchor);
						move_resize = anchorsEnabled;
					}
					else if(xf < (theme.iconMargin() + f) * scaledX)
					{
						anchor = yf > (f + theme.buttonInset()) * scaledY ? 7 : 6;
						beginResize(anchor);
						move_resize = anchorsEnabled;
					}
					else if(yf < (f + theme.buttonInset()) * scaledY)
					{
						anchor = 5;
						beginResize(anchor);
						move_resize = anchorsEnabled;
					}
					else if(yf > h - scaledY * theme.titleBarHeight(0))
					{
						isResizing = false;
						needsMoveInit = true;
						isMoving = true;
						move_resize = true;
					}
				}
			}
			if(move_resize)
			{
				// Running the first step now records the start positions at the press; the base
				// class still sees the press.
				handleTouchMove(event);
				return super.onTouchEvent(event);
			}
		}
		// While a drag is underway, move events are used here and not passed on.
		if((isResizing || isMoving && target != null) && event.event.getAction() == MotionEvent.ACTION_MOVE)
		{
			handleTouchMove(event);
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void drawTexture(ShaderProgram program, int texture)
	{
		int width = viewport.currentWidth;
		int height = viewport.currentHeight;
		float scaleX = getScaledX();
		float scaleY = getScaledY();
		int left = (int)(theme.textSize() * scaleX);
		int right = (int)(theme.smallIconSize() * scaleX);
		int bottom = (int)(theme.paddingBottom() * scaleY);
		int insetY = (int)(theme.titleBarHeight(borderInset) * scaleY);
		// The shader gets the hit-zone sizes as its borders, while the strip quads below use the
		// theme's text, icon and padding sizes.
		borderShader.setBorders(width, height, (int)(theme.largeIconSize() * scaleX), (int)(theme.buttonSize() * scaleY), (int)(scaleX * theme.iconMargin()), (int)(scaleY * theme.buttonInset()));
		// The external texture is bound to unit 1, and the sampler is pointed at unit 1 to match.
		glUniform1i(borderShader.textureLoc, 1);
		glActiveTexture(GL_TEXTURE0 + 1);
		glBindTexture(GL_TEXTURE_EXTERNAL_OES, texture);
		// One quad per border strip, positions and texture coordinates as fractions of the viewport
		float heightF = height;
		// E.g. height 600 and insetY 30 give 0.05.
		float insetFraction = insetY / heightF;
		quad.setRect(1, insetFraction, 1, 0, 1 - insetFraction, 1, 1, insetFraction, 0, 0);
		drawQuad(borderShader);
		float widthF = width;
		float rightFraction = right / widthF;
		float rightStart = 1 - rightFraction;
		// The side strips span the height left after the inset and bottom bands; e.g. insetY 30
		// and bottom 60 on 600 leave 0.85.
		float verticalFraction = (insetY + bottom) / heightF;
		float sideHeight = 1 - verticalFraction;
		float sideOffset = verticalFraction - 2 * insetFraction;
		quad.setRect(rightFraction, sideHeight, 1, rightStart, sideOffset, 1, rightFraction, sideHeight, rightStart, insetFraction);
		drawQuad(borderShader);
		float leftFraction = left / widthF;
		quad.setRect(leftFraction, sideHeight, 1, -(1 - leftFraction), sideOffset, 1, leftFraction, sideHeight, 0, insetFraction);
		drawQuad(borderShader);
		float bottomFraction = bottom / heightF;
		float bottomOffset = 1 - bottomFraction;
		quad.setRect(1, bottomFraction, 1, 0, -bottomOffset, 1, 1, bottomFraction, 0, bottomOffset);
		drawQuad(borderShader);
		// Attributes are disabled once, after all four strips are drawn.
		borderShader.disableAttributes();
	}
	
	@Override
	public boolean isOpaque()
	{
		return false;
	}
	
	public void resize(int width, int height)
	{
		viewport.setViewport(width, height);
		// E.g. contentScale 1, base 800 and width 1200 give scaleX 1.5.
		scaleX = contentScaleX * width / baseWidth;
		scaleY = contentScaleY * height / baseHeight;
		// If the target is the viewport itself, the resized area is marked dirty; otherwise the
		// target projection is given the same size.
		if(target == viewport)
			expandDirty();
		else
			target.setViewport(width, height);
		applyScale(scaleX, scaleY);
	}
	
	public void resizeClamped(int desiredWidth, int desiredHeight)
	{
		float density = MyGeckoView.getGlobalDisplayDensity() * 1;
		// E.g. density 2 makes the minimum 400 pixels, so a request of 300 becomes 400.
		if(desiredWidth < minWidth * density)
			desiredWidth = (int)(minWidth * density);
		if(desiredHeight < minHeight * density)
			desiredHeight = (int)(minHeight * density);
		resize(desiredWidth, desiredHeight);
	}
}
