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
 * State lasts across tests in one sandbox (Robolectric runs @Resetter only for its own shadows):
 * call reset() in @Before, and stop GL threads at the end of a test.
 */
public final class GlState {
    public static final List<String> DEFAULT_EXTENSIONS = List.of(
            "GL_EXT_texture_compression_astc_decode_mode",
            "GL_KHR_texture_compression_astc_ldr",
            "GL_OES_vertex_half_float");
    public static final String GLSLANG = "/usr/bin/glslangValidator";

    public static final class Shader {
        public int id, type;
        public String source;
        public boolean compiled;
        public String infoLog = "";
        public boolean deleted;
    }

    public static final class Program {
        public int id;
        public final List<Integer> shaders = new ArrayList<>();
        public final Map<String, Integer> attribBindings = new HashMap<>();
        public boolean linked;
        public String infoLog = "";
        public boolean deleted;
        public String vertexSource, fragmentSource;
        /** Active uniform and attribute names (as GL accepts them, array elements included) -> location. */
        public final Map<String, Integer> uniforms = new LinkedHashMap<>();
        public final Map<String, Integer> attributes = new LinkedHashMap<>();
        /** Location -> GL type of the uniform there (GL_FLOAT_VEC4, GL_SAMPLER_2D...). */
        public final Map<Integer, Integer> uniformTypes = new HashMap<>();
        public int activeUniforms;
        /** Last values given per uniform location (ints stored as floats; a *v call's whole array at its first location). */
        public final Map<Integer, float[]> uniformValues = new HashMap<>();
    }

    public static final class TexImage {
        public int texture, target, level, internalFormat, width, height, format, type, byteSize;
        public boolean compressed, hasData;
    }

    public static final class Texture {
        public int id, target;
        public final Map<Integer, TexImage> levels = new TreeMap<>();
        public final Map<Integer, Float> params = new HashMap<>();
        public boolean mipmapsGenerated, deleted;
    }

    public static final class Attachment {
        /** The texture target given (GL_TEXTURE_2D...), the texture and its level. */
        public int target, name, level;
    }

    public static final class Framebuffer {
        public int id;
        public final Map<Integer, Attachment> attachments = new HashMap<>();
        public boolean deleted;
    }

    public static final class Buffer {
        public int id, target, size, usage;
        public boolean deleted;
    }

    public static final class AttribPointer {
        public int index, size, type, stride, offset, buffer;
        public boolean normalized;
        /** True for the java.nio.Buffer overload (client memory). */
        public boolean clientMemory;
    }

    public static final class Draw {
        public int mode, first, count, type, offset, program, framebuffer;
        public boolean indexed;
        /** Texture unit -> GL_TEXTURE_2D texture bound at the time of the draw. */
        public Map<Integer, Integer> textures;
    }

    public static final class Clear {
        public int mask, framebuffer;
        public float[] color;
    }

    public static final class Invalidate {
        public int target, framebuffer;
        public int[] attachments;
    }

    // Strings and limits a test may change before the renderer reads them.
    public static String version, renderer, vendor, shadingLanguageVersion;
    public static final List<String> extensions = new ArrayList<>();
    public static int maxTextureSize;

    // Object tables and id counters. Shaders and programs share one name space, as in GL.
    public static final Map<Integer, Shader> shaders = new HashMap<>();
    public static final Map<Integer, Program> programs = new HashMap<>();
    public static final Map<Integer, Texture> textures = new HashMap<>();
    public static final Map<Integer, Framebuffer> framebuffers = new HashMap<>();
    public static final Map<Integer, Buffer> buffers = new HashMap<>();
    public static int nextShaderOrProgram, nextTexture, nextFramebuffer, nextBuffer;

    // Bindings and fixed-function state.
    public static int currentProgram, activeTexture, boundFramebuffer;
    /** Texture unit -> (target -> texture). */
    public static final Map<Integer, Map<Integer, Integer>> boundTextures = new HashMap<>();
    /** Buffer target -> buffer. */
    public static final Map<Integer, Integer> boundBuffers = new HashMap<>();
    public static final Set<Integer> enabledCaps = new HashSet<>();
    public static final Set<Integer> enabledAttribs = new HashSet<>();
    public static final Map<Integer, AttribPointer> attribPointers = new HashMap<>();
    public static final Map<Integer, Integer> pixelStore = new HashMap<>();
    public static final int[] viewport = new int[4];
    public static final float[] clearColor = new float[4];
    public static float clearDepth;
    public static final boolean[] colorMask = new boolean[4];
    public static boolean depthMask;
    public static int depthFunc, cullFace, blendSrc, blendDst;

    // The record, in call order.
    public static final List<TexImage> uploads = new ArrayList<>();
    public static final List<Draw> draws = new ArrayList<>();
    public static final List<Clear> clears = new ArrayList<>();
    public static final List<Invalidate> invalidates = new ArrayList<>();
    /** Every error raised, also after glGetError has taken it. */
    public static final List<Integer> errorLog = new ArrayList<>();
    /** The pending error glGetError returns next (0 = none). */
    public static int error;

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
        renderer = "Stand-in GPU";
        vendor = "Stand-in";
        shadingLanguageVersion = "OpenGL ES GLSL ES 3.20";
        extensions.clear();
        extensions.addAll(DEFAULT_EXTENSIONS);
        maxTextureSize = 4096;
        shaders.clear();
        programs.clear();
        textures.clear();
        framebuffers.clear();
        buffers.clear();
        nextShaderOrProgram = nextTexture = nextFramebuffer = nextBuffer = 1;
        currentProgram = boundFramebuffer = 0;
        activeTexture = 0;
        boundTextures.clear();
        boundBuffers.clear();
        enabledCaps.clear();
        enabledCaps.add(0x0BD0); // GL_DITHER
        enabledAttribs.clear();
        attribPointers.clear();
        pixelStore.clear();
        pixelStore.put(0x0CF5, 4); // GL_UNPACK_ALIGNMENT
        pixelStore.put(0x0D05, 4); // GL_PACK_ALIGNMENT
        Arrays.fill(viewport, 0);
        Arrays.fill(clearColor, 0f);
        clearDepth = 1f;
        Arrays.fill(colorMask, true);
        depthMask = true;
        depthFunc = 0x0201; // GL_LESS
        cullFace = 0x0405; // GL_BACK
        blendSrc = 1; // GL_ONE
        blendDst = 0; // GL_ZERO
        uploads.clear();
        draws.clear();
        clears.clear();
        invalidates.clear();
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

    public static synchronized List<Clear> clears() {
        return new ArrayList<>(clears);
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

    public static synchronized String extensionString() {
        return String.join(" ", extensions);
    }

    /** Location of a uniform in a linked program, -1 if it has no active uniform of that name. */
    public static synchronized int uniformLocation(int program, String name) {
        Program p = programs.get(program);
        Integer location = p == null ? null : p.uniforms.get(name);
        return location == null ? -1 : location;
    }

    /** The values last given to a uniform (by name) of a program, or null if never set. */
    public static synchronized float[] uniform(int program, String name) {
        Program p = programs.get(program);
        Integer location = p == null ? null : p.uniforms.get(name);
        return location == null ? null : p.uniformValues.get(location);
    }

    /** The id of the linked program whose vertex or fragment source contains the text, or 0. */
    public static synchronized int programWithSource(String text) {
        for (Program p : programs.values()) {
            if (p.linked && !p.deleted && (p.vertexSource.contains(text) || p.fragmentSource.contains(text))) {
                return p.id;
            }
        }
        return 0;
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

    /** EGL contexts and surfaces created and not destroyed. */
    public static int eglLiveContexts() {
        return (Integer) egl("liveContexts");
    }

    public static int eglLiveSurfaces() {
        return (Integer) egl("liveSurfaces");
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

    static int boundTexture(int target) {
        Integer id = boundTextures.computeIfAbsent(activeTexture, u -> new HashMap<>()).get(target);
        return id == null ? 0 : id;
    }

    static Map<Integer, Integer> boundTextures2D() {
        Map<Integer, Integer> out = new TreeMap<>();
        for (Map.Entry<Integer, Map<Integer, Integer>> e : boundTextures.entrySet()) {
            Integer id = e.getValue().get(0x0DE1); // GL_TEXTURE_2D
            if (id != null && id != 0) {
                out.put(e.getKey(), id);
            }
        }
        return out;
    }

    // ---- The shader compiler: glslangValidator, results cached by sources ----

    private static final Map<String, String[]> compileCache = new HashMap<>();
    private static final Map<String, LinkResult> linkCache = new HashMap<>();
    private static Path tempDir;
    private static int tempCounter;

    static final class LinkResult {
        boolean ok;
        String log;
        /** Reflected active uniform name -> array size and GL type; active attribute names. */
        final Map<String, Integer> uniforms = new LinkedHashMap<>();
        final Map<String, Integer> uniformTypes = new HashMap<>();
        final List<String> attributes = new ArrayList<>();
    }

    /** {status "1"/"0", info log}. A source without #version is GLSL ES 1.00 (glslang's default). */
    static String[] compile(int type, String source) {
        source = emulateExtensions(source);
        String key = type + "\u0000" + source;
        String[] cached = compileCache.get(key);
        if (cached == null) {
            Path file = write(type, source);
            String[] run = run(GLSLANG, file.toString());
            String log = run[1].replace(file.toString(), "").trim();
            cached = new String[] {run[0].equals("0") ? "1" : "0", log};
            compileCache.put(key, cached);
        }
        return cached;
    }

    static LinkResult link(String vertexSource, String fragmentSource) {
        vertexSource = emulateExtensions(vertexSource);
        fragmentSource = emulateExtensions(fragmentSource);
        String key = vertexSource + "\u0000" + fragmentSource;
        LinkResult result = linkCache.get(key);
        if (result == null) {
            result = new LinkResult();
            String mismatch = interfaceMismatch(vertexSource, fragmentSource);
            if (mismatch != null) {
                result.log = "ERROR: Linking vertex and fragment stages: " + mismatch;
                linkCache.put(key, result);
                return result;
            }
            Path v = write(0x8B31, vertexSource);
            Path f = write(0x8B30, fragmentSource);
            String[] run = run(GLSLANG, "-l", "-q", v.toString(), f.toString());
            result.ok = run[0].equals("0");
            String out = run[1];
            result.log = result.ok ? "" : out.replace(v.toString(), "").replace(f.toString(), "").trim();
            if (result.ok) {
                parseReflection(out, result);
            }
            linkCache.put(key, result);
        }
        return result;
    }

    private static final String ARM_FETCH = "GL_ARM_shader_framebuffer_fetch_depth_stencil";

    /**
     * An extension the GPU lists (GlState.extensions) but glslang does not know is compiled with its
     * built-ins replaced by ones glslang has: ARM depth/stencil fetch reads the fragment's own depth.
     */
    private static String emulateExtensions(String source) {
        if (extensions.contains(ARM_FETCH) && source.contains(ARM_FETCH)) {
            source = source.replaceAll("#[ \\t]*extension[ \\t]+" + ARM_FETCH + "[ \\t]*:[ \\t]*\\w+", "")
                    .replace("gl_LastFragDepthARM", "gl_FragCoord.z")
                    .replace("gl_LastFragStencilARM", "0");
        }
        return source;
    }

    static final Pattern COMMENTS = Pattern.compile("//[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern VERSION = Pattern.compile("^\\s*#\\s*version\\s+(\\d+)", Pattern.MULTILINE);

    /** What glslang's linker lets through but GLSL ES forbids: mixed versions, unwritten fragment inputs. */
    private static String interfaceMismatch(String vertexSource, String fragmentSource) {
        String vs = COMMENTS.matcher(vertexSource).replaceAll(" ");
        String fs = COMMENTS.matcher(fragmentSource).replaceAll(" ");
        Matcher v = VERSION.matcher(vs);
        Matcher f = VERSION.matcher(fs);
        int vertexVersion = v.find() ? Integer.parseInt(v.group(1)) : 100;
        int fragmentVersion = f.find() ? Integer.parseInt(f.group(1)) : 100;
        if (vertexVersion != fragmentVersion) {
            return "GLSL ES versions differ (vertex " + vertexVersion + ", fragment " + fragmentVersion + ")";
        }
        boolean es100 = vertexVersion == 100;
        Set<String> written = globals(vs, es100 ? "varying" : "out");
        for (String input : globals(fs, es100 ? "varying" : "in")) {
            Matcher uses = Pattern.compile("\\b" + input + "\\b").matcher(fs);
            int count = 0;
            while (uses.find()) {
                count++;
            }
            if (count > 1 && !written.contains(input)) {
                return "fragment input '" + input + "' is used but not declared as a vertex output";
            }
        }
        return null;
    }

    /** Names declared at global scope with a storage qualifier (comments already removed). */
    private static Set<String> globals(String source, String qualifier) {
        StringBuilder top = new StringBuilder();
        int depth = 0;
        for (String line : source.split("\n")) {
            if (line.trim().startsWith("#")) {
                continue;
            }
            for (char c : line.toCharArray()) {
                if (c == '{') {
                    depth++;
                } else if (c == '}') {
                    depth--;
                    if (depth == 0) {
                        top.append(';');
                    }
                } else if (depth == 0) {
                    top.append(c);
                }
            }
            top.append(' ');
        }
        Set<String> names = new HashSet<>();
        for (String statement : top.toString().split(";")) {
            String[] declarators = statement.replaceAll("\\([^)]*\\)", " ").replaceAll("\\[[^\\]]*\\]", " ")
                    .trim().split("\\s*,\\s*");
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

    private static final Pattern REFLECTED = Pattern.compile("^([^:\\s]+): offset [^,]*, type ([0-9a-f]+), size (\\d+),");

    private static void parseReflection(String out, LinkResult result) {
        String section = "";
        for (String line : out.split("\n")) {
            if (line.endsWith("reflection:")) {
                section = line;
                continue;
            }
            Matcher m = REFLECTED.matcher(line.trim());
            if (!m.find()) {
                continue;
            }
            String name = m.group(1);
            if (section.startsWith("Uniform reflection")) {
                result.uniforms.put(name, Integer.parseInt(m.group(3)));
                result.uniformTypes.put(name, Integer.parseInt(m.group(2), 16));
            } else if (section.startsWith("Pipeline input") && !name.startsWith("gl_")) {
                result.attributes.add(name);
            }
        }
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

    private static String[] run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out;
            try (InputStream in = p.getInputStream()) {
                out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The GL thread may be interrupted to stop it; the compile still finishes.
            boolean interrupted = false;
            while (true) {
                try {
                    int status = p.waitFor();
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    return new String[] {String.valueOf(status), out};
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("GL stand-in needs " + GLSLANG + " (Debian glslang-tools)", e);
        }
    }
}
