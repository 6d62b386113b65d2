// Stand-in for the GPU's state: what the GLES20/GLES30/GLUtils shadows keep, and the record tests read.
package stubs.gl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.microedition.khronos.egl.EGLContext;

/**
 * All state is guarded by GlState.class: the shadows lock it for every call, and a test that reads
 * several fields at once while a GL thread runs should hold it too (or use the copying getters).
 * State lasts across tests in one sandbox: call reset() in @Before, and stop GL threads at the end of a test.
 */
public final class GlState {
    private static final String GLSLANG = "/usr/bin/glslangValidator";

    public static final class Shader {
        public int type;
        public String source;
        public boolean compiled;
        public String infoLog = "";
    }

    public static final class Program {
        public int id;
        /** The attached shaders. */
        Shader vertex, fragment;
        public boolean linked, deleted;
        public String infoLog = "";
        public String fragmentSource;
        /** Active uniform and attribute names -> location. */
        public final Map<String, Integer> uniforms = new HashMap<>();
        public final Map<String, Integer> attributes = new HashMap<>();
        /** Location -> GL type of the uniform there (GL_FLOAT_VEC4, GL_SAMPLER_2D...). */
        public final Map<Integer, Integer> uniformTypes = new HashMap<>();
        /** Last values given per uniform location (ints stored as floats). */
        public final Map<Integer, float[]> uniformValues = new HashMap<>();
    }

    public static final class TexImage {
        public int level, internalFormat, width, type;
        public boolean compressed, hasData;
    }

    public static final class Texture {
        public int id;
        public final Map<Integer, TexImage> levels = new TreeMap<>();
        public final Map<Integer, Float> params = new HashMap<>();
    }

    public static final class Buffer {
        public int size;
    }

    public static final class Draw {
        public int mode, program, framebuffer;
        /** Texture unit -> GL_TEXTURE_2D texture bound at the time of the draw. */
        public Map<Integer, Integer> textures;
    }

    // What glGetString answers; a test may change them before the renderer reads them.
    public static String version;
    public static final List<String> extensions = new ArrayList<>();

    // Object tables and id counters. Shaders and programs share one name space, as in GL.
    public static final Map<Integer, Shader> shaders = new HashMap<>();
    public static final Map<Integer, Program> programs = new HashMap<>();
    public static final Map<Integer, Texture> textures = new HashMap<>();
    public static final Map<Integer, Buffer> buffers = new HashMap<>();
    /** Framebuffer -> its attachment points that have a texture. */
    public static final Map<Integer, Set<Integer>> framebuffers = new HashMap<>();
    static int nextShaderOrProgram, nextTexture, nextFramebuffer, nextBuffer;

    // Bindings. The app binds textures only to GL_TEXTURE_2D.
    static int currentProgram, activeTexture, boundFramebuffer;
    /** Texture unit -> GL_TEXTURE_2D texture (units bound to 0 are left out). */
    static final Map<Integer, Integer> boundTextures = new HashMap<>();
    /** Buffer target -> buffer. */
    static final Map<Integer, Integer> boundBuffers = new HashMap<>();

    // The record, in call order.
    public static final List<TexImage> uploads = new ArrayList<>();
    public static final List<Draw> draws = new ArrayList<>();
    /** Every error raised, also after glGetError has taken it. */
    public static final List<Integer> errorLog = new ArrayList<>();
    /** The pending error glGetError returns next (0 = none). */
    static int error;

    static {
        defaults();
    }

    private GlState() {
    }

    /** Back to a fresh GPU, and clears the EGL stand-in's record (swaps, context versions). */
    public static synchronized void reset() {
        defaults();
        egl("reset");
    }

    private static void defaults() {
        version = "OpenGL ES 3.2 stand-in";
        extensions.clear();
        extensions.addAll(List.of("GL_EXT_texture_compression_astc_decode_mode",
                "GL_KHR_texture_compression_astc_ldr", "GL_OES_vertex_half_float"));
        shaders.clear();
        programs.clear();
        textures.clear();
        buffers.clear();
        framebuffers.clear();
        nextShaderOrProgram = nextTexture = nextFramebuffer = nextBuffer = 1;
        currentProgram = activeTexture = boundFramebuffer = 0;
        boundTextures.clear();
        boundBuffers.clear();
        uploads.clear();
        draws.clear();
        errorLog.clear();
        error = 0;
    }

    // ---- Reading the record (copies, safe while the GL thread runs) ----

    public static synchronized List<Draw> draws() {
        return new ArrayList<>(draws);
    }

    public static synchronized List<TexImage> uploads() {
        return new ArrayList<>(uploads);
    }

    public static synchronized List<Integer> errors() {
        return new ArrayList<>(errorLog);
    }

    public static synchronized List<Program> linkedPrograms() {
        List<Program> out = new ArrayList<>();
        for (Program p : programs.values()) {
            if (p.linked && !p.deleted) {
                out.add(p);
            }
        }
        return out;
    }

    public static synchronized List<Shader> failedShaders() {
        List<Shader> out = new ArrayList<>();
        for (Shader s : shaders.values()) {
            if (!s.compiled && s.source != null) {
                out.add(s);
            }
        }
        return out;
    }

    /** The values last given to a uniform (by name) of a program, or null if never set. */
    public static synchronized float[] uniform(int program, String name) {
        Program p = programs.get(program);
        Integer location = p == null ? null : p.uniforms.get(name);
        return location == null ? null : p.uniformValues.get(location);
    }

    // ---- The EGL stand-in (com.google.android.gles_jni.EGLImpl) lives in the system class loader,
    //      so a test's own reference to it would load android-all's; these reach it by reflection ----

    /** eglSwapBuffers calls that succeeded since the last reset. */
    public static int eglSwapCount() {
        return (Integer) egl("swapCount");
    }

    /** EGL_CONTEXT_CLIENT_VERSION of each EGL context created since the last reset. */
    @SuppressWarnings("unchecked")
    public static List<Integer> eglClientVersions() {
        return (List<Integer>) egl("clientVersions");
    }

    /** EGL contexts created and not destroyed. */
    public static int eglLiveContexts() {
        return (Integer) egl("liveContexts");
    }

    private static Object egl(String method) {
        try {
            return EGLContext.getEGL().getClass().getMethod(method).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("EGL stand-in missing from the test class path", e);
        }
    }

    // ---- Used by the shadows (callers hold the lock) ----

    static void raise(int glError) {
        errorLog.add(glError);
        if (error == 0) {
            error = glError;
        }
    }

    // ---- The shader compiler: glslangValidator, results cached by sources ----

    private static final Map<String, Compiled> compileCache = new HashMap<>();
    private static final Map<String, Linked> linkCache = new HashMap<>();
    private static Path tempDir;
    private static int tempCounter;

    record Compiled(boolean ok, String log) {
    }

    /** A link's outcome; on success the active uniforms (name -> GL type) and attributes, in glslang's order. */
    record Linked(boolean ok, String log, Map<String, Integer> uniformTypes, List<String> attributes) {
    }

    /** A source without #version is GLSL ES 1.00 (glslang's default). */
    static Compiled compile(int type, String source) {
        source = emulateExtensions(source);
        String key = type + "\u0000" + source;
        Compiled result = compileCache.get(key);
        if (result == null) {
            Path file = write(type, source);
            String[] run = run(GLSLANG, file.toString());
            result = new Compiled(run[0].equals("0"), run[1].replace(file.toString(), "").trim());
            compileCache.put(key, result);
        }
        return result;
    }

    static Linked link(String vertexSource, String fragmentSource) {
        vertexSource = emulateExtensions(vertexSource);
        fragmentSource = emulateExtensions(fragmentSource);
        String key = vertexSource + "\u0000" + fragmentSource;
        Linked result = linkCache.get(key);
        if (result == null) {
            result = linkWithGlslang(vertexSource, fragmentSource);
            linkCache.put(key, result);
        }
        return result;
    }

    private static Linked linkWithGlslang(String vertexSource, String fragmentSource) {
        String unwritten = unwrittenInput(vertexSource, fragmentSource);
        if (unwritten != null) {
            return new Linked(false, "ERROR: Linking vertex and fragment stages: fragment input '" + unwritten
                    + "' is used but not declared as a vertex output", Map.of(), List.of());
        }
        Path v = write(0x8B31, vertexSource);
        Path f = write(0x8B30, fragmentSource);
        String[] run = run(GLSLANG, "-l", "-q", v.toString(), f.toString());
        if (!run[0].equals("0")) {
            return new Linked(false, run[1].replace(v.toString(), "").replace(f.toString(), "").trim(),
                    Map.of(), List.of());
        }
        Map<String, Integer> uniformTypes = new LinkedHashMap<>();
        List<String> attributes = new ArrayList<>();
        // Reflection lines read "name: offset ..., type 8b52, size 1, ...", under a section title.
        String section = "";
        for (String line : run[1].split("\n")) {
            Matcher m = REFLECTED.matcher(line.trim());
            if (line.endsWith("reflection:")) {
                section = line;
            } else if (!m.find()) {
                continue;
            } else if (section.startsWith("Uniform reflection")) {
                uniformTypes.put(m.group(1), Integer.parseInt(m.group(2), 16));
            } else if (section.startsWith("Pipeline input") && !m.group(1).startsWith("gl_")) {
                attributes.add(m.group(1));
            }
        }
        return new Linked(true, "", uniformTypes, attributes);
    }

    private static final Pattern REFLECTED = Pattern.compile("^([^:\\s]+): offset [^,]*, type ([0-9a-f]+),");
    private static final String ARM_FETCH = "GL_ARM_shader_framebuffer_fetch_depth_stencil";

    /**
     * An extension the GPU lists but glslang does not know is compiled with its built-ins replaced
     * by ones glslang has: ARM depth/stencil fetch reads the fragment's own depth.
     */
    private static String emulateExtensions(String source) {
        if (extensions.contains(ARM_FETCH) && source.contains(ARM_FETCH)) {
            source = source.replaceAll("#[ \\t]*extension[ \\t]+" + ARM_FETCH + "[ \\t]*:[ \\t]*\\w+", "")
                    .replace("gl_LastFragDepthARM", "gl_FragCoord.z")
                    .replace("gl_LastFragStencilARM", "0");
        }
        return source;
    }

    private static final Pattern COMMENTS = Pattern.compile("//[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern VERSION = Pattern.compile("^\\s*#\\s*version\\s+(\\d+)", Pattern.MULTILINE);

    /**
     * What glslang's linker lets through but GLSL ES forbids: a fragment input that the fragment
     * shader uses (names it more than once) and the vertex shader does not declare as an output.
     */
    private static String unwrittenInput(String vertexSource, String fragmentSource) {
        String vs = COMMENTS.matcher(vertexSource).replaceAll(" ");
        String fs = COMMENTS.matcher(fragmentSource).replaceAll(" ");
        Set<String> written = globals(vs, es100(vs) ? "varying" : "out");
        for (String input : globals(fs, es100(fs) ? "varying" : "in")) {
            long uses = Pattern.compile("\\b" + input + "\\b").matcher(fs).results().count();
            if (uses > 1 && !written.contains(input)) {
                return input;
            }
        }
        return null;
    }

    private static boolean es100(String source) {
        Matcher m = VERSION.matcher(source);
        return !m.find() || m.group(1).equals("100");
    }

    /** Names declared at global scope with a storage qualifier (comments already removed). */
    private static Set<String> globals(String source, String qualifier) {
        // Drop preprocessor lines, then blocks (innermost first, each ending a statement),
        // parameter lists, layout qualifiers and array sizes.
        String top = source.replaceAll("(?m)^\\s*#.*$", "");
        String previous;
        do {
            previous = top;
            top = top.replaceAll("\\{[^{}]*\\}", ";");
        } while (!top.equals(previous));
        top = top.replaceAll("\\([^)]*\\)", " ").replaceAll("\\[[^\\]]*\\]", " ");
        Set<String> names = new HashSet<>();
        for (String statement : top.split(";")) {
            String[] declarators = statement.trim().split("\\s*,\\s*");
            List<String> tokens = Arrays.asList(declarators[0].split("\\s+"));
            if (tokens.size() < 3 || !tokens.contains(qualifier)) {
                continue;
            }
            names.add(tokens.get(tokens.size() - 1));
            for (int i = 1; i < declarators.length; i++) {
                names.add(declarators[i].split("\\s+")[0]);
            }
        }
        return names;
    }

    private static Path write(int type, String source) {
        try {
            if (tempDir == null) {
                tempDir = Files.createTempDirectory("glstandin");
                tempDir.toFile().deleteOnExit();
            }
            Path file = tempDir.resolve("s" + (tempCounter++) + (type == 0x8B31 ? ".vert" : ".frag"));
            Files.writeString(file, source);
            file.toFile().deleteOnExit();
            return file;
        } catch (IOException e) {
            throw new IllegalStateException("GL stand-in cannot write a shader file", e);
        }
    }

    /** {exit status, output}. Waits without giving up when the GL thread is interrupted to stop it. */
    private static String[] run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out;
            try (InputStream in = p.getInputStream()) {
                out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return new String[] {String.valueOf(p.onExit().join().exitValue()), out};
        } catch (IOException e) {
            throw new IllegalStateException("GL stand-in needs " + GLSLANG + " (Debian glslang-tools)", e);
        }
    }
}
