/*
 * Holds GLSL source for a vertex and a fragment shader, generating a default for either one passed
 * as null, and compiles and links them on first use. The constructor only builds strings, so it
 * needs no GL context. link() and use() call GLES20 and need a current context on the calling
 * thread. After linking, attribute and uniform locations are cached in fields for the drawing
 * code. use() enables the vertex attribute arrays, and disableAttributes() turns them off.
 */
package app.cursor;

import android.opengl.GLES20;

public class ShaderProgram {
    public String fragmentSource;
    public int fragmentShaderId;
    public boolean linked;
    public int matrixLoc;
    public int positionLoc;
    public int programId;
    public int texCoordLoc;
    public boolean textured;
    public int textureLoc;
    public boolean useTexCoords;
    public int vertexShaderId;
    public String vertexSource;
    public int viewportLoc;

    /**
     * texCoords decides whether the default vertex shader declares and forwards aTexCoord.
     * textured decides whether the default fragment shader samples uTexture. external switches
     * that sampler to samplerExternalOES.
     */
    public ShaderProgram(String vSource, String fSource, boolean textured, boolean texCoords, boolean external) {
        if (vSource == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("attribute vec3 aPosition;");
            builder.append(texCoords ? "attribute vec2 aTexCoord;" : "");
            builder.append("uniform mat4 uTransformationMatrix;uniform mat4 uViewportMatrix;");
            builder.append(texCoords ? "varying vec2 vTexCoord;" : "");
            builder.append("void main() {");
            builder.append("  float w;");
            // Dividing by w, applying uViewportMatrix, then multiplying back by w means the
            // rasterizer's own divide by w yields the viewport matrix applied to the divided
            // position. Example: (2, 4, 0, 2) becomes (1, 2, 0, 1) before uViewportMatrix and is
            // scaled by 2 after.
            builder.append("  vec4 transformedPosition = uTransformationMatrix * vec4(aPosition, 1.0);");
            builder.append("  w = transformedPosition.w;");
            builder.append("  transformedPosition = transformedPosition / w;");
            builder.append("  transformedPosition = uViewportMatrix * transformedPosition;");
            builder.append("  gl_Position = transformedPosition * w;");
            builder.append(texCoords ? "  vTexCoord = aTexCoord;" : "");
            builder.append("}");
            vSource = builder.toString();
        }
        if (fSource == null) {
            StringBuilder builder = new StringBuilder();
            // A GLSL directive must sit on its own line ahead of other code, hence the newline and
            // its place first.
            builder.append((textured && external) ? "#extension GL_OES_EGL_image_external : require\n" : "");
            builder.append("precision mediump float;");
            builder.append(!textured ? "" : "varying vec2 vTexCoord;");
            builder.append((textured && external) ? "uniform samplerExternalOES uTexture;" : "");
            builder.append((textured && !external) ? "uniform sampler2D uTexture;" : "");
            builder.append("void main() {");
            builder.append(textured ? "  gl_FragColor = texture2D(uTexture, vTexCoord);" : "");
            // Untextured programs fill every fragment with opaque green.
            builder.append(!textured ? "  gl_FragColor = vec4(0.0, 0.5, 0.0, 1.0);" : "");
            builder.append("}");
            fSource = builder.toString();
        }
        this.vertexSource = vSource;
        this.fragmentSource = fSource;
        this.textured = textured;
        this.useTexCoords = texCoords;
    }

    /**
     * Compiles both shaders, links them, then looks up locations by name. texCoordLoc and
     * textureLoc are queried only when their flags are set, and otherwise keep their default 0.
     */
    public void link() {
        this.vertexShaderId = compileShader(GLES20.GL_VERTEX_SHADER, this.vertexSource);
        this.fragmentShaderId = compileShader(GLES20.GL_FRAGMENT_SHADER, this.fragmentSource);
        this.programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.programId, this.vertexShaderId);
        GLES20.glAttachShader(this.programId, this.fragmentShaderId);
        GLES20.glLinkProgram(this.programId);
        this.positionLoc = GLES20.glGetAttribLocation(this.programId, "aPosition");
        this.matrixLoc = GLES20.glGetUniformLocation(this.programId, "uTransformationMatrix");
        this.viewportLoc = GLES20.glGetUniformLocation(this.programId, "uViewportMatrix");
        if (this.useTexCoords) {
            this.texCoordLoc = GLES20.glGetAttribLocation(this.programId, "aTexCoord");
        }
        if (this.textured) {
            this.textureLoc = GLES20.glGetUniformLocation(this.programId, "uTexture");
        }
        // use() checks this flag, so linking happens at most once per instance.
        this.linked = true;
    }

    /**
     * Creates, sources and compiles one shader of the given type and returns its id. The compile
     * status is read through a one-element out array.
     */
    public final int compileShader(int type, String source) {
        int shaderId = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shaderId, source);
        GLES20.glCompileShader(shaderId);
        int[] success = new int[1];
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, success, 0);
        if (success[0] == 0) {
            GLES20.glGetShaderInfoLog(shaderId);
        }
        return shaderId;
    }

    /**
     * Links lazily on the first call, then binds the program and enables the attribute arrays that
     * draw calls read.
     */
    public void use() {
        if (!linked) {
            link();
        }
        GLES20.glUseProgram(this.programId);
        GLES20.glEnableVertexAttribArray(this.positionLoc);
        if (this.useTexCoords) {
            GLES20.glEnableVertexAttribArray(this.texCoordLoc);
        }
        if (this.textured) {
            // Placed after glUseProgram because glUniform sets values on the program currently in
            // use. Activating unit 0 makes a following glBindTexture target the unit the sampler
            // reads.
            GLES20.glUniform1i(this.textureLoc, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    /**
     * The counterpart of use(), to be called after drawing so this program's enabled arrays stay
     * off for other programs.
     */
    public void disableAttributes() {
        GLES20.glDisableVertexAttribArray(this.positionLoc);
        if (this.useTexCoords) {
            GLES20.glDisableVertexAttribArray(this.texCoordLoc);
        }
    }
}
