// Stand-in for the GPU (OpenGL ES 2.0 entry points): Robolectric runs no GL, so this shadow keeps
// GL's objects and state in GlState, compiles shaders with glslangValidator and records uniforms,
// textures, draws and clears for tests. Errors are raised only for clear misuse.
package stubs.gl;

import static stubs.gl.GlState.*;

import android.opengl.GLES20;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 {
    static final int INVALID_ENUM = 0x0500;
    static final int INVALID_VALUE = 0x0501;
    static final int INVALID_OPERATION = 0x0502;
    static final int INVALID_FRAMEBUFFER_OPERATION = 0x0506;
    static final int MAX_VERTEX_ATTRIBS = 16;
    static final int MAX_TEXTURE_UNITS = 32;

    // ---- Android's JNI argument checks (they throw, as on a device) ----

    static void checkArray(Object array, int length, int offset, int needed, String name) {
        if (array == null) {
            throw new IllegalArgumentException(name + " == null");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("offset < 0");
        }
        if (length - offset < needed) {
            throw new IllegalArgumentException("length - offset < needed");
        }
    }

    static int bytes(Buffer b) {
        if (b == null) {
            return 0;
        }
        int shift = b instanceof ByteBuffer ? 0
                : b instanceof ShortBuffer || b instanceof CharBuffer ? 1
                : b instanceof IntBuffer || b instanceof FloatBuffer ? 2
                : b instanceof LongBuffer || b instanceof DoubleBuffer ? 3 : 0;
        return b.remaining() << shift;
    }

    // ---- Strings and queries ----

    @Implementation
    protected static String glGetString(int name) {
        synchronized (GlState.class) {
            switch (name) {
                case GLES20.GL_VENDOR: return vendor;
                case GLES20.GL_RENDERER: return renderer;
                case GLES20.GL_VERSION: return version;
                case GLES20.GL_EXTENSIONS: return extensionString();
                case GLES20.GL_SHADING_LANGUAGE_VERSION: return shadingLanguageVersion;
                default:
                    raise(INVALID_ENUM);
                    return null;
            }
        }
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        synchronized (GlState.class) {
            int[] values;
            switch (pname) {
                case GLES20.GL_MAX_TEXTURE_SIZE:
                case GLES20.GL_MAX_CUBE_MAP_TEXTURE_SIZE:
                case GLES20.GL_MAX_RENDERBUFFER_SIZE: values = new int[] {maxTextureSize}; break;
                case GLES20.GL_MAX_VIEWPORT_DIMS: values = new int[] {maxTextureSize, maxTextureSize}; break;
                case GLES20.GL_MAX_VERTEX_ATTRIBS: values = new int[] {MAX_VERTEX_ATTRIBS}; break;
                case GLES20.GL_MAX_TEXTURE_IMAGE_UNITS:
                case GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS: values = new int[] {16}; break;
                case GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS: values = new int[] {MAX_TEXTURE_UNITS}; break;
                case GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS: values = new int[] {256}; break;
                case GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS: values = new int[] {224}; break;
                case GLES20.GL_MAX_VARYING_VECTORS: values = new int[] {16}; break;
                case 0x821B: values = new int[] {3}; break; // GL_MAJOR_VERSION
                case 0x821C: values = new int[] {2}; break; // GL_MINOR_VERSION
                case 0x821D: values = new int[] {extensions.size()}; break; // GL_NUM_EXTENSIONS
                case 0x8D57: values = new int[] {4}; break; // GL_MAX_SAMPLES
                case GLES20.GL_VIEWPORT: values = viewport.clone(); break;
                case GLES20.GL_CURRENT_PROGRAM: values = new int[] {currentProgram}; break;
                case GLES20.GL_FRAMEBUFFER_BINDING: values = new int[] {boundFramebuffer}; break;
                case GLES20.GL_ACTIVE_TEXTURE: values = new int[] {GLES20.GL_TEXTURE0 + activeTexture}; break;
                case GLES20.GL_TEXTURE_BINDING_2D: values = new int[] {boundTexture(GLES20.GL_TEXTURE_2D)}; break;
                case GLES20.GL_ARRAY_BUFFER_BINDING:
                    values = new int[] {boundBuffers.getOrDefault(GLES20.GL_ARRAY_BUFFER, 0)};
                    break;
                case GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING:
                    values = new int[] {boundBuffers.getOrDefault(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)};
                    break;
                default:
                    raise(INVALID_ENUM);
                    return;
            }
            checkArray(params, params == null ? 0 : params.length, offset, values.length, "params");
            System.arraycopy(values, 0, params, offset, values.length);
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

    // ---- Capabilities and fixed-function state ----

    @Implementation
    protected static void glEnable(int cap) {
        synchronized (GlState.class) {
            enabledCaps.add(cap);
        }
    }

    @Implementation
    protected static void glDisable(int cap) {
        synchronized (GlState.class) {
            enabledCaps.remove(cap);
        }
    }

    @Implementation
    protected static boolean glIsEnabled(int cap) {
        synchronized (GlState.class) {
            return enabledCaps.contains(cap);
        }
    }

    @Implementation
    protected static void glBlendFunc(int sfactor, int dfactor) {
        synchronized (GlState.class) {
            blendSrc = sfactor;
            blendDst = dfactor;
        }
    }

    @Implementation
    protected static void glDepthFunc(int func) {
        synchronized (GlState.class) {
            depthFunc = func;
        }
    }

    @Implementation
    protected static void glDepthMask(boolean flag) {
        synchronized (GlState.class) {
            depthMask = flag;
        }
    }

    @Implementation
    protected static void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        synchronized (GlState.class) {
            colorMask[0] = red;
            colorMask[1] = green;
            colorMask[2] = blue;
            colorMask[3] = alpha;
        }
    }

    @Implementation
    protected static void glCullFace(int mode) {
        synchronized (GlState.class) {
            cullFace = mode;
        }
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        synchronized (GlState.class) {
            clearColor[0] = red;
            clearColor[1] = green;
            clearColor[2] = blue;
            clearColor[3] = alpha;
        }
    }

    @Implementation
    protected static void glClearDepthf(float depth) {
        synchronized (GlState.class) {
            clearDepth = depth;
        }
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        synchronized (GlState.class) {
            if (width < 0 || height < 0) {
                raise(INVALID_VALUE);
                return;
            }
            viewport[0] = x;
            viewport[1] = y;
            viewport[2] = width;
            viewport[3] = height;
        }
    }

    @Implementation
    protected static void glPixelStorei(int pname, int param) {
        synchronized (GlState.class) {
            if (param != 1 && param != 2 && param != 4 && param != 8) {
                raise(INVALID_VALUE);
                return;
            }
            pixelStore.put(pname, param);
        }
    }

    @Implementation
    protected static void glClear(int mask) {
        synchronized (GlState.class) {
            if (!framebufferComplete()) {
                raise(INVALID_FRAMEBUFFER_OPERATION);
                return;
            }
            Clear c = new Clear();
            c.mask = mask;
            c.framebuffer = boundFramebuffer;
            c.color = clearColor.clone();
            clears.add(c);
        }
    }

    // ---- Shaders and programs ----

    @Implementation
    protected static int glCreateShader(int type) {
        synchronized (GlState.class) {
            if (type != GLES20.GL_VERTEX_SHADER && type != GLES20.GL_FRAGMENT_SHADER) {
                raise(INVALID_ENUM);
                return 0;
            }
            Shader s = new Shader();
            s.id = nextShaderOrProgram++;
            s.type = type;
            shaders.put(s.id, s);
            return s.id;
        }
    }

    private static Shader shader(int id) {
        Shader s = shaders.get(id);
        if (s == null) {
            raise(programs.containsKey(id) ? INVALID_OPERATION : INVALID_VALUE);
        }
        return s;
    }

    private static Program program(int id) {
        Program p = programs.get(id);
        if (p == null) {
            raise(shaders.containsKey(id) ? INVALID_OPERATION : INVALID_VALUE);
        }
        return p;
    }

    @Implementation
    protected static void glShaderSource(int shader, String string) {
        synchronized (GlState.class) {
            Shader s = shader(shader);
            if (s != null) {
                s.source = string;
            }
        }
    }

    @Implementation
    protected static void glCompileShader(int shader) {
        synchronized (GlState.class) {
            Shader s = shader(shader);
            if (s == null) {
                return;
            }
            if (s.source == null) {
                s.compiled = false;
                s.infoLog = "ERROR: no source given to glShaderSource";
                return;
            }
            String[] result = compile(s.type, s.source);
            s.compiled = result[0].equals("1");
            s.infoLog = result[1];
        }
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        synchronized (GlState.class) {
            checkArray(params, params == null ? 0 : params.length, offset, 1, "params");
            Shader s = shader(shader);
            if (s == null) {
                return;
            }
            switch (pname) {
                case GLES20.GL_COMPILE_STATUS: params[offset] = s.compiled ? 1 : 0; break;
                case GLES20.GL_SHADER_TYPE: params[offset] = s.type; break;
                case GLES20.GL_DELETE_STATUS: params[offset] = s.deleted ? 1 : 0; break;
                case GLES20.GL_INFO_LOG_LENGTH: params[offset] = s.infoLog.isEmpty() ? 0 : s.infoLog.length() + 1; break;
                case GLES20.GL_SHADER_SOURCE_LENGTH: params[offset] = s.source == null ? 0 : s.source.length() + 1; break;
                default: raise(INVALID_ENUM);
            }
        }
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        synchronized (GlState.class) {
            Shader s = shader(shader);
            return s == null ? "" : s.infoLog;
        }
    }

    @Implementation
    protected static String glGetShaderSource(int shader) {
        synchronized (GlState.class) {
            Shader s = shader(shader);
            return s == null || s.source == null ? "" : s.source;
        }
    }

    @Implementation
    protected static void glDeleteShader(int shader) {
        synchronized (GlState.class) {
            if (shader == 0) {
                return;
            }
            Shader s = shader(shader);
            if (s != null) {
                s.deleted = true;
            }
        }
    }

    @Implementation
    protected static boolean glIsShader(int shader) {
        synchronized (GlState.class) {
            Shader s = shaders.get(shader);
            return s != null && !s.deleted;
        }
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

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        synchronized (GlState.class) {
            Program p = program(program);
            if (p == null || shader(shader) == null) {
                return;
            }
            if (p.shaders.contains(shader)) {
                raise(INVALID_OPERATION);
                return;
            }
            p.shaders.add(shader);
        }
    }

    @Implementation
    protected static void glDetachShader(int program, int shader) {
        synchronized (GlState.class) {
            Program p = program(program);
            if (p == null || shader(shader) == null) {
                return;
            }
            if (!p.shaders.remove(Integer.valueOf(shader))) {
                raise(INVALID_OPERATION);
            }
        }
    }

    @Implementation
    protected static void glBindAttribLocation(int program, int index, String name) {
        synchronized (GlState.class) {
            Program p = program(program);
            if (p == null) {
                return;
            }
            if (index < 0 || index >= MAX_VERTEX_ATTRIBS) {
                raise(INVALID_VALUE);
                return;
            }
            p.attribBindings.put(name, index);
        }
    }

    private static final Pattern LAYOUT_LOCATION =
            Pattern.compile("layout\\s*\\(\\s*location\\s*=\\s*(\\d+)\\s*\\)\\s*(?:\\w+\\s+)*?in\\s+\\w+\\s+(\\w+)");

    @Implementation
    protected static void glLinkProgram(int program) {
        synchronized (GlState.class) {
            Program p = program(program);
            if (p == null) {
                return;
            }
            p.linked = false;
            p.uniforms.clear();
            p.attributes.clear();
            p.uniformValues.clear();
            p.uniformTypes.clear();
            Shader vertex = null;
            Shader fragment = null;
            for (int id : p.shaders) {
                Shader s = shaders.get(id);
                if (s.type == GLES20.GL_VERTEX_SHADER) {
                    vertex = s;
                } else {
                    fragment = s;
                }
            }
            if (vertex == null || fragment == null) {
                p.infoLog = "ERROR: a program needs a vertex and a fragment shader attached";
                return;
            }
            if (!vertex.compiled || !fragment.compiled) {
                p.infoLog = "ERROR: attached shader(s) not compiled";
                return;
            }
            LinkResult result = link(vertex.source, fragment.source);
            if (!result.ok) {
                p.infoLog = result.log;
                return;
            }
            p.linked = true;
            p.infoLog = "";
            p.vertexSource = vertex.source;
            p.fragmentSource = fragment.source;
            String sources = COMMENTS.matcher(vertex.source + "\n" + fragment.source).replaceAll(" ");
            int location = 0;
            for (Map.Entry<String, Integer> u : result.uniforms.entrySet()) {
                String name = u.getKey();
                int size = u.getValue();
                p.uniforms.put(name, location);
                String base = name.substring(name.lastIndexOf('.') + 1);
                if (size > 1 || Pattern.compile("\\b" + Pattern.quote(base) + "\\s*\\[").matcher(sources).find()) {
                    for (int i = 0; i < size; i++) {
                        p.uniforms.put(name + "[" + i + "]", location + i);
                    }
                }
                Integer type = result.uniformTypes.get(name);
                for (int i = 0; i < size; i++) {
                    p.uniformTypes.put(location + i, type);
                }
                location += size;
            }
            p.activeUniforms = result.uniforms.size();
            Set<Integer> used = new HashSet<>();
            Map<String, Integer> fixed = new HashMap<>();
            Matcher m = LAYOUT_LOCATION.matcher(COMMENTS.matcher(vertex.source).replaceAll(" "));
            while (m.find()) {
                fixed.put(m.group(2), Integer.parseInt(m.group(1)));
            }
            fixed.putAll(p.attribBindings);
            for (String name : result.attributes) {
                Integer index = fixed.get(name);
                if (index != null) {
                    p.attributes.put(name, index);
                    used.add(index);
                }
            }
            int next = 0;
            for (String name : result.attributes) {
                if (!p.attributes.containsKey(name)) {
                    while (used.contains(next)) {
                        next++;
                    }
                    p.attributes.put(name, next);
                    used.add(next);
                }
            }
        }
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        synchronized (GlState.class) {
            checkArray(params, params == null ? 0 : params.length, offset, 1, "params");
            Program p = program(program);
            if (p == null) {
                return;
            }
            switch (pname) {
                case GLES20.GL_LINK_STATUS: params[offset] = p.linked ? 1 : 0; break;
                case GLES20.GL_VALIDATE_STATUS: params[offset] = p.linked ? 1 : 0; break;
                case GLES20.GL_DELETE_STATUS: params[offset] = p.deleted ? 1 : 0; break;
                case GLES20.GL_INFO_LOG_LENGTH: params[offset] = p.infoLog.isEmpty() ? 0 : p.infoLog.length() + 1; break;
                case GLES20.GL_ATTACHED_SHADERS: params[offset] = p.shaders.size(); break;
                case GLES20.GL_ACTIVE_ATTRIBUTES: params[offset] = p.attributes.size(); break;
                case GLES20.GL_ACTIVE_UNIFORMS: params[offset] = p.activeUniforms; break;
                default: raise(INVALID_ENUM);
            }
        }
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        synchronized (GlState.class) {
            Program p = program(program);
            return p == null ? "" : p.infoLog;
        }
    }

    @Implementation
    protected static void glValidateProgram(int program) {
        synchronized (GlState.class) {
            program(program);
        }
    }

    @Implementation
    protected static void glUseProgram(int program) {
        synchronized (GlState.class) {
            if (program == 0) {
                currentProgram = 0;
                return;
            }
            Program p = program(program);
            if (p == null) {
                return;
            }
            if (!p.linked) {
                raise(INVALID_OPERATION);
                return;
            }
            currentProgram = program;
        }
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        synchronized (GlState.class) {
            if (program == 0) {
                return;
            }
            Program p = program(program);
            if (p != null) {
                p.deleted = true;
            }
        }
    }

    @Implementation
    protected static boolean glIsProgram(int program) {
        synchronized (GlState.class) {
            Program p = programs.get(program);
            return p != null && !p.deleted;
        }
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        synchronized (GlState.class) {
            Program p = program(program);
            if (p == null) {
                return -1;
            }
            if (!p.linked) {
                raise(INVALID_OPERATION);
                return -1;
            }
            return p.uniforms.getOrDefault(name, -1);
        }
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        synchronized (GlState.class) {
            Program p = program(program);
            if (p == null) {
                return -1;
            }
            if (!p.linked) {
                raise(INVALID_OPERATION);
                return -1;
            }
            return p.attributes.getOrDefault(name, -1);
        }
    }

    // ---- Uniforms: values kept per (program, location); a setter must fit the uniform's type ----

    /** kind: 'f' float setters, 'i' int setters, 'm' matrix setters; n: components (or matrix order). */
    private static boolean fits(Integer type, char kind, int n) {
        if (type == null) {
            return true;
        }
        switch (type) {
            case 0x1406: return kind == 'f' && n == 1; // float
            case 0x8B50: case 0x8B51: case 0x8B52: return kind == 'f' && n == type - 0x8B4E; // vec2..4
            case 0x1404: return kind == 'i' && n == 1; // int
            case 0x8B53: case 0x8B54: case 0x8B55: return kind == 'i' && n == type - 0x8B51; // ivec2..4
            case 0x8B56: return kind != 'm' && n == 1; // bool
            case 0x8B57: case 0x8B58: case 0x8B59: return kind != 'm' && n == type - 0x8B55; // bvec2..4
            case 0x8B5A: case 0x8B5B: case 0x8B5C: return kind == 'm' && n == type - 0x8B58; // mat2..4
            case 0x1405: case 0x8DC6: case 0x8DC7: case 0x8DC8: return false; // uint types: glUniform*ui
            default: return kind == 'i' && n == 1; // samplers
        }
    }

    private static void setUniform(int location, char kind, int n, float[] values) {
        if (location == -1) {
            return;
        }
        if (currentProgram == 0) {
            raise(INVALID_OPERATION);
            return;
        }
        Program p = programs.get(currentProgram);
        if (!p.uniformTypes.containsKey(location) || !fits(p.uniformTypes.get(location), kind, n)) {
            raise(INVALID_OPERATION);
            return;
        }
        p.uniformValues.put(location, values);
    }

    private static float[] floats(float[] v, int offset, int count) {
        float[] out = new float[count];
        System.arraycopy(v, offset, out, 0, count);
        return out;
    }

    private static float[] floats(int[] v, int offset, int count) {
        float[] out = new float[count];
        for (int i = 0; i < count; i++) {
            out[i] = v[offset + i];
        }
        return out;
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        synchronized (GlState.class) {
            setUniform(location, 'f', 1, new float[] {x});
        }
    }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) {
        synchronized (GlState.class) {
            setUniform(location, 'f', 2, new float[] {x, y});
        }
    }

    @Implementation
    protected static void glUniform3f(int location, float x, float y, float z) {
        synchronized (GlState.class) {
            setUniform(location, 'f', 3, new float[] {x, y, z});
        }
    }

    @Implementation
    protected static void glUniform4f(int location, float x, float y, float z, float w) {
        synchronized (GlState.class) {
            setUniform(location, 'f', 4, new float[] {x, y, z, w});
        }
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        synchronized (GlState.class) {
            setUniform(location, 'i', 1, new float[] {x});
        }
    }

    @Implementation
    protected static void glUniform2i(int location, int x, int y) {
        synchronized (GlState.class) {
            setUniform(location, 'i', 2, new float[] {x, y});
        }
    }

    @Implementation
    protected static void glUniform3i(int location, int x, int y, int z) {
        synchronized (GlState.class) {
            setUniform(location, 'i', 3, new float[] {x, y, z});
        }
    }

    @Implementation
    protected static void glUniform4i(int location, int x, int y, int z, int w) {
        synchronized (GlState.class) {
            setUniform(location, 'i', 4, new float[] {x, y, z, w});
        }
    }

    private static void uniformv(int location, int count, float[] v, int offset, char kind, int n, int per) {
        checkArray(v, v == null ? 0 : v.length, offset, count * per, kind == 'm' ? "value" : "v");
        if (count < 0) {
            raise(INVALID_VALUE);
            return;
        }
        setUniform(location, kind, n, floats(v, offset, count * per));
    }

    private static void uniformv(int location, int count, int[] v, int offset, int n) {
        checkArray(v, v == null ? 0 : v.length, offset, count * n, "v");
        if (count < 0) {
            raise(INVALID_VALUE);
            return;
        }
        setUniform(location, 'i', n, floats(v, offset, count * n));
    }

    @Implementation
    protected static void glUniform1fv(int location, int count, float[] v, int offset) {
        synchronized (GlState.class) {
            uniformv(location, count, v, offset, 'f', 1, 1);
        }
    }

    @Implementation
    protected static void glUniform2fv(int location, int count, float[] v, int offset) {
        synchronized (GlState.class) {
            uniformv(location, count, v, offset, 'f', 2, 2);
        }
    }

    @Implementation
    protected static void glUniform3fv(int location, int count, float[] v, int offset) {
        synchronized (GlState.class) {
            uniformv(location, count, v, offset, 'f', 3, 3);
        }
    }

    @Implementation
    protected static void glUniform4fv(int location, int count, float[] v, int offset) {
        synchronized (GlState.class) {
            uniformv(location, count, v, offset, 'f', 4, 4);
        }
    }

    @Implementation
    protected static void glUniform1iv(int location, int count, int[] v, int offset) {
        synchronized (GlState.class) {
            uniformv(location, count, v, offset, 1);
        }
    }

    @Implementation
    protected static void glUniformMatrix3fv(int location, int count, boolean transpose, float[] value, int offset) {
        synchronized (GlState.class) {
            uniformv(location, count, value, offset, 'm', 3, 9);
        }
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        synchronized (GlState.class) {
            uniformv(location, count, value, offset, 'm', 4, 16);
        }
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) {
        synchronized (GlState.class) {
            if (value.remaining() < count * 16) {
                throw new IllegalArgumentException("remaining() < count*16 < needed");
            }
            float[] v = new float[count * 16];
            value.duplicate().get(v);
            uniformv(location, count, v, 0, 'm', 4, 16);
        }
    }

    // ---- Textures ----

    @Implementation
    protected static void glGenTextures(int n, int[] ids, int offset) {
        synchronized (GlState.class) {
            checkArray(ids, ids == null ? 0 : ids.length, offset, n, "textures");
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
            checkArray(ids, ids == null ? 0 : ids.length, offset, n, "textures");
            for (int i = 0; i < n; i++) {
                Texture t = textures.get(ids[offset + i]);
                if (t != null) {
                    t.deleted = true;
                    for (Map<Integer, Integer> unit : boundTextures.values()) {
                        unit.values().removeIf(id -> id == t.id);
                    }
                }
            }
        }
    }

    @Implementation
    protected static boolean glIsTexture(int texture) {
        synchronized (GlState.class) {
            Texture t = textures.get(texture);
            return t != null && !t.deleted && t.target != 0;
        }
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        synchronized (GlState.class) {
            int unit = texture - GLES20.GL_TEXTURE0;
            if (unit < 0 || unit >= MAX_TEXTURE_UNITS) {
                raise(INVALID_ENUM);
                return;
            }
            activeTexture = unit;
        }
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        synchronized (GlState.class) {
            if (texture != 0) {
                Texture t = textures.get(texture);
                if (t == null || t.deleted) {
                    t = new Texture();
                    t.id = texture;
                    textures.put(texture, t);
                }
                if (t.target != 0 && t.target != target) {
                    raise(INVALID_OPERATION);
                    return;
                }
                t.target = target;
            }
            boundTextures.computeIfAbsent(activeTexture, u -> new HashMap<>()).put(target, texture);
        }
    }

    /** The bind point a teximage target uses (cube faces use the cube map's). */
    static int bindTarget(int target) {
        return target >= GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X && target <= GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z
                ? GLES20.GL_TEXTURE_CUBE_MAP : target;
    }

    static int components(int format) {
        switch (format) {
            case GLES20.GL_RGBA: case 0x8D99: return 4; // RGBA, RGBA_INTEGER
            case GLES20.GL_RGB: case 0x8D98: return 3; // RGB, RGB_INTEGER
            case GLES20.GL_LUMINANCE_ALPHA: case 0x8227: case 0x8228: return 2; // LA, RG, RG_INTEGER
            default: return 1;
        }
    }

    static int bytesPerPixel(int format, int type) {
        switch (type) {
            case GLES20.GL_UNSIGNED_SHORT_5_6_5:
            case GLES20.GL_UNSIGNED_SHORT_4_4_4_4:
            case GLES20.GL_UNSIGNED_SHORT_5_5_5_1: return 2;
            case 0x8368: case 0x8C3B: case 0x8C3E: case 0x84FA: return 4; // packed 32-bit types
            case GLES20.GL_UNSIGNED_SHORT: case GLES20.GL_SHORT:
            case 0x140B: case 0x8D61: return 2 * components(format); // HALF_FLOAT, HALF_FLOAT_OES
            case GLES20.GL_UNSIGNED_INT: case GLES20.GL_INT: case GLES20.GL_FLOAT: return 4 * components(format);
            default: return components(format);
        }
    }

    /** Records an upload into the texture bound to target on the active unit. */
    static void upload(int target, int level, int internalFormat, int width, int height, int format, int type,
                       int byteSize, boolean compressed, boolean hasData) {
        if (width < 0 || height < 0 || level < 0 || width > maxTextureSize || height > maxTextureSize) {
            raise(INVALID_VALUE);
            return;
        }
        TexImage image = new TexImage();
        image.texture = boundTexture(bindTarget(target));
        image.target = target;
        image.level = level;
        image.internalFormat = internalFormat;
        image.width = width;
        image.height = height;
        image.format = format;
        image.type = type;
        image.byteSize = byteSize;
        image.compressed = compressed;
        image.hasData = hasData;
        uploads.add(image);
        Texture t = textures.get(image.texture);
        if (t != null) {
            t.levels.put(level, image);
        }
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                       int format, int type, Buffer pixels) {
        synchronized (GlState.class) {
            if (border != 0) {
                raise(INVALID_VALUE);
                return;
            }
            upload(target, level, internalformat, width, height, format, type,
                    width * height * bytesPerPixel(format, type), false, pixels != null);
        }
    }

    @Implementation
    protected static void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height,
                                                 int border, int imageSize, Buffer data) {
        synchronized (GlState.class) {
            if (border != 0 || imageSize < 0) {
                raise(INVALID_VALUE);
                return;
            }
            upload(target, level, internalformat, width, height, 0, 0, imageSize, true, data != null);
        }
    }

    @Implementation
    protected static void glTexParameteri(int target, int pname, int param) {
        synchronized (GlState.class) {
            Texture t = textures.get(boundTexture(target));
            if (t != null) {
                t.params.put(pname, (float) param);
            }
        }
    }

    @Implementation
    protected static void glTexParameterf(int target, int pname, float param) {
        synchronized (GlState.class) {
            Texture t = textures.get(boundTexture(target));
            if (t != null) {
                t.params.put(pname, param);
            }
        }
    }

    @Implementation
    protected static void glGenerateMipmap(int target) {
        synchronized (GlState.class) {
            Texture t = textures.get(boundTexture(target));
            if (t == null) {
                return;
            }
            TexImage base = t.levels.get(0);
            if (base == null || base.compressed) {
                raise(INVALID_OPERATION);
                return;
            }
            t.mipmapsGenerated = true;
        }
    }

    // ---- Framebuffers ----

    static boolean framebufferComplete() {
        if (boundFramebuffer == 0) {
            return true;
        }
        Framebuffer f = framebuffers.get(boundFramebuffer);
        return f != null && f.attachments.containsKey(GLES20.GL_COLOR_ATTACHMENT0);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] ids, int offset) {
        synchronized (GlState.class) {
            checkArray(ids, ids == null ? 0 : ids.length, offset, n, "framebuffers");
            for (int i = 0; i < n; i++) {
                Framebuffer f = new Framebuffer();
                f.id = nextFramebuffer++;
                framebuffers.put(f.id, f);
                ids[offset + i] = f.id;
            }
        }
    }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] ids, int offset) {
        synchronized (GlState.class) {
            checkArray(ids, ids == null ? 0 : ids.length, offset, n, "framebuffers");
            for (int i = 0; i < n; i++) {
                Framebuffer f = framebuffers.get(ids[offset + i]);
                if (f != null) {
                    f.deleted = true;
                    if (boundFramebuffer == f.id) {
                        boundFramebuffer = 0;
                    }
                }
            }
        }
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        synchronized (GlState.class) {
            if (framebuffer != 0 && !framebuffers.containsKey(framebuffer)) {
                Framebuffer f = new Framebuffer();
                f.id = framebuffer;
                framebuffers.put(framebuffer, f);
            }
            boundFramebuffer = framebuffer;
        }
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        synchronized (GlState.class) {
            if (boundFramebuffer == 0) {
                raise(INVALID_OPERATION);
                return;
            }
            Framebuffer f = framebuffers.get(boundFramebuffer);
            if (texture == 0) {
                f.attachments.remove(attachment);
                return;
            }
            if (!textures.containsKey(texture)) {
                raise(INVALID_OPERATION);
                return;
            }
            Attachment a = new Attachment();
            a.target = textarget;
            a.name = texture;
            a.level = level;
            f.attachments.put(attachment, a);
        }
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        synchronized (GlState.class) {
            return framebufferComplete() ? GLES20.GL_FRAMEBUFFER_COMPLETE
                    : GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT;
        }
    }

    // ---- Buffers and vertex attributes ----

    @Implementation
    protected static void glGenBuffers(int n, int[] ids, int offset) {
        synchronized (GlState.class) {
            checkArray(ids, ids == null ? 0 : ids.length, offset, n, "buffers");
            for (int i = 0; i < n; i++) {
                GlState.Buffer b = new GlState.Buffer();
                b.id = nextBuffer++;
                buffers.put(b.id, b);
                ids[offset + i] = b.id;
            }
        }
    }

    @Implementation
    protected static void glDeleteBuffers(int n, int[] ids, int offset) {
        synchronized (GlState.class) {
            checkArray(ids, ids == null ? 0 : ids.length, offset, n, "buffers");
            for (int i = 0; i < n; i++) {
                GlState.Buffer b = buffers.get(ids[offset + i]);
                if (b != null) {
                    b.deleted = true;
                    boundBuffers.values().removeIf(id -> id == b.id);
                }
            }
        }
    }

    @Implementation
    protected static void glBindBuffer(int target, int buffer) {
        synchronized (GlState.class) {
            if (buffer != 0) {
                GlState.Buffer b = buffers.get(buffer);
                if (b == null || b.deleted) {
                    b = new GlState.Buffer();
                    b.id = buffer;
                    buffers.put(buffer, b);
                }
                b.target = target;
            }
            boundBuffers.put(target, buffer);
        }
    }

    @Implementation
    protected static void glBufferData(int target, int size, Buffer data, int usage) {
        synchronized (GlState.class) {
            if (data != null && bytes(data) < size) {
                throw new IllegalArgumentException("remaining() < size < needed");
            }
            if (size < 0) {
                raise(INVALID_VALUE);
                return;
            }
            GlState.Buffer b = buffers.get(boundBuffers.getOrDefault(target, 0));
            if (b == null) {
                raise(INVALID_OPERATION);
                return;
            }
            b.size = size;
            b.usage = usage;
        }
    }

    private static boolean attribIndex(int index) {
        if (index < 0 || index >= MAX_VERTEX_ATTRIBS) {
            raise(INVALID_VALUE);
            return false;
        }
        return true;
    }

    @Implementation
    protected static void glEnableVertexAttribArray(int index) {
        synchronized (GlState.class) {
            if (attribIndex(index)) {
                enabledAttribs.add(index);
            }
        }
    }

    @Implementation
    protected static void glDisableVertexAttribArray(int index) {
        synchronized (GlState.class) {
            if (attribIndex(index)) {
                enabledAttribs.remove(index);
            }
        }
    }

    private static void attribPointer(int index, int size, int type, boolean normalized, int stride, int offset,
                                      boolean clientMemory) {
        if (!attribIndex(index)) {
            return;
        }
        if (size < 1 || size > 4 || stride < 0) {
            raise(INVALID_VALUE);
            return;
        }
        AttribPointer a = new AttribPointer();
        a.index = index;
        a.size = size;
        a.type = type;
        a.normalized = normalized;
        a.stride = stride;
        a.offset = offset;
        a.clientMemory = clientMemory;
        a.buffer = clientMemory ? 0 : boundBuffers.getOrDefault(GLES20.GL_ARRAY_BUFFER, 0);
        attribPointers.put(index, a);
    }

    @Implementation
    protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride,
                                                int offset) {
        synchronized (GlState.class) {
            attribPointer(indx, size, type, normalized, stride, offset, false);
        }
    }

    @Implementation
    protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride,
                                                Buffer ptr) {
        synchronized (GlState.class) {
            if (ptr == null || !ptr.isDirect()) {
                throw new IllegalArgumentException("Must use a native order direct Buffer");
            }
            attribPointer(indx, size, type, normalized, stride, ptr.position(), true);
        }
    }

    // ---- Draws ----

    /** Raises the error a draw would, or records it. */
    static void draw(int mode, int first, int count, int type, int offset, boolean indexed) {
        if (count < 0 || first < 0) {
            raise(INVALID_VALUE);
            return;
        }
        if (currentProgram == 0) {
            raise(INVALID_OPERATION);
            return;
        }
        if (!framebufferComplete()) {
            raise(INVALID_FRAMEBUFFER_OPERATION);
            return;
        }
        Draw d = new Draw();
        d.mode = mode;
        d.first = first;
        d.count = count;
        d.type = type;
        d.offset = offset;
        d.indexed = indexed;
        d.program = currentProgram;
        d.framebuffer = boundFramebuffer;
        d.textures = boundTextures2D();
        draws.add(d);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        synchronized (GlState.class) {
            draw(mode, first, count, 0, 0, false);
        }
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        synchronized (GlState.class) {
            if (boundBuffers.getOrDefault(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0) == 0) {
                // An offset with no index buffer bound would read client memory at that address.
                raise(INVALID_OPERATION);
                return;
            }
            draw(mode, 0, count, type, offset, true);
        }
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
        synchronized (GlState.class) {
            draw(mode, 0, count, type, 0, true);
        }
    }
}
