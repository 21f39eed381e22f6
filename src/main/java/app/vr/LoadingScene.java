/*
 * Shader program for the loading screen, built from the loadingShader.txt asset. link caches the
 * locations of the time and resolution uniforms, so link must run before useWithUniforms, which
 * binds the program and sets both uniforms.
 */
package app.vr;

import android.content.Context;
import android.opengl.GLES20;

import app.gecko.helpers.GlDrawHelper;
import app.cursor.ShaderProgram;

public class LoadingScene extends ShaderProgram {

    public int timeUniform;
    public int resolutionUniform;

    public LoadingScene(Context context) {
        super(null, GlDrawHelper.readAssetString(context, "loadingShader.txt"), false, false, false);
    }

    @Override
    public void link() {
        super.link();
        this.timeUniform = GLES20.glGetUniformLocation(this.programId, "time");
        this.resolutionUniform = GLES20.glGetUniformLocation(this.programId, "resolution");
    }

    public void useWithUniforms(float time, float rx, float ry) {
        super.use();
        GLES20.glUniform1f(this.timeUniform, time);
        GLES20.glUniform2f(this.resolutionUniform, rx, ry);
    }
}
