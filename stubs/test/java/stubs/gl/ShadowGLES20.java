// Stand-in for the GPU (the OpenGL ES 2.0 entry points the app calls): Robolectric runs no GL, so this
// shadow keeps GL's objects in GlState, compiles shaders with glslangValidator and records uniforms,
// textures and draws for tests. It raises the GL errors of state misuse (no, unknown or unlinked
// program, a uniform setter of another type, an incomplete framebuffer, no buffer or framebuffer
// bound) and GL_INVALID_ENUM for a query it cannot answer. It draws no pixels.
package stubs.gl;

import static stubs.gl.GlState.*;

import android.opengl.GLES20;
import java.nio.Buffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 {
    private static final int MAX_TEXTURE_SIZE = 4096;

    // ---- Queries ----

    @Implementation
    protected static String glGetString(int name) {
        synchronized (GlState.class) {
            switch (name) {
                case GLES20.GL_VERSION: return version;
                // The renderer name is a fixed string in this stub, where GL returns the driver's
                // own name.
                case GLES20.GL_RENDERER: return "Stand-in GPU";
                case GLES20.GL_EXTENSIONS: return String.join(" ", extensions);
                default:
                    raise(GLES20.GL_INVALID_ENUM);
                    return null;
            }
        }
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        synchronized (GlState.class) {
            // Only GL_MAX_TEXTURE_SIZE is answered, with a fixed 4096 rather than the device's
            // limit; GL also answers many other pnames that raise GL_INVALID_ENUM here.
            if (pname == GLES20.GL_MAX_TEXTURE_SIZE) {
                params[offset] = MAX_TEXTURE_SIZE;
            } else {
                raise(GLES20.GL_INVALID_ENUM);
            }
        }
    }

    @Implementation
    protected static int glGetError() {
        synchronized (GlState.class) {
            int e = error;
            error = 0;
            return e;
        }
    }

    // ---- Fixed-function state: there are no pixels, and nothing reads it back ----

    @Implementation
    protected static void glEnable(int cap) {
    }

    @Implementation
    protected static void glDisable(int cap) {
    }

    @Implementation
    protected static void glBlendFunc(int sfactor, int dfactor) {
    }

    @Implementation
    protected static void glDepthFunc(int func) {
    }

    @Implementation
    protected static void glDepthMask(boolean flag) {
    }

    @Implementation
    protected static void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    @Implementation
    protected static void glCullFace(int mode) {
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
    }

    @Implementation
    protected static void glClearDepthf(float depth) {
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
    }

    @Implementation
    protected static void glPixelStorei(int pname, int param) {
    }

    @Implementation
    protected static void glEnableVertexAttribArray(int index) {
    }

    @Implementation
    protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride,
                                                int offset) {
    }

    @Implementation
    protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride,
                                                Buffer ptr) {
    }

    @Implementation
    protected static void glClear(int mask) {
        synchronized (GlState.class) {
            if (!framebufferComplete()) {
                raise(GLES20.GL_INVALID_FRAMEBUFFER_OPERATION);
            }
        }
    }

    // ---- Shaders and programs ----

    @Implementation
    protected static int glCreateShader(int type) {
        synchronized (GlState.class) {
            Shader s = new Shader();
            s.type = type;
            shaders.put(nextShaderOrProgram, s);
            return nextShaderOrProgram++;
        }
    }

    @Implementation
    protected static void glShaderSource(int shader, String string) {
        synchronized (GlState.class) {
            // An unknown shader name throws NullPointerException here, as in the other shader and
            // program calls that look the name up directly; GL raises GL_INVALID_VALUE instead.
            shaders.get(shader).source = string;
        }
    }

    @Implementation
    protected static void glCompileShader(int shader) {
        synchronized (GlState.class) {
            Shader s = shaders.get(shader);
            Compiled result = compile(s.type, s.source);
            s.compiled = result.ok();
            s.infoLog = result.log();
        }
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        synchronized (GlState.class) {
            if (pname == GLES20.GL_COMPILE_STATUS) {
                params[offset] = shaders.get(shader).compiled ? 1 : 0;
            } else {
                raise(GLES20.GL_INVALID_ENUM);
            }
        }
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        synchronized (GlState.class) {
            return shaders.get(shader).infoLog;
        }
    }

    /** The shader stays in GlState.shaders: tests count failed shaders after the app has deleted them. */
    @Implementation
    protected static void glDeleteShader(int shader) {
    }

    @Implementation
    protected static int glCreateProgram() {
        synchronized (GlState.class) {
            Program p = new Program();
            p.id = nextShaderOrProgram++;
            programs.put(p.id, p);
            return p.id;
        }
    }

    /** The program of that name; if there is none, raises the error GL raises and returns null. */
    private static Program program(int id) {
        Program p = programs.get(id);
        if (p == null) {
            raise(shaders.containsKey(id) ? GLES20.GL_INVALID_OPERATION : GLES20.GL_INVALID_VALUE);
        }
        return p;
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        synchronized (GlState.class) {
            Program p = programs.get(program);
            Shader s = shaders.get(shader);
            // A second shader of the same type replaces the first here without error; ES 2.0
            // raises GL_INVALID_OPERATION. Any type other than vertex is taken as fragment.
            if (s.type == GLES20.GL_VERTEX_SHADER) {
                p.vertex = s;
            } else {
                p.fragment = s;
            }
        }
    }

    /** Locations: uniforms and attributes numbered from 0 in the order glslang reflects them. */
    @Implementation
    protected static void glLinkProgram(int program) {
        synchronized (GlState.class) {
            Program p = programs.get(program);
            // A program missing a vertex or fragment shader throws here, where GL would only leave
            // the link status false.
            Linked result = link(p.vertex.source, p.fragment.source);
            p.linked = result.ok();
            p.infoLog = result.log();
            if (!p.linked) {
                return;
            }
            p.fragmentSource = p.fragment.source;
            int location = 0;
            for (Map.Entry<String, Integer> u : result.uniformTypes().entrySet()) {
                p.uniforms.put(u.getKey(), location);
                p.uniformTypes.put(location++, u.getValue());
            }
            for (String name : result.attributes()) {
                p.attributes.put(name, p.attributes.size());
            }
        }
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        synchronized (GlState.class) {
            if (pname == GLES20.GL_LINK_STATUS) {
                params[offset] = programs.get(program).linked ? 1 : 0;
            } else {
                raise(GLES20.GL_INVALID_ENUM);
            }
        }
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        synchronized (GlState.class) {
            return programs.get(program).infoLog;
        }
    }

    @Implementation
    protected static void glUseProgram(int program) {
        synchronized (GlState.class) {
            if (program != 0 && !programs.get(program).linked) {
                raise(GLES20.GL_INVALID_OPERATION);
                return;
            }
            currentProgram = program;
        }
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        synchronized (GlState.class) {
            // A deleted program stays in programs and stays usable, and glDeleteProgram(0) throws
            // here; GL frees the name once the program is no longer current and silently ignores
            // 0.
            programs.get(program).deleted = true;
        }
    }

    /** -1 for a name the linked program has no active uniform or attribute of. */
    private static int location(int program, String name, boolean uniform) {
        Program p = program(program);
        if (p == null) {
            return -1;
        }
        if (!p.linked) {
            raise(GLES20.GL_INVALID_OPERATION);
            return -1;
        }
        return (uniform ? p.uniforms : p.attributes).getOrDefault(name, -1);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        synchronized (GlState.class) {
            return location(program, name, true);
        }
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        synchronized (GlState.class) {
            return location(program, name, false);
        }
    }

    // ---- Uniforms: values kept per (program, location); a setter must fit the uniform's type ----

    /**
     * Whether a setter fits a uniform of this GL type. kind: 'f' glUniform*f, 'i' glUniform1i,
     * 'm' glUniformMatrix*fv; n: components, or the matrix order.
     */
    private static boolean fits(int type, char kind, int n) {
        switch (type) {
            case GLES20.GL_FLOAT: return kind == 'f' && n == 1;
            case GLES20.GL_FLOAT_VEC2: case GLES20.GL_FLOAT_VEC3: case GLES20.GL_FLOAT_VEC4:
                return kind == 'f' && n == type - GLES20.GL_FLOAT_VEC2 + 2;
            case GLES20.GL_FLOAT_MAT2: case GLES20.GL_FLOAT_MAT3: case GLES20.GL_FLOAT_MAT4:
                return kind == 'm' && n == type - GLES20.GL_FLOAT_MAT2 + 2;
            default: return kind == 'i' && n == 1; // int and the samplers, the other types the app declares
        }
    }

    /** location -1 is ignored, as in GL. */
    private static void setUniform(int location, char kind, int n, float... values) {
        synchronized (GlState.class) {
            if (location == -1) {
                return;
            }
            Program p = programs.get(currentProgram);
            Integer type = p == null ? null : p.uniformTypes.get(location);
            if (type == null || !fits(type, kind, n)) {
                raise(GLES20.GL_INVALID_OPERATION);
                return;
            }
            p.uniformValues.put(location, values);
        }
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        setUniform(location, 'f', 1, x);
    }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) {
        setUniform(location, 'f', 2, x, y);
    }

    @Implementation
    protected static void glUniform3f(int location, float x, float y, float z) {
        setUniform(location, 'f', 3, x, y, z);
    }

    @Implementation
    protected static void glUniform4f(int location, float x, float y, float z, float w) {
        setUniform(location, 'f', 4, x, y, z, w);
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        setUniform(location, 'i', 1, x);
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        // The transpose flag is ignored here, while ES 2.0 raises GL_INVALID_VALUE when it is
        // true.
        setUniform(location, 'm', 4, Arrays.copyOfRange(value, offset, offset + count * 16));
    }

    // ---- Textures ----

    @Implementation
    protected static void glGenTextures(int n, int[] ids, int offset) {
        synchronized (GlState.class) {
            for (int i = 0; i < n; i++) {
                Texture t = new Texture();
                t.id = nextTexture++;
                textures.put(t.id, t);
                ids[offset + i] = t.id;
            }
        }
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] ids, int offset) {
        synchronized (GlState.class) {
            for (int i = 0; i < n; i++) {
                int id = ids[offset + i];
                textures.remove(id);
                boundTextures.values().removeIf(bound -> bound == id);
            }
        }
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        synchronized (GlState.class) {
            // An out-of-range unit is stored unchecked here; GL raises GL_INVALID_ENUM.
            activeTexture = texture - GLES20.GL_TEXTURE0;
        }
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        // The target is ignored, so 2D and cube-map bindings share one slot per unit, unlike GL.
        // Binding a name that glGenTextures never made creates no Texture, so later uploads and
        // parameters are not kept for it.
        synchronized (GlState.class) {
            if (texture == 0) {
                boundTextures.remove(activeTexture);
            } else {
                boundTextures.put(activeTexture, texture);
            }
        }
    }

    /** Records an upload into the texture bound on the active unit. */
    static void upload(int level, int internalFormat, int width, int type, boolean compressed, boolean hasData) {
        synchronized (GlState.class) {
            TexImage image = new TexImage();
            image.level = level;
            image.internalFormat = internalFormat;
            image.width = width;
            image.type = type;
            image.compressed = compressed;
            image.hasData = hasData;
            uploads.add(image);
            Texture t = textures.get(boundTextures.getOrDefault(activeTexture, 0));
            if (t != null) {
                t.levels.put(level, image);
            }
        }
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                       int format, int type, Buffer pixels) {
        // Height, border, format and target are dropped here; GL raises GL_INVALID_VALUE for a
        // nonzero border.
        upload(level, internalformat, width, type, false, pixels != null);
    }

    @Implementation
    protected static void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height,
                                                 int border, int imageSize, Buffer data) {
        upload(level, internalformat, width, 0, true, data != null);
    }

    @Implementation
    protected static void glTexParameteri(int target, int pname, int param) {
        glTexParameterf(target, pname, param);
    }

    @Implementation
    protected static void glTexParameterf(int target, int pname, float param) {
        synchronized (GlState.class) {
            Texture t = textures.get(boundTextures.getOrDefault(activeTexture, 0));
            if (t != null) {
                t.params.put(pname, param);
            }
        }
    }

    // ---- Framebuffers ----

    static boolean framebufferComplete() {
        // A bound framebuffer counts as complete once anything was attached at
        // GL_COLOR_ATTACHMENT0; GL also checks the images' sizes and formats.
        return boundFramebuffer == 0 || framebuffers.get(boundFramebuffer).contains(GLES20.GL_COLOR_ATTACHMENT0);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] ids, int offset) {
        synchronized (GlState.class) {
            for (int i = 0; i < n; i++) {
                framebuffers.put(nextFramebuffer, new HashSet<>());
                ids[offset + i] = nextFramebuffer++;
            }
        }
    }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] ids, int offset) {
        synchronized (GlState.class) {
            for (int i = 0; i < n; i++) {
                framebuffers.remove(ids[offset + i]);
                if (boundFramebuffer == ids[offset + i]) {
                    boundFramebuffer = 0;
                }
            }
        }
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        synchronized (GlState.class) {
            // Binding a name that glGenFramebuffers never returned creates nothing here, unlike ES
            // 2.0, so the next completeness check on it throws.
            boundFramebuffer = framebuffer;
        }
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        synchronized (GlState.class) {
            if (boundFramebuffer == 0) {
                raise(GLES20.GL_INVALID_OPERATION);
                return;
            }
            // Texture 0 is recorded as an attachment here, where GL would detach.
            framebuffers.get(boundFramebuffer).add(attachment);
        }
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        synchronized (GlState.class) {
            return framebufferComplete() ? GLES20.GL_FRAMEBUFFER_COMPLETE
                    : GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT;
        }
    }

    // ---- Buffers ----

    @Implementation
    protected static void glGenBuffers(int n, int[] ids, int offset) {
        synchronized (GlState.class) {
            for (int i = 0; i < n; i++) {
                buffers.put(nextBuffer, new GlState.Buffer());
                ids[offset + i] = nextBuffer++;
            }
        }
    }

    @Implementation
    protected static void glBindBuffer(int target, int buffer) {
        synchronized (GlState.class) {
            // As with framebuffers, binding an ungenerated name creates no buffer here, so
            // glBufferData then raises GL_INVALID_OPERATION, where GL would accept it. Only the
            // size is kept; no data is copied.
            boundBuffers.put(target, buffer);
        }
    }

    @Implementation
    protected static void glBufferData(int target, int size, Buffer data, int usage) {
        synchronized (GlState.class) {
            GlState.Buffer b = buffers.get(boundBuffers.getOrDefault(target, 0));
            if (b == null) {
                raise(GLES20.GL_INVALID_OPERATION);
                return;
            }
            b.size = size;
        }
    }

    // ---- Draws ----

    private static void draw(int mode) {
        if (currentProgram == 0) {
            raise(GLES20.GL_INVALID_OPERATION);
        } else if (!framebufferComplete()) {
            raise(GLES20.GL_INVALID_FRAMEBUFFER_OPERATION);
        } else {
            Draw d = new Draw();
            d.mode = mode;
            d.program = currentProgram;
            d.framebuffer = boundFramebuffer;
            d.textures = new TreeMap<>(boundTextures);
            draws.add(d);
        }
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        synchronized (GlState.class) {
            draw(mode);
        }
    }

    /** Indices come from the bound element array buffer, at the offset given. */
    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        synchronized (GlState.class) {
            if (boundBuffers.getOrDefault(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0) == 0) {
                raise(GLES20.GL_INVALID_OPERATION);
            } else {
                draw(mode);
            }
        }
    }
}
