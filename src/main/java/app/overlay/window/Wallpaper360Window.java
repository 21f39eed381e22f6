/*
 * Renders a panoramic texture into an offscreen buffer and shows that buffer as the background for
 * both eyes. drawToBuffer re-renders only when needsRedraw is set or the shared base yaw or pitch
 * has changed. In stereo it puts the left-eye image in the top half and the right-eye image in the
 * bottom half. drawEye then draws the cached buffer with the eye's material, and the shader's
 * uniforms choose the view angle and which half of the texture is sampled.
 */
package app.overlay.window;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;

import app.cursor.Matrix4;
import app.cursor.Quad;
import app.cursor.ShaderProgram;
import app.cursor.VirtualCursor;
import app.vr.RectTracker;
import app.vr.VrOverlay;
import app.render.projection.PerspectiveProjection;
import app.render.texture.AssetTexture;
import app.render.texture.FrameBuffer;
import app.render.texture.RenderTarget;
import app.gecko.helpers.GlDrawHelper;

public class Wallpaper360Window extends GestureWindow implements BufferableWindow {
	public Context context;
	public RenderTarget texture;
	public Wallpaper360Window.Wallpaper360Shader shader;
	public FrameBuffer frameBuffer;
	public Matrix4 quadMesh = new Matrix4(true);
	public boolean stereo;
	public Quad leftEyeMaterial;
	public Quad rightEyeMaterial;
	public float viewAngleX;
	public float viewAngleY;
	/**
	 * Multiplier from the region height to the buffer height, set to 2 so both eyes fit; it also
	 * scales the aspect ratio sent to the shader.
	 */
	public int scaleFactor;
	public boolean needsRedraw = true;


	public Wallpaper360Window(VrOverlay activity, OffsetLayer scene, GestureWindow.InputSource input) {
		super(activity, scene, input);
		this.context = activity.activity;
		this.shader = new Wallpaper360Window.Wallpaper360Shader(this.context);
		this.texture = new AssetTexture(this.context, "wallpaper360Stereo.pkm", false);
		this.stereo = true;
		this.leftEyeMaterial = new Quad(1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.5F, 0.0F, 0.0F);
		this.rightEyeMaterial = new Quad(1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.5F, 0.0F, 0.5F);

		this.scaleFactor = 2;
		// The buffer is twice the region height so both eyes fit stacked; drawToBuffer resizes it with
		// scaleFactor if the region changes.
		this.frameBuffer = new FrameBuffer(this.region.currentWidth, this.region.currentHeight * 2);
	}

	@Override
	public void onInit() {
		// Rebuilds the shader, texture and framebuffer, and forces the next drawToBuffer to
		// render.
		this.shader = new Wallpaper360Window.Wallpaper360Shader(this.context);
		this.texture.reload();
		this.frameBuffer.createFramebuffer(false);
        needsRedraw = true;
	}

	@Override
	public boolean drawToBuffer() {
		boolean updated;
		boolean shouldRedraw;
		synchronized(PerspectiveProjection.lock) {
			// The angles are compared under PerspectiveProjection.lock, the same lock under which
			// they are copied below.
			shouldRedraw = needsRedraw || viewAngleX != PerspectiveProjection.baseYaw || viewAngleY != PerspectiveProjection.basePitch;
		}
		if(shouldRedraw) {
			if(this.frameBuffer.width != this.region.currentWidth || this.frameBuffer.height != this.region.currentHeight * this.scaleFactor) {
				this.frameBuffer.setSize(this.region.currentWidth, this.region.currentHeight * this.scaleFactor);
			}

			if(this.frameBuffer.framebufferId == 0) {
				this.frameBuffer.createFramebuffer(false);
			}

			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffer.framebufferId);
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

			// Copying both angles in one locked block gives both eyes a yaw and pitch from the
			// same update; 0.017453292 is pi/180, so a yaw of 90 degrees is sent as about 1.571
			// radians.
			synchronized(PerspectiveProjection.lock) {
				viewAngleX = PerspectiveProjection.baseYaw;
				viewAngleY = PerspectiveProjection.basePitch;
			}

			this.texture.bind();
			if(!this.stereo) {
				GLES20.glViewport(0, 0, this.frameBuffer.width, this.frameBuffer.height);
				this.shader.applyUniforms(viewAngleX * 0.017453292F, viewAngleY * 0.017453292F, this.stereo, true);
				GlDrawHelper.drawQuad(this.region.scale, this.region.viewMatrix, this.region.getProjectionMatrix(), this.shader, true);
			} else {
				// Example: an 800x1200 buffer gives the left eye the viewport (0,600,800,600) and
				// the right eye (0,0,800,600).
				GLES20.glViewport(0, this.frameBuffer.height / 2, this.frameBuffer.width, this.frameBuffer.height / 2);
				// firstTime true shifts the texture lookup by 0.5 for the left eye, while the
				// right eye passes false for no shift; both sample half the texture height.
				this.shader.applyUniforms(viewAngleX * 0.017453292F, viewAngleY * 0.017453292F, this.stereo, true);
				GlDrawHelper.drawQuad(this.leftEyeMaterial, this.region.viewMatrix, this.region.getCanvasMatrix(), this.shader, true);
				GLES20.glViewport(0, 0, this.frameBuffer.width, this.frameBuffer.height / 2);
				this.shader.applyUniforms(viewAngleX * 0.017453292F, viewAngleY * 0.017453292F, this.stereo, false);
				GlDrawHelper.drawQuad(this.rightEyeMaterial, this.region.viewMatrix, this.region.getProjectionMatrix(), this.shader, true);
			}

			this.shader.disableAttributes();
			updated = true;
			// Clearing the flag makes later calls return false until the angles move or
			// needsRedraw is set again by onInit or setSize.
			needsRedraw = false;
		} else {
			updated = false;
		}

		return updated;
	}

	@Override
	public boolean drawOverlay(ShaderProgram shader) {
		return this.drawEye(shader, true);
	}

	@Override
	public boolean drawUnderlay(ShaderProgram shader) {
		return this.drawEye(shader, false);
	}

	/**
	 * Draws the cached framebuffer; leftEye picks the left-eye material in stereo. It always
	 * returns false, so the caller never needs to redraw an eye after it.
	 */
	public final boolean drawEye(ShaderProgram shader, boolean leftEye) {
		this.frameBuffer.bind();
		if(!this.stereo) {
			GlDrawHelper.drawQuad(this.region.scale, this.region.viewMatrix, this.quadMesh, shader, true);
		} else {
			GlDrawHelper.drawQuad(leftEye?this.leftEyeMaterial:this.rightEyeMaterial, this.region.viewMatrix, this.quadMesh, shader, true);
		}

		return false;
	}

	/**
	 * The wallpaper takes part in neither hit testing nor bounds: hitTest returns false and
	 * getBounds returns null.
	 */
	@Override
	public boolean hitTest(RectTracker tracker) {
		return false;
	}

	@Override
	public Rect getBounds() {
		return null;
	}

	@Override
	public VirtualCursor.PointerType getPointerType() {
		return VirtualCursor.PointerType.FINGER;
	}

	/**
	 * Shader that samples the panorama at a given view angle; its uniform locations are looked up
	 * after linking, because GL assigns them only to a linked program.
	 */
	public class Wallpaper360Shader extends ShaderProgram {
		public int aspectRatioLocation;
		public int viewAngleLocation;
		public int verticalShiftLocation;
		public int verticalScaleLocation;

		public Wallpaper360Shader(Context context) {
			super(GlDrawHelper.readAssetString(context, "wallpaper360VertexShader.txt"), GlDrawHelper.readAssetString(context, "wallpaper360FragmentShader.txt"), true, false, false);
		}

		@Override
		public void link() {
			super.link();
			this.viewAngleLocation = GLES20.glGetUniformLocation(this.programId, "uViewAngleRadian");
			this.verticalShiftLocation = GLES20.glGetUniformLocation(this.programId, "uTextureVerticalShift");
			this.verticalScaleLocation = GLES20.glGetUniformLocation(this.programId, "uTextureVerticalScale");
			this.aspectRatioLocation = GLES20.glGetUniformLocation(this.programId, "uAspectRatio");
		}

		public void applyUniforms(float viewAngleX, float viewAngleY, boolean dualEye, boolean firstTime) {
			// The program is made current first because glUniform calls write to the current
			// program.
			super.use();
			float textureVerticalShift;
			float textureVerticalScale;
			if(!dualEye) {
				textureVerticalScale = 1.0F;
				textureVerticalShift = 0.0F;
			} else {
				textureVerticalScale = 0.5F;
				textureVerticalShift = firstTime?0.5F:0.0F;
			}

			// Angles are wrapped with Java's remainder, which keeps the sign, so -7 radians
			// becomes about -0.717.
			GLES20.glUniform2f(this.viewAngleLocation, viewAngleX % 6.2831855F, viewAngleY % 6.2831855F);
			GLES20.glUniform1f(this.verticalShiftLocation, textureVerticalShift);
			GLES20.glUniform1f(this.verticalScaleLocation, textureVerticalScale);
			// Example: an 800x1200 buffer with scaleFactor 2 gives 1600/1200 = 1.333, the width
			// over one eye's 600-pixel height.
			GLES20.glUniform1f(this.aspectRatioLocation, (float)(Wallpaper360Window.this.scaleFactor * Wallpaper360Window.this.frameBuffer.width) / (float)Wallpaper360Window.this.frameBuffer.height);
		}
	}
}
