/*
 * Base GLSurfaceView renderer for a wallpaper scene. It keeps the camera and model matrices, the
 * detected GL capabilities and a lazily built texture cache. onSurfaceCreated reads the extensions
 * and the GL version, then casts itself to SceneWallpaperRenderer and fills that renderer's shader
 * programs, models, palette-dependent textures, baked animation textures and settings icon.
 * onSurfaceChanged resets timing, rebuilds the projection and, when enabled, recreates the eye
 * framebuffer. updateMatrices and rotateMatrix share mTempRotationMatrix as scratch space, so the
 * matrix arrays must be allocated before they are called.
 */
package app.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import com.google.android.gms.internal.ads.SourceReplacement;
import com.google.android.gms.internal.ads.GlResourceLoader;
import com.google.android.gms.internal.ads.Framebuffer;
import com.google.android.gms.internal.ads.SettingsOverlay;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Scanner;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.androidworks.nativeopengles.NativeGLES;

import app.gl.transition.PostProcessProgram;
import app.wallpaper.gl.PaletteTable;
import app.wallpaper.gl.SceneWallpaperRenderer;
import fullscreen.FullscreenProgram;
import palette.ColorPalette;
import render.shader.AlphaTestShader;
import render.shader.AnimatedShader;
import render.shader.CylinderShader;
import render.shader.DepthFadeShader;
import render.shader.FramebufferFetchDepthFadeShader;
import render.shader.LightningShader;
import render.shader.TintedGlyphShader;
import render.shader.VertexLitShader;
import search.StringSearch;
import text.Strings;

public abstract class BaseRenderer implements GLSurfaceView.Renderer {
    /**
     * GL_COLOR_ATTACHMENT0 in a one-element array.
     */
    public static final int[] COLOR_ATTACHMENT = {GLES20.GL_COLOR_ATTACHMENT0};
    public boolean mAlphaBlend;
    public boolean mbUseAlpha;
    public WallpaperService.Engine engine;
    public float OverlayOffsetY;
    public ContextProvider host;
    public float fOffsetY;
    /**
     * Filled in onSurfaceCreated; the ASTC decode-mode check reads it again later.
     */
    public String mGLExtensions;
    public String mGLRenderer;
    public boolean mbUseAEP;
    /**
     * True only when the framebuffer-fetch depth-stencil extension is reported; it decides whether
     * glowProgramFetch is built.
     */
    public boolean framebufferFetchSupported;
    /**
     * Stays 2.0 when GL_VERSION is null or holds no numbers.
     */
    public int mnGLMajorVersion;
    public int mnGLMinorVersion;
    public long mStartTime2;
    /**
     * When true, the extension list, the raw version string and the scanned version are logged.
     */
    public boolean mnGLDebug;
    /**
     * Reset together with mFrameTime on every onSurfaceChanged.
     */
    public long mStartTime;
    public long mFrameTime;
    /**
     * Honoured only when the scanned major version is 3.
     */
    public boolean mbUseEyeFB;
    public int viewportWidth;
    public int viewportHeight;
    /**
     * A value of 0 is treated as 1 when the eye framebuffer is sized.
     */
    public float fScale;
    public FloatBuffer quadVertices;
    public float[] mvpMatrix;
    public float[] projectionMatrix;
    public float[] screenMatrix;
    public float mAspect;
    public float[] mModelMatrix;
    public float[] viewMatrix;
    /**
     * Needs at least 32 floats: rotateMatrix writes the rotation to indices 0-15 and the product
     * to 16-31, and updateMatrices reuses indices 0-15 for view * model.
     */
    public float[] mTempRotationMatrix;
    /**
     * Null means the next getGlCache call builds a new cache; onSurfaceChanged sets it to null on
     * purpose.
     */
    public GlResourceLoader glCache;
    /**
     * A value of 0 means no eye texture exists yet, so there is nothing to delete.
     */
    public int mnEyeFBTexture;
    public int mnEyeFB;

    /**
     * Post-multiplies aMatrix by a rotation of angle degrees about (x, y, z), so aMatrix = aMatrix
     * * R. Matrix.multiplyMM must not write over its inputs, so the product goes to the upper half
     * of the scratch array and is copied back.
     */
    public final void rotateMatrix(float[] aMatrix, float angle, float x, float y, float z) {
        Matrix.setRotateM(this.mTempRotationMatrix, 0, angle, x, y, z);
        Matrix.multiplyMM(this.mTempRotationMatrix, 16, aMatrix, 0, this.mTempRotationMatrix, 0);
        System.arraycopy(this.mTempRotationMatrix, 16, aMatrix, 0, 16);
    }

    /**
     * The model ends up as T * S * Rx * Ry * Rz. Because each step post-multiplies, a vertex is
     * rotated about z, then y, then x, then scaled and finally translated.
     */
    public final void updateMatrices(float tx, float ty, float tz, float rx, float ry, float rz, float sx, float sy, float sz) {
        Matrix.setIdentityM(this.mModelMatrix, 0);
        Matrix.setRotateM(this.mModelMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
        rotateMatrix(this.mModelMatrix, 0.0f, 0.0f, 1.0f, 0.0f);
        Matrix.translateM(this.mModelMatrix, 0, tx, ty, tz);
        Matrix.scaleM(this.mModelMatrix, 0, sx, sy, sz);
        rotateMatrix(this.mModelMatrix, rx, 1.0f, 0.0f, 0.0f);
        rotateMatrix(this.mModelMatrix, ry, 0.0f, 1.0f, 0.0f);
        rotateMatrix(this.mModelMatrix, rz, 0.0f, 0.0f, 1.0f);
        // MVP = projection * view * model.
        // view * model goes through mTempRotationMatrix, so neither product overlaps its inputs.
        Matrix.multiplyMM(this.mTempRotationMatrix, 0, this.viewMatrix, 0, this.mModelMatrix, 0);
        Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, this.mTempRotationMatrix, 0);
    }

    /**
     * fovy is in degrees: fovy / 360 * pi is half the angle in radians. For example, fovy 90, near
     * 1 and aspect 2 give yHeight = tan(pi/4) = 1 and xWidth = 2, so the frustum spans [-2, 2] by
     * [-1, 1] at the near plane.
     */
    public static void perspective(float[] aProjM, float fovy, float aspect, float near, float far) {
        float yHeight = (float) (Math.tan(fovy / 360.0f * 3.1415925f) * near);
        float xWidth = yHeight * aspect;
        Matrix.frustumM(aProjM, 0, -xWidth, xWidth, -yHeight, yHeight, near, far);
    }

    /**
     * glGetError returns one flag per call, so this loops until it returns GL_NO_ERROR.
     * GL_INVALID_FRAMEBUFFER_OPERATION is drained but not logged.
     */
    public final void checkGlError(String op) {
        while (true) {
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                if (error != GLES20.GL_INVALID_FRAMEBUFFER_OPERATION) {
                    Log.e("LWP Renderer", op + ": glError " + error);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Built on first call and kept until glCache is set back to null. It queries
     * GL_MAX_TEXTURE_SIZE into cache.maxTextureSize, so a GL context must be current.
     */
    public final GlResourceLoader getGlCache() {
        if (this.glCache == null) {
            GlResourceLoader cache = new GlResourceLoader();
            cache.hasAstcDecodeMode = false;
            cache.maxTextureSize = 0;
            cache.textureInfos = new HashMap<>();
            new HashMap<>();
            cache.textureIds = new HashMap<>();
            int[] maxTexSize = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTexSize, 0);
            cache.maxTextureSize = maxTexSize[0];
            this.glCache = cache;
            // The cache's context comes from host, so host must be set before the first call.
            cache.context = this.host.getContext();
        }
        return this.glCache;
    }

    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        this.mGLExtensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        this.mGLRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
        this.mGLExtensions.contains("GL_IMG_texture_compression_pvrtc");
        this.mGLExtensions.contains("GL_EXT_texture_compression_s3tc");
        this.mGLExtensions.contains("GL_OES_vertex_half_float");
        this.framebufferFetchSupported = this.mGLExtensions.contains("GL_ARM_shader_framebuffer_fetch_depth_stencil");
        this.mGLExtensions.contains("GL_EXT_shader_pixel_local_storage");
        this.mGLExtensions.contains("GL_QCOM_shading_rate");
        if (this.mnGLDebug) {
            Log.d("LWP Renderer", "OpenGL ES extensions:\n" + this.mGLExtensions);
        }
        this.mnGLMajorVersion = 2;
        this.mnGLMinorVersion = 0;
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        if (version != null) {
            if (this.mnGLDebug) {
                Log.d("LWP Renderer", "Reported OpenGL ES version: \"" + version + "\"");
            }
            Scanner scanner = new Scanner(version);
            // Any run of characters that are neither digits nor apostrophes is a delimiter.
            // "OpenGL ES 3.2 v1.r26" splits into 3, 2, 1 and 26; the first two integers become
            // major 3 and minor 2, and the loop's next() calls use up the rest.
            scanner.useDelimiter("[^\\d']+");
            int i = 0;
            while (scanner.hasNext()) {
                if (scanner.hasNextInt()) {
                    if (i == 0) {
                        this.mnGLMajorVersion = scanner.nextInt();
                        i++;
                    }
                    if (i == 1 && scanner.hasNextInt()) {
                        this.mnGLMinorVersion = scanner.nextInt();
                        i++;
                    }
                }
                if (scanner.hasNext()) {
                    scanner.next();
                }
            }
            // Forces the major version to 3 whenever the string names OpenGL ES 3, and keeps the
            // scanned minor version.
            if (version.contains("OpenGL ES 3")) {
                this.mnGLMajorVersion = 3;
            }
            if (this.mnGLDebug) {
                Log.d("LWP Renderer", "Scanned version: " + this.mnGLMajorVersion + "." + this.mnGLMinorVersion);
            }
        }
        if (this.mnGLDebug) {
            Log.d("LWP Renderer", "AEP: " + (this.mbUseAEP ? "true" : false));
        }
        if (this.mGLRenderer.contains("Mali-") && this.mnGLMajorVersion == 3 && this.mnGLMinorVersion >= 2 && !this.mGLRenderer.contains("Mali-4") && !this.mGLRenderer.contains("Mali-8")) {
            this.mGLRenderer.contains("Mali-T");
        }
        long startTime = System.currentTimeMillis();
        // Throws ClassCastException unless this object is a SceneWallpaperRenderer, so every
        // loading step below writes into that subclass's fields.
        SceneWallpaperRenderer renderer = (SceneWallpaperRenderer) this;
        NativeGLES gles = renderer.nativeGles;
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        // The shading-rate flags are stored on the native GLES wrapper, which is where they are
        // read.
        gles.hasShadingRateQCOM = extensions.contains("GL_QCOM_shading_rate");
        extensions.contains("GL_EXT_multisampled_render_to_texture");
        gles.hasShadingRateEXT = extensions.contains("GL_EXT_fragment_shading_rate");

        // Shader programs; the animated variants get their own set of source replacements
        SourceReplacement[] defines = renderer.getDefines(false);
        SourceReplacement[] animatedDefines = renderer.getDefines(true);
        renderer.litProgram = new VertexLitShader(null, animatedDefines);
        new PostProcessProgram(null, defines);
        renderer.overlayProgram = new PostProcessProgram();
        new FullscreenProgram(null, defines);
        renderer.screenProgram = new FullscreenProgram();
        renderer.particlesProgram = new AnimatedShader(1);
        new app.gl.base.ShaderProgram(null, animatedDefines);
        renderer.clothProgram = new AlphaTestShader(null, animatedDefines);
        renderer.beamProgram = new CylinderShader(null, defines);
        renderer.skyProgram = new LightningShader(null, defines);
        renderer.tintProgram = new TintedGlyphShader(null, defines);
        renderer.depthProgram = new AnimatedShader(0);
        renderer.glowProgram = new DepthFadeShader(null, defines);
        // Without the extension, glowProgramFetch is left as it was.
        if (renderer.framebufferFetchSupported) {
            renderer.glowProgramFetch = new FramebufferFetchDepthFadeShader(null, defines);
        }
        if (getGlCache() != null) {
            GlResourceLoader cache = getGlCache();
            // Replaces the path-to-id map with an empty one, so no texture id cached by path
            // carries over into this surface.
            cache.textureIds = new HashMap<>();
        }
        int paletteIndex = renderer.paletteIndex;
        ColorPalette[] palettes = PaletteTable.palettes;
        ColorPalette palette = palettes[paletteIndex];
        // paletteIndex must be a valid index into PaletteTable.palettes; colorMode 6 overrides it
        // with palettes[1].
        if (renderer.colorMode == 6) {
            palette = palettes[1];
        }

        // Models: created on first use, reloaded from their path afterwards
        MeshModel skyModel = renderer.skyModel;
        ContextProvider host = renderer.host;
        if (skyModel == null) {
            // An existing model reloads from its own stored name, not from this literal path.
            renderer.skyModel = new MeshModel(host.getContext(), "models/sky");
        } else {
            String path = skyModel.name;
            skyModel.load(host.getContext(), path);
        }
        MeshModel particlesModel = renderer.particlesModel;
        if (particlesModel == null) {
            renderer.particlesModel = new MeshModel(host.getContext(), "models/particles_20");
        } else {
            String path = particlesModel.name;
            particlesModel.load(host.getContext(), path);
        }
        MeshModel clothModel = renderer.clothModel;
        if (clothModel == null) {
            renderer.clothModel = new MeshModel(host.getContext(), "models/cloth");
        } else {
            String path = clothModel.name;
            clothModel.load(host.getContext(), path);
        }
        MeshModel bodyModel = renderer.bodyModel;
        if (bodyModel == null) {
            renderer.bodyModel = new MeshModel(host.getContext(), "models/body");
        } else {
            String path = bodyModel.name;
            bodyModel.load(host.getContext(), path);
        }
        MeshModel scytheModel = renderer.scytheModel;
        if (scytheModel == null) {
            renderer.scytheModel = new MeshModel(host.getContext(), "models/scythe");
        } else {
            String path = scytheModel.name;
            scytheModel.load(host.getContext(), path);
        }
        MeshModel eyesModel = renderer.eyesModel;
        if (eyesModel == null) {
            renderer.eyesModel = new MeshModel(host.getContext(), "models/eyes");
        } else {
            String path = eyesModel.name;
            eyesModel.load(host.getContext(), path);
        }
        MeshModel stripeModel = renderer.stripeModel;
        if (stripeModel == null) {
            renderer.stripeModel = new MeshModel(host.getContext(), "models/stripe-optimized-1");
        } else {
            String path = stripeModel.name;
            stripeModel.load(host.getContext(), path);
        }
        MeshModel smokeModel = renderer.smokeModel;
        if (smokeModel == null) {
            renderer.smokeModel = new MeshModel(host.getContext(), "models/smoke100");
        } else {
            String path = smokeModel.name;
            smokeModel.load(host.getContext(), path);
        }

        // ASTC textures on OpenGL ES 3.2+, ETC2 otherwise
        if (renderer.mnGLMajorVersion == 3 && renderer.mnGLMinorVersion >= 2) {
            GlResourceLoader cache = renderer.getGlCache();
            String glExtensions = renderer.mGLExtensions;
            // cache.hasAstcDecodeMode records whether the ASTC decode-mode extension is reported. It
            // is set only on this branch and is false in a newly built cache.
            cache.hasAstcDecodeMode = StringSearch.indexOf(glExtensions, "GL_EXT_texture_compression_astc_decode_mode", 0, false) >= 0;
            MeshModel sky = renderer.skyModel;
            if (sky != null) {
                sky.textureId = renderer.getGlCache().loadAstcTexture("textures/astc/sky.astc", -1);
            }
            renderer.vignetteTexture = renderer.getGlCache().loadAstcTexture("textures/astc/vignette.astc", -1);
            MeshModel cloth = renderer.clothModel;
            if (cloth != null) {
                // The cloth and body file names include the palette's cloth and body fields, so
                // these textures follow the palette chosen above.
                cloth.textureId = renderer.getGlCache().loadAstcTexture("textures/astc/cloth-" + palette.cloth + ".astc", 10);
            }
            MeshModel body = renderer.bodyModel;
            if (body != null) {
                body.textureId = renderer.getGlCache().loadAstcTexture("textures/astc/body-" + palette.body + ".astc", 10);
            }
            MeshModel stripe = renderer.stripeModel;
            if (stripe != null) {
                stripe.textureId = renderer.getGlCache().loadAstcTexture("textures/astc/particle1.astc", -1);
            }
            MeshModel smoke = renderer.smokeModel;
            if (smoke != null) {
                smoke.textureId = renderer.getGlCache().loadAstcTexture("textures/astc/smoke.astc", -1);
            }
        } else {
            // Each ETC2 texture gets its own format: single-channel R11 EAC for sky, vignette,
            // stripe and smoke, punch-through alpha for cloth, and RGB8 for body.
            MeshModel sky = renderer.skyModel;
            if (sky != null) {
                sky.textureId = renderer.getGlCache().loadPkmTexture("textures/etc2/sky.pkm", GLES30.GL_COMPRESSED_R11_EAC, Boolean.FALSE, GLES20.GL_LINEAR);
            }
            GlResourceLoader cache = renderer.getGlCache();
            Boolean noMipmaps = Boolean.FALSE;
            renderer.vignetteTexture = cache.loadPkmTexture("textures/etc2/vignette.pkm", GLES30.GL_COMPRESSED_R11_EAC, noMipmaps, GLES20.GL_LINEAR);
            MeshModel cloth = renderer.clothModel;
            if (cloth != null) {
                cloth.textureId = renderer.getGlCache().loadPkmTexture(Strings.concat("textures/etc2/cloth-", palette.cloth, ".pkm"), GLES30.GL_COMPRESSED_RGB8_PUNCHTHROUGH_ALPHA1_ETC2, noMipmaps, GLES20.GL_LINEAR);
            }
            MeshModel body = renderer.bodyModel;
            if (body != null) {
                body.textureId = renderer.getGlCache().loadPkmTexture(Strings.concat("textures/etc2/body-", palette.body, ".pkm"), GLES30.GL_COMPRESSED_RGB8_ETC2, noMipmaps, GLES20.GL_LINEAR);
            }
            MeshModel stripe = renderer.stripeModel;
            if (stripe != null) {
                stripe.textureId = renderer.getGlCache().loadPkmTexture("textures/etc2/particle1.pkm", GLES30.GL_COMPRESSED_R11_EAC, noMipmaps, GLES20.GL_LINEAR);
            }
            MeshModel smoke = renderer.smokeModel;
            if (smoke != null) {
                smoke.textureId = renderer.getGlCache().loadPkmTexture("textures/etc2/smoke.pkm", GLES30.GL_COMPRESSED_R11_EAC, noMipmaps, GLES20.GL_LINEAR);
            }
        }
        // These three textures load as ETC2 .pkm files on both the ASTC and the ETC2 path.
        MeshModel sky = renderer.skyModel;
        if (sky != null) {
            sky.secondTextureId = renderer.getGlCache().loadPkmTexture("textures/etc2/displacement.pkm", GLES30.GL_COMPRESSED_R11_EAC, Boolean.FALSE, GLES20.GL_LINEAR);
        }
        MeshModel particles = renderer.particlesModel;
        if (particles != null) {
            particles.textureId = renderer.getGlCache().loadPkmTexture("textures/etc2/dust.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2, Boolean.TRUE, GLES20.GL_NEAREST);
        }
        MeshModel eyes = renderer.eyesModel;
        if (eyes != null) {
            eyes.secondTextureId = renderer.getGlCache().loadPkmTexture("textures/etc2/eye_alpha.pkm", GLES30.GL_COMPRESSED_R11_EAC, Boolean.FALSE, GLES20.GL_LINEAR);
        }

        // Baked animation textures for every animation
        String[] animationNames = renderer.animationNames;
        int length = animationNames.length;
        // Each index i must also be valid in clothAnimations, bodyAnimations, scytheAnimations,
        // eyesAnimations and the six texture arrays it fills. Each GridLayout gives the width and
        // height of its texture; position files (.fp16) pass 1 and normal files (.s8) pass 2.
        for (int i = 0; i < length; i++) {
            GlResourceLoader cache = renderer.getGlCache();
            String clothPositionsPath = Strings.concat("textures/anims/", animationNames[i], "/cloth-positions.rgb.fp16");
            GridLayout clothAnimation = renderer.clothAnimations[i];
            Integer clothPositions = cache.loadAnimationTexture(clothAnimation.width, clothAnimation.height, 1, clothPositionsPath);
            renderer.clothPositionTextures[i] = clothPositions;
            GlResourceLoader cache1 = renderer.getGlCache();
            String bodyPositionsPath = Strings.concat("textures/anims/", animationNames[i], "/body-positions.rgb.fp16");
            GridLayout[] bodyAnimations = renderer.bodyAnimations;
            GridLayout bodyAnimation = bodyAnimations[i];
            Integer bodyPositions = cache1.loadAnimationTexture(bodyAnimation.width, bodyAnimation.height, 1, bodyPositionsPath);
            renderer.bodyPositionTextures[i] = bodyPositions;
            GlResourceLoader cache2 = renderer.getGlCache();
            String bodyNormalsPath = Strings.concat("textures/anims/", animationNames[i], "/body-normals.rgb.s8");
            GridLayout bodyAnimation1 = bodyAnimations[i];
            Integer bodyNormals = cache2.loadAnimationTexture(bodyAnimation1.width, bodyAnimation1.height, 2, bodyNormalsPath);
            renderer.bodyNormalTextures[i] = bodyNormals;
            GlResourceLoader cache3 = renderer.getGlCache();
            String scythePositionsPath = Strings.concat("textures/anims/", animationNames[i], "/scythe-positions.rgb.fp16");
            GridLayout[] scytheAnimations = renderer.scytheAnimations;
            GridLayout scytheAnimation = scytheAnimations[i];
            Integer scythePositions = cache3.loadAnimationTexture(scytheAnimation.width, scytheAnimation.height, 1, scythePositionsPath);
            renderer.scythePositionTextures[i] = scythePositions;
            GlResourceLoader cache4 = renderer.getGlCache();
            String scytheNormalsPath = Strings.concat("textures/anims/", animationNames[i], "/scythe-normals.rgb.s8");
            GridLayout scytheAnimation1 = scytheAnimations[i];
            Integer scytheNormals = cache4.loadAnimationTexture(scytheAnimation1.width, scytheAnimation1.height, 2, scytheNormalsPath);
            renderer.scytheNormalTextures[i] = scytheNormals;
            GlResourceLoader cache5 = renderer.getGlCache();
            String eyesPositionsPath = Strings.concat("textures/anims/", animationNames[i], "/eyes.rgb.fp16");
            GridLayout eyesAnimation = renderer.eyesAnimations[i];
            Integer eyesPositions = cache5.loadAnimationTexture(eyesAnimation.width, eyesAnimation.height, 1, eyesPositionsPath);
            renderer.eyesPositionTextures[i] = eyesPositions;
        }

        // Settings icon quad and its texture, cached by path
        SettingsOverlay settingsIcon = renderer.settingsIcon;
        if (settingsIcon != null) {
            // 80 bytes hold 20 floats: four vertices of (x, y, z, u, v). The corners run
            // bottom-left, bottom-right, top-left, top-right, forming a square 0.09 wide at z =
            // -5; position(0) rewinds the buffer so readers start at the first float.
            FloatBuffer buffer = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer();
            settingsIcon.quad = buffer;
            ((Buffer) buffer.put(new float[]{-0.045f, -0.045f, -5.0f, 0.0f, 0.0f, 0.045f, -0.045f, -5.0f, 1.0f, 0.0f,
                    -0.045f, 0.045f, -5.0f, 0.0f, 1.0f, 0.045f, 0.045f, -5.0f, 1.0f, 1.0f})).position(0);
            // The texture id is stored in the path map of the icon's renderer, so it is uploaded once
            // per map.
            GlResourceLoader cache = settingsIcon.renderer.getGlCache();
            int textureId;
            if (cache.textureIds.containsKey("textures/settings.png")) {
                textureId = cache.textureIds.get("textures/settings.png");
            } else {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                textureId = textures[0];
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                // Minification uses nearest sampling and magnification uses linear; both axes
                // clamp to the edge.
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                InputStream stream = cache.openAsset("textures/settings.png");
                System.currentTimeMillis();
                Bitmap bitmap;
                // The stream is closed even when decoding throws, and an IOException from close is
                // ignored.
                try {
                    bitmap = BitmapFactory.decodeStream(stream);
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                System.currentTimeMillis();
                // Uploads level 0 with the bitmap's own format; recycle then frees the bitmap's
                // pixels, since GL now holds its copy.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                bitmap.getWidth();
                bitmap.getHeight();
                bitmap.recycle();
                cache.textureIds.put("textures/settings.png", textureId);
            }
            settingsIcon.textureId = textureId;
        }
        Log.d("LWP Renderer",
                "onSurfaceCreated loading time: " + (System.currentTimeMillis() - startTime) + " ms.");
        // The eye sits at (0, 0, -5), looks at the origin and has +y as up.
        Matrix.setLookAtM(this.viewMatrix, 0, 0.0f, 0.0f, -5.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // LEQUAL lets a fragment whose depth equals the stored depth pass, and the depth buffer
        // clears to the far value 1.
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glClearDepthf(1.0f);
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * texUnit is an index from 0, not a GL_TEXTURE* enum. The sampler uniform gets that index, and
     * glUniform1i writes to the program in use, so the target program must be current first.
     */
    public final void bindTexture(int texUnit, int texHandle, int location) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texHandle);
        GLES20.glUniform1i(location, texUnit);
    }

    public void onSurfaceChanged(GL10 unused, int width, int height) {
        this.mStartTime = System.currentTimeMillis();
        this.mFrameTime = 0;
        GLES20.glViewport(0, 0, width, height);
        float aspect = (float) width / height;
        this.mAspect = aspect;
        // Horizontal bounds are ±aspect and vertical bounds ±1 at near plane 2. For example,
        // 1080x1920 gives aspect 0.5625 and bounds of ±0.5625 by ±1.
        Matrix.frustumM(this.projectionMatrix, 0, -aspect, aspect, -1.0f, 1.0f, 2.0f, 250.0f);
        // screenMatrix maps a fixed unit square and does not follow the aspect ratio.
        Matrix.orthoM(this.screenMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, 2.0f, 250.0f);
        Math.min(width, height);
        this.viewportWidth = width;
        this.viewportHeight = height;
        // Half-width framebuffer for the eyes, scaled by fScale
        if (this.mbUseEyeFB && this.mnGLMajorVersion == 3) {
            // The eye texture and framebuffer of the previous size are deleted first.
            if (this.mnEyeFBTexture != 0) {
                getGlCache().deleteTexture("eye-fb", this.mnEyeFBTexture);
                GLES20.glDeleteFramebuffers(1, new int[]{this.mnEyeFB}, 0);
            }
            // With the cache set to null, the next getGlCache call builds a fresh cache with empty
            // maps and queries the maximum texture size again.
            this.glCache = null;
            System.gc();
            int halfWidth = this.viewportWidth / 2;
            if (this.fScale == 0.0f) {
                this.fScale = 1.0f;
            }
            // For example, 1080x1920 with fScale 0.5 gives halfWidth 540 and an eye target of
            // 270x960.
            int eyeWidth = (int) (halfWidth * this.fScale);
            int eyeHeight = (int) (this.viewportHeight * this.fScale);
            this.mnEyeFBTexture = getGlCache().createRenderTexture(eyeWidth, eyeHeight, "eye-fb");
            Framebuffer eye_buffer = new Framebuffer();
            eye_buffer.colorTexture = this.mnEyeFBTexture;
            eye_buffer.width = eyeWidth;
            eye_buffer.height = eyeHeight;
            // create() fills framebufferId, which is read only after this call.
            eye_buffer.create();
            this.mnEyeFB = eye_buffer.framebufferId;
        }
    }
}
