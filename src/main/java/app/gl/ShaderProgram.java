/*
 * Base for GLSL programs. A subclass supplies its source strings and replacement arrays in
 * defineSources and looks up locations in onProgramLinked. linkProgram applies the marker
 * replacements, compiles both stages, links, stores programId, makes it current and then calls
 * onProgramLinked. The no-argument constructor links at once; the int constructor leaves linking
 * for later. Every GL call here needs a current GL context on the calling thread.
 */
package app.gl;

import android.opengl.GLES20;
import android.util.Log;

import com.google.android.gms.internal.ads.SourceReplacement;

public abstract class ShaderProgram {
    public String vertexSource;
    public String fragmentSource;
    public int programId;
    /**
     * Either array may be null, which means no replacements for that stage.
     */
    public SourceReplacement[] vertexSourceReplacements;
    public SourceReplacement[] fragmentSourceReplacements;

    public abstract void defineSources();

    public abstract void onProgramLinked();

    /**
     * linkProgram runs inside the superclass constructor, so the subclass overrides run before the
     * subclass's field initializers and constructor body. Anything the subclass assigns after
     * super() is not yet set when defineSources runs.
     */
    public ShaderProgram() {
        linkProgram();
    }

    /**
     * programId stays 0 until linkProgram is called.
     */
    public ShaderProgram(int unused) {
    }

    public final void useProgram() {
        GLES20.glUseProgram(this.programId);
    }

    /**
     * Unlike the renderer's version, this logs every error flag, including
     * GL_INVALID_FRAMEBUFFER_OPERATION.
     */
    public static void checkGlError(String op) {
        while (true) {
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                Log.e("Base Shader", op + ": glError " + error);
            } else {
                return;
            }
        }
    }

    public final int getUniformLocation(String name) {
        int uniformLocation = GLES20.glGetUniformLocation(this.programId, name);
        checkGlError("glGetUniformLocation ".concat(name));
        // -1 means the name is not an active uniform in the linked program, for example one the
        // compiler removed because it is unused; that case throws instead of returning -1.
        if (uniformLocation == -1) {
            throw new RuntimeException("Could not get uniform location for ".concat(name));
        }
        return uniformLocation;
    }

    public final int getAttribLocation(String name) {
        int handle = GLES20.glGetAttribLocation(this.programId, name);
        checkGlError("glGetAttribLocation ".concat(name));
        if (handle == -1) {
            throw new RuntimeException("Could not get attribute location for ".concat(name));
        }
        return handle;
    }

    /**
     * Returns 0 if the shader object cannot be created or fails to compile. On a compile failure,
     * the info log and the full source are logged and the shader is deleted.
     */
    public static int compileShader(String shaderCode, int shaderType) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == GLES20.GL_FALSE) {
                Log.e("Base Shader", "Could not compile shader " + shaderType + ":");
                Log.e("Base Shader", GLES20.glGetShaderInfoLog(shader));
                Log.e("Base Shader", shaderCode);
                GLES20.glDeleteShader(shader);
                return 0;
            }
            return shader;
        }
        return shader;
    }

    public final void linkProgram() {
        defineSources();
        SourceReplacement[] vertexReplacements = this.vertexSourceReplacements;
        if (vertexReplacements != null) {
            // Each pair replaces every literal occurrence of marker with text (String.replace, not
            // a regex). Pairs apply in array order, so a later pair sees the output of earlier ones.
            for (SourceReplacement replacement : vertexReplacements) {
                this.vertexSource = this.vertexSource.replace(replacement.marker, replacement.text);
            }
        }
        SourceReplacement[] fragmentReplacements = this.fragmentSourceReplacements;
        if (fragmentReplacements != null) {
            for (SourceReplacement replacement : fragmentReplacements) {
                this.fragmentSource = this.fragmentSource.replace(replacement.marker, replacement.text);
            }
        }
        String vertexSource = this.vertexSource;
        String fragmentSource = this.fragmentSource;
        int program = 0;
        int hVertexShader = compileShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        int hPixelShader = 0;
        // The fragment stage is compiled only if the vertex stage succeeded; otherwise
        // hPixelShader stays 0.
        if (hVertexShader != 0 && (hPixelShader = compileShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER)) != 0) {
            program = GLES20.glCreateProgram();
            if (program != 0) {
                GLES20.glAttachShader(program, hVertexShader);
                checkGlError("glAttachShader");
                GLES20.glAttachShader(program, hPixelShader);
                checkGlError("glAttachShader");
                GLES20.glLinkProgram(program);
                checkGlError("glLinkProgram");
                int[] linkStatus = new int[1];
                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
                // A failed link deletes the program and sets program to 0, which sends control
                // into the cleanup below.
                if (linkStatus[0] != GLES20.GL_TRUE) {
                    Log.e("Base Shader", "Could not link program: ");
                    Log.e("Base Shader", GLES20.glGetProgramInfoLog(program));
                    GLES20.glDeleteProgram(program);
                    program = 0;
                }
            }
        }
        if (program == 0) {
            // A failed build deletes the shaders it compiled; glDeleteShader ignores 0.
            GLES20.glDeleteShader(hVertexShader);
            GLES20.glDeleteShader(hPixelShader);
        }
        // On success the shader objects stay attached to the program and are not deleted.
        this.programId = program;
        // On failure this binds program 0, and onProgramLinked still runs with programId 0, so its
        // location lookups throw.
        GLES20.glUseProgram(program);
        onProgramLinked();
    }
}
