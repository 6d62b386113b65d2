/*
 * Renders an animated live-wallpaper scene with OpenGL ES: a figure built from body, scythe, cloth
 * and eye meshes driven by per-animation data textures, a sky dome, point-sprite particle clouds,
 * fading smoke billboards, four beam strips, a multiplicative vignette and, in preview, a settings
 * icon. The constructor seeds timers, animation layouts and the first camera path.
 * onSurfaceChanged rebuilds the offscreen colour and depth target on GL 3 contexts. onDrawFrame
 * advances every timer and the camera controller from the time since lastFrameTime, then draws the
 * layers in a fixed order. Without framebuffer fetch, a depth-only pre-pass fills
 * offscreenDepthTexture, which glowProgram samples when drawing smoke, and colorMode picks shader
 * post-effects through getDefines and switches several layers off.
 */
package app.wallpaper.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import app.gl.BaseRenderer;
import app.gl.Color4;
import app.gl.ContextProvider;
import app.gl.FrameTimer;
import app.gl.GridLayout;
import app.gl.MeshModel;
import app.gl.Oscillator;
import app.gl.TextureInfo;
import app.gl.Vector3;

import app.gl.transition.PostProcessProgram;
import app.gl.transition.TransitionProgram;

import camera.OrbitController;

import com.google.android.gms.internal.ads.SourceReplacement;
import com.google.android.gms.internal.ads.GlResourceLoader;
import com.google.android.gms.internal.ads.FlightPath;
import com.google.android.gms.internal.ads.Framebuffer;
import com.google.android.gms.internal.ads.SettingsOverlay;

import fullscreen.FullscreenProgram;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import math.MathHelper;

import mode.ModeIndex;

import org.androidworks.nativeopengles.NativeGLES;

import palette.ColorPalette;

import program.SceneProgram;

import render.shader.AlphaTestShader;
import render.shader.AnimatedShader;
import render.shader.CylinderShader;
import render.shader.DepthFadeShader;
import render.shader.FramebufferFetchDepthFadeShader;
import render.shader.LightningShader;
import render.shader.TintedGlyphShader;
import render.shader.VertexLitShader;

/**
 * The constructor leaves the program, mesh and vignette texture fields unset, and onDrawFrame
 * dereferences them without checks, so they have to be assigned before the first frame is drawn.
 */
public final class SceneWallpaperRenderer extends BaseRenderer {
    /**
     * Offsets from the figure for smoke puffs. The first loop in onDrawFrame uses all twelve,
     * lifted by 4 in z, and the second uses the first seven, lifted by 15. The first nine form a
     * small cross around the origin at distance 0, 1 and 1.2. The last three sit lower, at y of -5
     * or -6.
     */
    public static final Vector3[] GLOW_OFFSETS;
    public LightningShader skyProgram;
    public PostProcessProgram overlayProgram;
    public AlphaTestShader clothProgram;
    public Framebuffer offscreenTarget;
    public VertexLitShader litProgram;
    public TintedGlyphShader tintProgram;
    public AnimatedShader particlesProgram;
    /**
     * When false, or when colorMode is 9, onDrawFrame zeroes lightningTimer each frame instead of
     * advancing it. A timer value of 0 gives a flash sum of 0 - 1 + 0 + 1 - 2 = -2, which clamps
     * to no lightning.
     */
    public boolean lightningEnabled;
    public FullscreenProgram screenProgram;
    public CylinderShader beamProgram;
    public AnimatedShader depthProgram;
    public DepthFadeShader glowProgram;
    public FramebufferFetchDepthFadeShader glowProgramFetch;
    /**
     * Texture multiplied over the finished frame by screenProgram, drawn with depth testing off.
     */
    public int vignetteTexture;
    /**
     * Rotation rate for camera mode 1. Each frame, onDrawFrame adds elapsed ms / 350 ×
     * rotationSpeed degrees to rotationAngle, decays the rate toward minRotationSpeed and clamps
     * it to ±30.
     */
    public float rotationSpeed;
    /**
     * Point size passed to particlesProgram, recomputed from the surface size in onSurfaceChanged.
     */
    public float pointSize;
    /**
     * Index into FlightPaths.PATHS of the path the camera is flying; pickNextScene moves it.
     */
    public int pathIndex;
    public MeshModel skyModel;
    public MeshModel stripeModel;
    public MeshModel particlesModel;
    public MeshModel clothModel;
    public MeshModel bodyModel;
    public MeshModel scytheModel;
    public MeshModel eyesModel;
    public MeshModel smokeModel;
    /**
     * Index into PaletteTable.palettes, read every frame for the eye tint, sky colour and smoke
     * colour.
     */
    public int paletteIndex;
    /**
     * Selects, from 0 to 3, the entry of animationNames and the same entry in every per-mesh
     * layout and texture array, so all four meshes play the same animation. pickNextScene and
     * onSurfaceCreated step it by 1 or 2 modulo 4, so it never keeps its previous value.
     */
    public int animationIndex;
    /**
     * Multiplies the base camera speed of 0.03 when pickNextScene starts a path; setSpeed changes
     * it.
     */
    public float speedScale;
    /**
     * Set to true in the constructor. When the decayed rotationSpeed falls below minRotationSpeed,
     * it is held at that minimum with its sign kept instead of stopping at 0.
     */
    public final boolean autoRotate;
    public float minRotationSpeed;
    public final boolean animationEnabled;
    /**
     * getDefines switches on ModeIndex.of(colorMode), while onDrawFrame tests the raw value. Modes
     * 6 and 9 hide the eyes, particles, smoke and beams, and 9 also freezes lightning. Mode 6
     * zeroes the flash and fixes sky lightning at 8.
     */
    public int colorMode;
    /**
     * World-space camera position written by updateCamera. The sky mesh is centred on it each
     * frame, so the dome stays around the viewer.
     */
    public final Vector3 cameraPosition;
    /**
     * Mode 1 orbits the origin using rotationAngle, and mode 2 follows cameraPath. Any other value
     * leaves viewMatrix and cameraPosition as they were. Only mode 2 moves on to a new path when
     * one ends.
     */
    public int cameraMode;
    /**
     * Camera controller for mode 2. pickNextScene gives it a path, speed and duration, and
     * onDrawFrame advances its progress.
     */
    public final OrbitController cameraPath;
    /**
     * Their order defines the index used in every per-mesh layout and texture array below.
     */
    public final String[] animationNames;
    /**
     * Frame layouts for the cloth animation textures, read by drawLayer for the current
     * animationIndex.
     */
    public final GridLayout[] clothAnimations;
    /**
     * Animation texture ids for the cloth, one per animation, which drawLayer binds to unit 0.
     */
    public final Integer[] clothPositionTextures;
    public final GridLayout[] bodyAnimations;
    public final Integer[] bodyPositionTextures;
    /**
     * Normal texture ids for the body, one per animation; onDrawFrame binds the current one to
     * unit 2 for litProgram.
     */
    public final Integer[] bodyNormalTextures;
    public final GridLayout[] scytheAnimations;
    public final Integer[] scythePositionTextures;
    public final Integer[] scytheNormalTextures;
    public final GridLayout[] eyesAnimations;
    public final Integer[] eyesPositionTextures;
    /**
     * A value of -1 means no texture yet. onSurfaceChanged deletes the old texture from the cache
     * only when the id is not -1, then creates one sized to the new surface.
     */
    public int offscreenColorTexture;
    /**
     * Depth texture attached to offscreenTarget and sampled by glowProgram when drawing smoke; it
     * stays -1 until the first GL 3 surface change.
     */
    public int offscreenDepthTexture;
    /**
     * Each timer is built with one float and advanced in onDrawFrame from the current and previous
     * frame times. Its value is read as a fraction of a cycle, scaled by 2π or 360 where it is
     * used.
     */
    public final Oscillator particlesRotationTimer;
    public final Oscillator particlesColorTimer;
    public final Oscillator animationTimer;
    public final Oscillator skyTimer;
    public final Oscillator skyRotationTimer;
    /**
     * A drop in this timer's value from one frame to the next, as at the end of a cycle, makes
     * onDrawFrame pick a new lightningDirection.
     */
    public final Oscillator lightningTimer;
    public final Oscillator glowPulseTimer;
    public final Oscillator beamSwayTimer;
    public final Oscillator beamWaveTimer;
    public final Oscillator sparkTimer;
    public final Oscillator sparkRotationTimer;
    /**
     * Unit vector for the lightning light, set by randomizeLightningDirection.
     */
    public final Vector3 lightningDirection;
    /**
     * Base particle colour. Each cloud scales it by its own pulse and adds it again, scaled by the
     * lightning flash.
     */
    public final Color4 particlesColor;
    /**
     * Settings icon drawn over the scene only while the wallpaper engine is in preview.
     */
    public final SettingsOverlay settingsIcon;
    /**
     * Its hasShadingRateEXT and hasShadingRateQCOM flags choose which shading-rate call is made.
     * EXT is tried first when both are set.
     */
    public final NativeGLES nativeGles;
    /**
     * Either of these flags switches applyShadingRate to its reduced rate and caps the frame rate
     * at the end of onDrawFrame: lowPowerMode caps it at 30, and reducedFrameRate alone at 42.
     */
    public boolean reducedFrameRate;
    public boolean lowPowerMode;
    /**
     * Start time of the previous frame in ms, from which the rotation decay, rotation angle and
     * timer steps measure elapsed time. onSurfaceChanged resets it, so the first frame after a
     * resize does not see a long gap.
     */
    public long lastFrameTime;
    public boolean debugFps;
    public boolean paused;
    public float renderScale;
    /**
     * Added to the field of view as zoom × 10 degrees in updateProjection.
     */
    public float zoom;
    /**
     * Orbit angle in degrees. The remainder keeps it within ±360, and its sign follows
     * rotationSpeed.
     */
    public float rotationAngle;
    /**
     * frameCount and fpsStartTime are reset in onSurfaceChanged and turned into a logged fps value
     * every 100 frames when debugFps is on.
     */
    public long frameCount;
    public long fpsStartTime;

    static {
        Vector3[] offsets = new Vector3[12];
        offsets[0] = new Vector3(0.0f, 0.0f, 0.0f);
        offsets[1] = new Vector3(0.0f, 1.0f, 0.0f);
        offsets[2] = new Vector3(0.0f, -1.0f, 0.0f);
        offsets[3] = new Vector3(1.0f, 0.0f, 0.0f);
        offsets[4] = new Vector3(-1.0f, 0.0f, 0.0f);
        offsets[5] = new Vector3(0.0f, 1.2f, 0.0f);
        offsets[6] = new Vector3(0.0f, -1.2f, 0.0f);
        offsets[7] = new Vector3(1.2f, 0.0f, 0.0f);
        offsets[8] = new Vector3(-1.2f, 0.0f, 0.0f);
        offsets[9] = new Vector3(0.0f, -6.0f, 0.0f);
        offsets[10] = new Vector3(2.0f, -5.0f, 0.0f);
        offsets[11] = new Vector3(-2.0f, -5.0f, 0.0f);
        GLOW_OFFSETS = offsets;
    }

    /**
     * Sets defaults, builds the vignette quad, animation layouts and timers, then picks the first
     * lightning direction and camera path. Programs, meshes and offscreen targets are not created
     * here.
     */
    public SceneWallpaperRenderer(Context context, ContextProvider contextProvider) {
        this.framebufferFetchSupported = false;
        this.lastFrameTime = 0L;
        this.debugFps = true;
        this.paused = false;
        this.renderScale = 1.0f;
        this.mvpMatrix = new float[16];
        this.projectionMatrix = new float[16];
        this.screenMatrix = new float[16];
        this.mModelMatrix = new float[16];
        this.viewMatrix = new float[16];
        // Holds 32 floats. The second half, from index 16, is scratch space, so matrix products
        // are never written over their own input.
        this.mTempRotationMatrix = new float[32];
        this.reducedFrameRate = false;
        this.lowPowerMode = false;
        this.zoom = 0.0f;
        this.host = contextProvider;
        // 80 bytes hold 20 floats: four vertices of x, y, z, u, v. They form a square from -1 to 1
        // at z = -5, with UVs at its corners, in triangle-strip order.
        this.quadVertices = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) this.quadVertices.put(new float[]{-1.0f, -1.0f, -5.0f, 0.0f, 0.0f, 1.0f, -1.0f, -5.0f, 1.0f, 0.0f, -1.0f, 1.0f, -5.0f, 0.0f, 1.0f, 1.0f, 1.0f, -5.0f, 1.0f, 1.0f})).position(0);
        // Records whether the device reports the OpenGL ES Android Extension Pack feature.
        this.mbUseAEP = context.getPackageManager().hasSystemFeature("android.hardware.opengles.aep");
        this.speedScale = 1.0f;
        this.autoRotate = true;
        this.minRotationSpeed = 1.0f;
        this.animationEnabled = true;
        this.colorMode = 1;
        // Replaced by updateCamera on the first frame in camera mode 1 or 2.
        this.cameraPosition = new Vector3(0.0f, 0.0f, 800.0f);
        this.cameraMode = 2;
        this.cameraPath = new OrbitController();
        this.animationNames = new String[]{"idle1", "idle2", "fly", "fly-fast"};
        // The array index matches animationNames, with frame counts 51, 51, 21 and 16. The first
        // argument of each layout equals the vertex count passed with it in onDrawFrame: 664 here,
        // 512 for body, 608 for the scythe and 36 for the eyes.
        this.clothAnimations = new GridLayout[]{new GridLayout(664, 664, 51), new GridLayout(664, 664, 51), new GridLayout(664, 664, 21), new GridLayout(664, 664, 16)};
        this.clothPositionTextures = new Integer[]{0, 0, 0, 0};
        // Body layouts pair 512 with a second size of 2535, while the cloth, scythe and eye
        // layouts use the same value twice.
        this.bodyAnimations = new GridLayout[]{new GridLayout(512, 2535, 51), new GridLayout(512, 2535, 51), new GridLayout(512, 2535, 21), new GridLayout(512, 2535, 16)};
        this.bodyPositionTextures = new Integer[]{0, 0, 0, 0};
        this.bodyNormalTextures = new Integer[]{0, 0, 0, 0};
        this.scytheAnimations = new GridLayout[]{new GridLayout(608, 608, 51), new GridLayout(608, 608, 51), new GridLayout(608, 608, 21), new GridLayout(608, 608, 16)};
        this.scythePositionTextures = new Integer[]{0, 0, 0, 0};
        this.scytheNormalTextures = new Integer[]{0, 0, 0, 0};
        this.eyesAnimations = new GridLayout[]{new GridLayout(36, 36, 51), new GridLayout(36, 36, 51), new GridLayout(36, 36, 21), new GridLayout(36, 36, 16)};
        this.eyesPositionTextures = new Integer[]{0, 0, 0, 0};
        this.offscreenColorTexture = -1;
        this.offscreenDepthTexture = -1;
        this.debugFps = false;
        this.particlesRotationTimer = new Oscillator(1.8003332E7f);
        this.particlesColorTimer = new Oscillator(2100.0f);
        this.animationTimer = new Oscillator(5000.0f);
        this.skyTimer = new Oscillator(90000.0f);
        this.skyRotationTimer = new Oscillator(350333.0f);
        this.lightningTimer = new Oscillator(3500.0f);
        this.glowPulseTimer = new Oscillator(2500.0f);
        this.beamSwayTimer = new Oscillator(4200.0f);
        this.beamWaveTimer = new Oscillator(4100.0f);
        this.sparkTimer = new Oscillator(8000.0f);
        this.sparkRotationTimer = new Oscillator(903333.0f);
        // These must be set before pickNextScene below. It reads minDuration as the lower bound
        // for the path duration and replaces speed with 0.03 × speedScale.
        this.cameraPath.speed = 0.03f;
        this.cameraPath.minDuration = 7000.0f;
        this.lightningDirection = new Vector3();
        this.particlesColor = new Color4(0.0390625f, 0.0390625f, 0.0390625f, 1.0f);
        // Gives the first frame a lightning direction, a camera path and an animation.
        // pickNextScene also advances animationIndex from 0 to 1 or 2.
        randomizeLightningDirection();
        pickNextScene();
        // The overlay keeps this renderer. onDrawFrame later reads the aspect and calls
        // bindTexture through overlay.renderer.
        this.settingsIcon = new SettingsOverlay(this);
        // initialize runs once here, before any frame reads the shading-rate flags.
        this.nativeGles = new NativeGLES();
        this.nativeGles.initialize();
    }

    /**
     * Draws one animated mesh: it sets the vertex count, binds the animation texture to unit 0 and
     * sends the frame-lookup parameters, then draws through the program. Callers must have made
     * sceneProgram current and bound any colour or normal textures to units 1 and 2 first. They
     * pass the animation timer value as progress.
     */
    public final void drawLayer(SceneProgram sceneProgram, float progress, GridLayout gridLayout, MeshModel meshModel, int texture, int vertexCount) {
        GLES20.glUniform1i(sceneProgram.getVertexCountUniform(), vertexCount);
        bindTexture(0, texture, sceneProgram.getAnimationTextureUniform());
        int paramsUniform = sceneProgram.getAnimationParamsUniform();
        // Progress from 0 to 1 spans frameCount - 1 steps, so progress 1 lands on the last frame
        // rather than one past it. For 51 frames, 0.5 lands on step 25, before invHeight and
        // halfTexelV are applied.
        float frame = gridLayout.invHeight * progress * (gridLayout.frameCount - 1) + gridLayout.halfTexelV;
        // Packs width, half a texel in u, the frame coordinate and invRows into one vec4 uniform.
        GLES20.glUniform4f(paramsUniform, gridLayout.width, gridLayout.halfTexelU, frame, gridLayout.invRows);
        GLES20.glUniform1f(sceneProgram.getInverseSizeUniform(), 1.0f / gridLayout.height);
        // Every layer is drawn with the same fixed arguments, so all four meshes share one
        // transform and stay aligned.
        sceneProgram.draw(this, meshModel, 0.0f, 0.0f, 0.0f, 0.0f, 10.0f, 10.0f, 10.0f);
    }

    /**
     * Draws a textured quad that always faces the camera. The view rotation is stripped from the
     * model-view matrix and replaced by a uniform scale, then the quad is rolled in screen space
     * and projected. The caller must have made the program current and set its colour and texture.
     */
    public final void drawBillboard(TransitionProgram program, MeshModel model, float x, float y, float z, float scaleX, float rotation) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, model.stridesBufferId);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, model.indexBufferId);
        GLES20.glEnableVertexAttribArray(program.positionAttribute);
        GLES20.glEnableVertexAttribArray(program.texCoordAttribute);
        // The 20-byte stride holds 3 position floats, then 2 texcoord floats starting at byte 12.
        GLES20.glVertexAttribPointer(program.positionAttribute, 3, GLES20.GL_FLOAT, false, 20, 0);
        GLES20.glVertexAttribPointer(program.texCoordAttribute, 2, GLES20.GL_FLOAT, false, 20, 12);
        float[] modelMatrix = this.mModelMatrix;
        Matrix.setIdentityM(modelMatrix, 0);
        // Scaling only x keeps scaleX as the length of the first column after the view multiply,
        // which is where the uniform scale is read from below.
        Matrix.translateM(modelMatrix, 0, x, y, z);
        Matrix.scaleM(modelMatrix, 0, scaleX, 1.0f, 1.0f);
        float[] view = this.viewMatrix;
        Matrix.multiplyMM(this.mvpMatrix, 0, view, 0, this.mModelMatrix, 0);
        float[] mvp = this.mvpMatrix;
        // Replace the rotation part with a uniform scale so the quad faces the camera
        float m0 = mvp[0];
        float m1 = mvp[1];
        float m2 = mvp[2];
        // Length of the first column of view × model. For a view built by setLookAtM, which has no
        // scale, this equals |scaleX|, so a puff with scaleX 0.045 becomes 0.045 on all three
        // axes. The translation in elements 12 to 14 is kept.
        float scale = (float) Math.sqrt(m2 * m2 + (m1 * m1 + m0 * m0));
        mvp[0] = scale;
        mvp[4] = 0.0f;
        mvp[8] = 0.0f;
        mvp[1] = 0.0f;
        mvp[5] = scale;
        mvp[9] = 0.0f;
        mvp[2] = 0.0f;
        mvp[6] = 0.0f;
        mvp[10] = scale;
        mvp[3] = 0.0f;
        mvp[7] = 0.0f;
        mvp[11] = 0.0f;
        // Zeroing elements 3, 7 and 11 and setting 15 to 1 keeps the bottom row affine before
        // projection.
        mvp[15] = 1.0f;
        // Rolls the camera-facing quad about the view axis by the given rotation.
        rotateMatrix(this.mvpMatrix, rotation, 0.0f, 0.0f, 1.0f);
        float[] projection = this.projectionMatrix;
        float[] result = this.mvpMatrix;
        // The product goes to 16-31 of mTempRotationMatrix first, as in rotateMatrix, so it does
        // not overlap its input.
        Matrix.multiplyMM(this.mTempRotationMatrix, 16, projection, 0, result, 0);
        System.arraycopy(this.mTempRotationMatrix, 16, result, 0, 16);
        // mvp is the same array as result, so it now holds the projected matrix.
        GLES20.glUniformMatrix4fv(program.mvpUniform, 1, false, mvp, 0);
        // Unsigned-short indices, three per triangle.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.indexCount * 3, GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }

    /**
     * Draws a mesh's indices as points at (x, y, z) with three rotations and a fixed scale of 0.16
     * on each axis. The caller sets the program, point size, colour and texture beforehand.
     */
    public final void drawParticles(AnimatedShader animatedShader, MeshModel meshModel, float x, float y, float z, float rotationX, float rotationY, float rotationZ) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, meshModel.stridesBufferId);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, meshModel.indexBufferId);
        GLES20.glEnableVertexAttribArray(animatedShader.attributeLocation);
        // Positions are read from the start of each 20-byte vertex; the remaining 8 bytes are not
        // used here.
        GLES20.glVertexAttribPointer(animatedShader.attributeLocation, 3, GLES20.GL_FLOAT, false, 20, 0);
        updateMatrices(x, y, z, rotationX, rotationY, rotationZ, 0.16f, 0.16f, 0.16f);
        GLES20.glUniformMatrix4fv(animatedShader.matrixLocation, 1, false, this.mvpMatrix, 0);
        // GL_POINTS draws every index as one point. Only the position attribute is enabled for it.
        GLES20.glDrawElements(GLES20.GL_POINTS, meshModel.indexCount * 3, GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }

    public final SourceReplacement[] getDefines(boolean useFragColor) {
        String str = useFragColor ? "fragColor" : "gl_FragColor";
        SourceReplacement[] effects;
        // Case labels are ModeIndex.of(colorMode) values, while onDrawFrame compares raw colorMode
        // numbers.
        switch (ModeIndex.of(this.colorMode)) {
            case 1:
            case 6:
                // Mid-grey 0.5, with brightness 0.1 and contrast 1.15, becomes 0.6. Grayscale
                // keeps 0.6 because its weights 0.299, 0.587 and 0.114 sum to 1.
                effects = new SourceReplacement[]{new SourceReplacement("/*UNIFORMS*/", "vec4 grayscale(in vec4 color) {\n  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n  return vec4(y, y, y, color.a);\n}\nvec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n{\n  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n}\n"), new SourceReplacement("/*POST_FRAGMENT*/", str + " = grayscale(brightnessContrast(" + str + ", 0.1, 1.15));")};
                break;
            case 2:
                // The same grey conversion, then multiplied by a warm tint. Mid-grey 0.5 becomes
                // 0.8 after brightness 0.3 and contrast 0.9, then (0.592, 0.44, 0.24) after the
                // tint.
                effects = new SourceReplacement[]{new SourceReplacement("/*UNIFORMS*/", "vec4 grayscale(in vec4 color) {\n  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n  return vec4(y, y, y, color.a);\n}\nvec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n{\n  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n}\n"), new SourceReplacement("/*POST_FRAGMENT*/", str + " = vec4(0.74, 0.55, 0.3, 1.0) * grayscale(brightnessContrast(" + str + ", 0.3, 0.9));")};
                break;
            case 3:
                // Keeps colour and raises contrast: 0.5 becomes 0.6, and 1.0 becomes 0.5 × 1.35 +
                // 0.6 = 1.275.
                effects = new SourceReplacement[]{new SourceReplacement("/*UNIFORMS*/", "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n{\n  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n}\n"), new SourceReplacement("/*POST_FRAGMENT*/", str + " = brightnessContrast(" + str + ", 0.1, 1.35);")};
                break;
            case 4:
                // Lowers contrast with no brightness change: 1.0 becomes 0.9, and 0.0 becomes 0.1.
                effects = new SourceReplacement[]{new SourceReplacement("/*UNIFORMS*/", "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n{\n  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n}\n"), new SourceReplacement("/*POST_FRAGMENT*/", str + " = brightnessContrast(" + str + ", 0.0, 0.8);")};
                break;
            case 5:
                effects = new SourceReplacement[]{new SourceReplacement("/*UNIFORMS*/", "vec4 grayscale(in vec4 color) {\n  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n  return vec4(y, y, y, color.a);\n}\nvec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n{\n  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n}\n"), new SourceReplacement("/*POST_FRAGMENT*/", str + " = grayscale(brightnessContrast(" + str + ", 220.0, 600.0));")};
                break;
            case 8:
                // Posterises: after brightness 0.15 and contrast 1.5, each channel, alpha
                // included, snaps to steps of one third. For example, 0.5 becomes 0.65, then
                // floor(0.65 × 3 + 0.5) / 3 = 2/3.
                effects = new SourceReplacement[]{new SourceReplacement("/*UNIFORMS*/", "vec4 reduceColors(in vec4 color, in float colors) {\n  return floor(color * colors + 0.5) / colors;\n}\nvec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n{\n  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n}\n"), new SourceReplacement("/*POST_FRAGMENT*/", str + " = reduceColors(brightnessContrast(" + str + ", 0.15, 1.5), 3.0);")};
                break;
            default:
                effects = new SourceReplacement[0];
                break;
        }
        return effects;
    }

    /**
     * Updates viewMatrix and cameraPosition for the current cameraMode; onDrawFrame calls it
     * before each pass.
     */
    public final void updateCamera() {
        int mode = this.cameraMode;
        Vector3 position = this.cameraPosition;
        if (mode == 1) {
            // Converts degrees to radians.
            double angle = this.rotationAngle / 360.0d * Math.PI * 2.0d;
            float sin = (float) Math.sin(angle);
            float cos = (float) Math.cos(angle);
            float cos2 = (float) Math.cos(angle * 2.0d);
            // Circles the z axis at radius 23 while the height bobs between 6 and 18 twice per
            // turn, always looking at (0, 0, 12) with z up. At rotationAngle 90, the camera sits
            // at (23, 0, 6).
            float x = position.x = sin * 23.0f;
            float y = position.y = cos * 23.0f;
            float z = position.z = cos2 * 6.0f + 12.0f;
            Matrix.setLookAtM(this.viewMatrix, 0, x, y, z, 0.0f, 0.0f, 12.0f, 0.0f, 0.0f, 1.0f);
        } else if (mode == 2) {
            OrbitController controller = this.cameraPath;
            // Assigns the controller's own array instead of copying it, so after this both fields
            // refer to one matrix.
            this.viewMatrix = controller.viewMatrix;
            Vector3 pathPosition = controller.position;
            position.x = pathPosition.x;
            position.y = pathPosition.y;
            position.z = pathPosition.z;
        }
    }

    /**
     * Starts the next camera flight. It picks a different path and direction, resets the
     * controller to the start with a duration derived from the path length, and picks a new
     * animation.
     */
    public final void pickNextScene() {
        FlightPath[] paths = FlightPaths.PATHS;
        int length = paths.length;
        // Adds an offset from 1 to length - 2, so the new path is neither the current one nor the
        // one just before it in the array. With 5 paths, the offset is 1, 2 or 3.
        this.pathIndex = (this.pathIndex + 1 + (int) (Math.random() * (length - 2))) % length;
        // Half the time the path is flown from end to start.
        boolean reversed = Math.random() < 0.5d;
        OrbitController controller = this.cameraPath;
        controller.reversed = reversed;
        controller.speed = 0.03f * this.speedScale;
        FlightPath path = paths[this.pathIndex];
        controller.path = path;
        Vector3 start = path.start.position;
        Vector3 end = path.end.position;
        double dx = Math.pow(end.x - start.x, 2.0d);
        double dxy = Math.pow(end.y - start.y, 2.0d) + dx;
        // Duration is the straight-line distance between the endpoints divided by speed, but never
        // below minDuration. With speed 0.03, 300 units give 10000 and 150 units give 5000, which
        // is raised to 7000. onDrawFrame adds elapsed ms / duration to progress, so this value is
        // in ms.
        controller.duration = Math.max((float) Math.sqrt(Math.pow(end.z - start.z, 2.0d) + dxy) / controller.speed, controller.minDuration);
        // A lastTime of 0 makes the next onDrawFrame only stamp the time without advancing
        // progress, so time before the path starts is not counted.
        controller.lastTime = 0L;
        controller.progress = 0.0d;
        controller.progressFloat = 0.0f;
        controller.update();
        // Adds 1 or 2 modulo 4, so the animation always changes; from 3 it goes to 0 or 1.
        this.animationIndex = (this.animationIndex + 1 + (int) (Math.random() * 2)) % 4;
    }

    /** Picks a uniformly distributed random direction on the unit sphere. */
    public final void randomizeLightningDirection() {
        // Drawing the height uniformly works because equal-thickness height bands cover equal
        // areas of the sphere. A height of 0.6 gives a ring of radius 0.8.
        double azimuth = Math.random() * 2.0d * Math.PI;
        double height = Math.random() * 2.0d - 1.0d;
        double radius = Math.sqrt(1.0d - height * height);
        float x = (float) (Math.cos(azimuth) * radius);
        Vector3 direction = this.lightningDirection;
        direction.x = x;
        direction.y = (float) (Math.sin(azimuth) * radius);
        direction.z = (float) height;
    }

    /**
     * Rebuilds projectionMatrix each pass. It uses 60 degrees of field of view for landscape or
     * square surfaces and 80 for portrait, plus zoom × 10, with near 1 and far 110. A portrait
     * surface at zoom 0.5 gets 85 degrees. A zero height falls back to aspect 1. This replaces the
     * projection set in onSurfaceChanged before anything is drawn.
     */
    public final void updateProjection() {
        int width = this.viewportWidth;
        int height = this.viewportHeight;
        float aspect = height > 0 ? (float) width / height : 1.0f;
        float fov = width >= height ? 60.0f : 80.0f;
        float adjustedFov = this.zoom * 10 + fov;
        BaseRenderer.perspective(this.projectionMatrix, adjustedFov, aspect, 1.0f, 110.0f);
    }

    /**
     * The new speed becomes the minimum rotation speed at once, but reaches the camera only on the
     * next path. Jumping progress to 0.99 ends the current flight soon: on a 10000 ms path, about
     * 100 ms remain.
     */
    public final void setSpeed(float speed) {
        this.speedScale = speed;
        this.minRotationSpeed = speed;
        OrbitController controller = this.cameraPath;
        controller.progress = 0.99d;
        controller.progressFloat = 0.99f;
        controller.update();
    }

    /**
     * Draws one frame. It advances rotation, timers and camera from the elapsed time, then
     * optionally runs the depth pre-pass. It then draws cloth, body and scythe, eyes, sky,
     * particles, smoke, beams, the vignette and the preview overlay, and finally limits the frame
     * rate. Later layers rely on depth and blend state left by earlier ones, so the order matters.
     */
    @Override
    public final void onDrawFrame(GL10 glUnused) {
        // This single reading drives every timer, the camera controller and lastFrameTime, so all
        // layers see the same instant.
        long currentTimeMillis = System.currentTimeMillis();
        float speed = this.rotationSpeed;
        // A speed of exactly ±1 is left alone. Any other value decays by 1 - elapsed/600 each
        // frame, so 20 over a 16 ms frame becomes about 19.47. Once its size drops below
        // minRotationSpeed, it snaps to ±minRotationSpeed, or to 0 without autoRotate. With the
        // default minimum of 1, that snap ends the decay.
        if (speed != 1.0f && speed != -1.0f) {
            float abs = Math.abs(this.rotationSpeed = (1.0f - (System.currentTimeMillis() - this.lastFrameTime) / 600.0f) * speed);
            float minSpeed = this.minRotationSpeed;
            float target = minSpeed * 1.0f;
            if (abs < target) {
                if (this.autoRotate) {
                    if (this.rotationSpeed < 0.0f) {
                        target = minSpeed * -1.0f;
                    }
                } else {
                    target = 0.0f;
                }
                this.rotationSpeed = target;
            }
        }
        // Caps the spin at 30 in either direction.
        if (Math.abs(this.rotationSpeed) > 30.0f) {
            this.rotationSpeed = this.rotationSpeed < 0.0f ? -30.0f : 30.0f;
        }
        float angle = this.rotationAngle;
        long now = System.currentTimeMillis();
        long lastTime = this.lastFrameTime;
        // At speed 1 the angle grows by 1 degree per 350 ms, a full orbit in 126 s; a 16 ms frame
        // adds about 0.046 degrees.
        this.rotationAngle = ((now - lastTime) / 350.0f * this.rotationSpeed + angle) % 360.0f;
        Oscillator lightningTimer = this.lightningTimer;
        // Kept from before the update so that a drop, meaning the timer wrapped, can be detected
        // below.
        float previousLightning = (float) lightningTimer.value;
        if (this.lightningEnabled && this.colorMode != 9) {
            lightningTimer.update(currentTimeMillis, lastTime);
        } else {
            lightningTimer.value = 0.0d;
        }
        Oscillator skyTimer = this.skyTimer;
        // All remaining timers advance every frame regardless of mode.
        skyTimer.update(currentTimeMillis, lastTime);
        Oscillator skyRotationTimer = this.skyRotationTimer;
        skyRotationTimer.update(currentTimeMillis, lastTime);
        Oscillator animationTimer = this.animationTimer;
        animationTimer.update(currentTimeMillis, lastTime);
        Oscillator glowPulseTimer = this.glowPulseTimer;
        glowPulseTimer.update(currentTimeMillis, lastTime);
        Oscillator beamSwayTimer = this.beamSwayTimer;
        beamSwayTimer.update(currentTimeMillis, lastTime);
        Oscillator beamWaveTimer = this.beamWaveTimer;
        beamWaveTimer.update(currentTimeMillis, lastTime);
        Oscillator sparkTimer = this.sparkTimer;
        sparkTimer.update(currentTimeMillis, lastTime);
        Oscillator sparkRotationTimer = this.sparkRotationTimer;
        sparkRotationTimer.update(currentTimeMillis, lastTime);
        Oscillator particlesRotationTimer = this.particlesRotationTimer;
        particlesRotationTimer.update(currentTimeMillis, lastTime);
        Oscillator particlesColorTimer = this.particlesColorTimer;
        particlesColorTimer.update(currentTimeMillis, lastTime);
        OrbitController controller = this.cameraPath;
        long lastUpdate = controller.lastTime;
        // Progress grows by elapsed ms / duration and is clamped to 1, so a 16 ms frame on a 10000
        // ms path adds 0.0016. A lastTime of 0, as after pickNextScene, skips the step once.
        if (lastUpdate != 0L) {
            double progress = controller.progress;
            controller.progress = (double) (currentTimeMillis - lastUpdate) / controller.duration + progress;
            if (controller.progress > 1.0d) {
                controller.progress = 1.0d;
            }
        }
        controller.progressFloat = (float) controller.progress;
        controller.lastTime = currentTimeMillis;
        controller.update();
        // Only flight-path mode moves on to a new path. In orbit mode the controller stays parked
        // at the end of its path.
        if (controller.progressFloat == 1.0f && this.cameraMode == 2) {
            pickNextScene();
        }
        // Each time the lightning timer wraps around, a new random lightning direction is chosen.
        if ((float) lightningTimer.value < previousLightning) {
            randomizeLightningDirection();
        }
        System.currentTimeMillis();
        GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
        // Sets the same rate that applyShadingRate uses as its full rate, before the pre-pass. The
        // EXT call is tried before the QCOM one, and with neither extension nothing is set.
        NativeGLES gles = this.nativeGles;
        if (gles.hasShadingRateEXT) {
            gles.glShadingRateEXT(38566);
        } else if (gles.hasShadingRateQCOM) {
            gles.glShadingRateQCOM(38566);
        }
        Integer[] clothPositionTextures = this.clothPositionTextures;
        GridLayout[] clothAnimations = this.clothAnimations;
        Integer[] scythePositionTextures = this.scythePositionTextures;
        GridLayout[] scytheAnimations = this.scytheAnimations;
        Integer[] bodyPositionTextures = this.bodyPositionTextures;
        GridLayout[] bodyAnimations = this.bodyAnimations;
        // With framebuffer fetch, this block is skipped and the smoke uses glowProgramFetch, which
        // gets no depth texture. Otherwise the body, scythe and cloth fill offscreenDepthTexture
        // here for glowProgram to sample.
        if (!this.framebufferFetchSupported) {
            // Depth pre-pass into the offscreen framebuffer
            GLES20.glColorMask(false, false, false, false);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.offscreenTarget.framebufferId);
            GLES20.glViewport(0, 0, this.offscreenTarget.width, this.offscreenTarget.height);
            GLES20.glDepthMask(true);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            // With the colour mask off, this clear only resets depth.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // Camera and projection must be current before the pre-pass draws; the main pass
            // recomputes them from the same state.
            updateCamera();
            updateProjection();
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_BACK);
            this.depthProgram.useProgram();
            // Body and scythe go through depthProgram. The cloth needs clothProgram with its
            // colour texture on unit 1.
            drawLayer(this.depthProgram, (float) animationTimer.value, bodyAnimations[this.animationIndex], this.bodyModel, bodyPositionTextures[this.animationIndex], 512);
            drawLayer(this.depthProgram, (float) animationTimer.value, scytheAnimations[this.animationIndex], this.scytheModel, scythePositionTextures[this.animationIndex], 608);
            // The cloth is drawn with culling off so both of its faces show; culling is switched
            // back on afterwards.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            this.clothProgram.useProgram();
            bindTexture(1, this.clothModel.textureId, this.clothProgram.textureUniform);
            drawLayer(this.clothProgram, (float) animationTimer.value, clothAnimations[this.animationIndex], this.clothModel, clothPositionTextures[this.animationIndex], 664);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            // Only the depth attachment is needed afterwards, so the colour attachment, masked off
            // anyway, is discarded. The call is only made on GL 3.
            if (this.mnGLMajorVersion == 3) {
                GLES30.glInvalidateFramebuffer(GLES20.GL_FRAMEBUFFER, 1, BaseRenderer.COLOR_ATTACHMENT, 0);
            }
        }
        // Returns to the default framebuffer at full surface size. The colour mask must be
        // restored because the pre-pass turned it off.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, this.viewportWidth, this.viewportHeight);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glColorMask(true, true, true, true);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        updateCamera();
        updateProjection();
        // Palette used for this frame's eye tint, sky and smoke colours.
        ColorPalette[] palettes = PaletteTable.palettes;
        ColorPalette palette = palettes[this.paletteIndex];
        float lightning;
        if (this.colorMode == 6) {
            lightning = 0.0f;
        } else {
            // Sums four sines and cosines of the timer phase at different frequencies and
            // subtracts 2. The result is positive only in short moments when they line up, and its
            // positive part is the flash strength. Mode 6 forces no flash.
            double phase = (float) lightningTimer.value * 6.283185307179586d;
            double wave = Math.sin(phase * 0.2d) - Math.cos(2.34d * phase);
            double wave2 = Math.sin(15.13d * phase) + wave;
            double flash = Math.cos(phase * 23.55d) + wave2 - 2.0d;
            lightning = flash > 0.0d ? (float) flash : 0.0f;
        }
        // The eye tint pulses from 0.125 to 1.125. A timer value of 0.25 gives a sine of 1 and the
        // top value.
        float glowPulse = (float) ((Math.sin((float) glowPulseTimer.value * 6.283185307179586d) + 1) * 0.5d + 0.125d);
        // Uses the full rate for the figure, and the reduced rate in low-power modes.
        applyShadingRate(38566, 38569);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(true);
        // The cloth is drawn again here, this time for colour, with culling off.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        this.clothProgram.useProgram();
        bindTexture(1, this.clothModel.textureId, this.clothProgram.textureUniform);
        drawLayer(this.clothProgram, (float) animationTimer.value, clothAnimations[this.animationIndex], this.clothModel, clothPositionTextures[this.animationIndex], 664);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        this.litProgram.useProgram();
        // During a flash, the body and scythe are lit white from lightningDirection at the flash
        // strength. Otherwise the light comes from (0, 0, -1) at intensity 0.7 with a negative
        // colour: -1 by default, -0.25 in mode 3 and -0.5 in mode 5.
        if (lightning > 0.0f) {
            Vector3 direction = this.lightningDirection;
            GLES20.glUniform4f(this.litProgram.lightDirectionLocation, direction.x, direction.y, direction.z, 0.0f);
            GLES20.glUniform4f(this.litProgram.lightColorLocation, 1.0f, 1.0f, 1.0f, 0.0f);
            GLES20.glUniform1f(this.litProgram.lightIntensityLocation, lightning);
        } else {
            GLES20.glUniform4f(this.litProgram.lightDirectionLocation, 0.0f, 0.0f, -1.0f, 0.0f);
            int mode = this.colorMode;
            if (mode == 5) {
                GLES20.glUniform4f(this.litProgram.lightColorLocation, -0.5f, -0.5f, -0.5f, 0.0f);
            } else if (mode == 3) {
                GLES20.glUniform4f(this.litProgram.lightColorLocation, -0.25f, -0.25f, -0.25f, 0.0f);
            } else {
                GLES20.glUniform4f(this.litProgram.lightColorLocation, -1.0f, -1.0f, -1.0f, 0.0f);
            }
            GLES20.glUniform1f(this.litProgram.lightIntensityLocation, 0.7f);
        }
        // The colour texture goes on unit 1, normals on unit 2, and animation data on unit 0
        // through drawLayer. The scythe keeps the body's colour texture bound and only swaps the
        // normals.
        bindTexture(1, this.bodyModel.textureId, this.litProgram.textureUniform);
        bindTexture(2, this.bodyNormalTextures[this.animationIndex], this.litProgram.normalsLocation);
        drawLayer(this.litProgram, (float) animationTimer.value, bodyAnimations[this.animationIndex], this.bodyModel, bodyPositionTextures[this.animationIndex], 512);
        bindTexture(2, this.scytheNormalTextures[this.animationIndex], this.litProgram.normalsLocation);
        drawLayer(this.litProgram, (float) animationTimer.value, scytheAnimations[this.animationIndex], this.scytheModel, scythePositionTextures[this.animationIndex], 608);
        // Eye glow keeps the depth test but writes no depth, so the figure hides it without it
        // blocking later layers.
        GLES20.glDepthMask(false);
        this.tintProgram.useProgram();
        int tintMode = this.colorMode;
        // Uses the palette tint times the pulse, alpha included. Modes 2 and 3 use grey at a
        // quarter of the pulse instead, for example 0.28125 at the top pulse of 1.125.
        if (tintMode != 2 && tintMode != 3) {
            Color4 tint = palette.tintColor;
            GLES20.glUniform4f(this.tintProgram.tintColorUniform, tint.r * glowPulse, tint.g * glowPulse, tint.b * glowPulse, tint.a * glowPulse);
        } else {
            float dimmed = glowPulse * 0.25f;
            GLES20.glUniform4f(this.tintProgram.tintColorUniform, dimmed, dimmed, dimmed, dimmed);
        }
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Additive blending, so the glow only brightens.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        bindTexture(1, this.eyesModel.secondTextureId, this.tintProgram.textureUniform);
        int glowMode = this.colorMode;
        if (glowMode != 6 && glowMode != 9) {
            drawLayer(this.tintProgram, (float) animationTimer.value, this.eyesAnimations[this.animationIndex], this.eyesModel, this.eyesPositionTextures[this.animationIndex], 36);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        // Uses a reduced rate for the sky, and a lower one in low-power modes.
        applyShadingRate(38569, 38574);
        // The sky is drawn after the opaque meshes with depth writes off, so the depth test limits
        // it to pixels they did not cover.
        GLES20.glDepthMask(false);
        this.skyProgram.useProgram();
        bindTexture(0, this.skyModel.textureId, this.skyProgram.textureUniform);
        bindTexture(1, this.skyModel.secondTextureId, this.skyProgram.displacementLocation);
        Color4 skyColor = palette.skyColor;
        GLES20.glUniform4f(this.skyProgram.colorLocation, skyColor.r, skyColor.g, skyColor.b, 1.0f);
        GLES20.glUniform1f(this.skyProgram.timeLocation, (float) skyTimer.value);
        // Mode 6 fixes sky lightning at 8. Otherwise it is 5 × flash, which is 0 when there is no
        // flash.
        if (this.colorMode == 6) {
            GLES20.glUniform1f(this.skyProgram.lightningLocation, 8.0f);
        } else {
            GLES20.glUniform1f(this.skyProgram.lightningLocation, 5.0f * lightning);
        }
        GLES20.glUniform4f(this.skyProgram.lightningExponentLocation, 3.3f, 3.3f, 3.3f, 3.3f);
        PostProcessProgram skyShader = this.skyProgram;
        MeshModel sky = this.skyModel;
        Vector3 position = this.cameraPosition;
        float skyX = position.x;
        float skyY = position.y;
        float skyZ = position.z;
        // Turns the dome once about z per skyRotationTimer cycle, centred on the camera.
        float skyRotation = (float) skyRotationTimer.value * 360.0f;
        // The sky mesh uses half-float vertex data
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, sky.stridesBufferId);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, sky.indexBufferId);
        GLES20.glEnableVertexAttribArray(skyShader.positionAttribute);
        GLES20.glEnableVertexAttribArray(skyShader.texCoordAttribute);
        // Position takes 3 halfs (6 bytes) and UV takes 2 halfs starting at byte 6, inside a
        // 12-byte stride.
        GLES20.glVertexAttribPointer(skyShader.positionAttribute, 3, GLES30.GL_HALF_FLOAT, false, 12, 0);
        GLES20.glVertexAttribPointer(skyShader.texCoordAttribute, 2, GLES30.GL_HALF_FLOAT, false, 12, 6);
        updateMatrices(skyX, skyY, skyZ, 0.0f, 0.0f, skyRotation, 1.0f, 1.0f, 1.0f);
        GLES20.glUniformMatrix4fv(skyShader.mvpUniform, 1, false, this.mvpMatrix, 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, sky.indexCount * 3, GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
        // Returns to the figure's rates for the particles.
        applyShadingRate(38566, 38569);
        // Particle clouds blend additively. Each of the four uses the color pulse shifted by 0, 0.3,
        // 0.5 or 0.6 of a cycle, plus the base color scaled by the lightning flash.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        int particlesMode = this.colorMode;
        if (particlesMode != 6 && particlesMode != 9) {
            // The second cloud spins twice as fast and in the other direction. The other clouds
            // reuse the same angles with their signs swapped.
            float rotation = (float) particlesRotationTimer.value;
            float angle1 = rotation * 360.0f * 57.2958f;
            float angle2 = -rotation * 360.0f * 57.2958f * 2.0f;
            // Each pulse runs from 0 to 1. At a timer value of 0.25, the first pulse is 1 and the
            // third, half a cycle later, is 0.
            float pulse1 = (float) (Math.sin((float) particlesColorTimer.value * 6.283185307179586d) / 2.0d + 0.5d);
            float pulse2 = (float) (Math.sin(((float) particlesColorTimer.value + 0.3d) * 6.283185307179586d) / 2.0d + 0.5d);
            float pulse3 = (float) (Math.sin(((float) particlesColorTimer.value + 0.5d) * 6.283185307179586d) / 2.0d + 0.5d);
            float pulse4 = (float) (Math.sin(((float) particlesColorTimer.value + 0.6d) * 6.283185307179586d) / 2.0d + 0.5d);
            this.particlesProgram.useProgram();
            bindTexture(0, this.particlesModel.textureId, this.particlesProgram.samplerLocation);
            GLES20.glUniform1f(this.particlesProgram.sizeLocation, this.pointSize);
            Color4 color = this.particlesColor;
            // Each channel is base × pulse + base × flash, with alpha left at the base alpha. With
            // base 0.039, pulse 1 and flash 0.5, a channel gets about 0.059.
            float flashR = color.r * lightning;
            float green = color.g;
            float flashG = green * lightning;
            float blue = color.b;
            float flashB = lightning * blue;
            float red = color.r;
            float alpha = color.a;
            GLES20.glUniform4f(this.particlesProgram.colorLocation, red * pulse1 + flashR, green * pulse1 + flashG, pulse1 * blue + flashB, alpha);
            // Four clouds at heights 11 to 14 with differing rotations, all drawn from the same
            // mesh.
            drawParticles(this.particlesProgram, this.particlesModel, 0.0f, 2.0f, 11.0f, angle1, angle2, angle1);
            GLES20.glUniform4f(this.particlesProgram.colorLocation, red * pulse2 + flashR, green * pulse2 + flashG, blue * pulse2 + flashB, alpha);
            float negatedAngle1 = -angle1;
            drawParticles(this.particlesProgram, this.particlesModel, 1.0f, -2.0f, 12.0f, angle2, negatedAngle1, angle2);
            GLES20.glUniform4f(this.particlesProgram.colorLocation, red * pulse3 + flashR, green * pulse3 + flashG, blue * pulse3 + flashB, alpha);
            float negatedAngle2 = -angle2;
            drawParticles(this.particlesProgram, this.particlesModel, 3.0f, -1.0f, 13.0f, negatedAngle2, negatedAngle1, negatedAngle2);
            GLES20.glUniform4f(this.particlesProgram.colorLocation, red * pulse4 + flashR, green * pulse4 + flashG, blue * pulse4 + flashB, alpha);
            drawParticles(this.particlesProgram, this.particlesModel, 2.0f, -2.0f, 14.0f, negatedAngle1, negatedAngle1, angle2);
        }
        // Smoke is blended by adding the source colour in full and scaling the destination by one
        // minus source alpha. Both faces are drawn.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        applyShadingRate(38569, 38574);
        int sparkMode = this.colorMode;
        if (sparkMode != 6 && sparkMode != 9) {
            ColorPalette sparkPalette = palettes[this.paletteIndex];
            TransitionProgram sparkProgram;
            // Without framebuffer fetch, the depth-fading program gets the pre-pass depth texture
            // on unit 2 and the reciprocal of each viewport dimension, for example 1/1080.
            if (!this.framebufferFetchSupported) {
                sparkProgram = this.glowProgram;
                sparkProgram.useProgram();
                bindTexture(2, this.offscreenDepthTexture, this.glowProgram.depthLocation);
                GLES20.glUniform2f(this.glowProgram.viewportSizeLocation, 1.0f / this.viewportWidth, 1.0f / this.viewportHeight);
            } else {
                sparkProgram = this.glowProgramFetch;
                sparkProgram.useProgram();
            }
            sparkProgram.useProgram();
            // The third value equals the second minus the first.
            GLES20.glUniform3f(sparkProgram.uCameraRangeLocation, 2.0f, 111.0f, 109.0f);
            GLES20.glUniform1f(sparkProgram.uTransitionSizeLocation, 0.01f);
            bindTexture(0, this.smokeModel.textureId, sparkProgram.textureUniform);
            checkGlError("2");
            Vector3[] offsets = GLOW_OFFSETS;
            // Twelve rising puffs, one per GLOW_OFFSETS entry.
            for (int index = 0; index < 12; index++) {
                Vector3 offset = offsets[index];
                // Offsetting by index × 13.37 staggers the puffs in time. At timer 0.2, puff 1 has
                // phase 13.57 % 1 = 0.57.
                double phase = (index * 13.37d + (float) sparkTimer.value) % 1.0d;
                double spin = (float) sparkRotationTimer.value;
                // Even puffs turn one way and odd ones the other, each shifted by index × 35
                // before scaling.
                double direction = index % 2 == 0 ? 360.0d : -360.0d;
                double rotation = (spin * direction + index * 35) * 57.2958d;
                float x = offset.x;
                float y = offset.y;
                float z = offset.z + 4.0f;
                float t = (float) phase;
                float fadeIn = MathHelper.smoothstep(0.0f, 0.4f, t);
                // Alpha fades in over the first 40% of a cycle and out over the last 30%. At phase
                // 0.2 it is 0.5 × 1 = 0.5.
                float alpha = (1.0f - MathHelper.smoothstep(0.7f, 1.0f, t)) * fadeIn;
                Color4 sparkColor = sparkPalette.sparkColor;
                GLES20.glUniform4f(sparkProgram.colorLocation, sparkColor.r, sparkColor.g, sparkColor.b, sparkColor.a * alpha);
                // Each puff rises 16 units over a cycle from offset z + 4 while its size grows
                // from 0 to 0.09.
                drawBillboard(sparkProgram, this.smokeModel, x, y, 16.0f * t + z, (float) (phase * 0.09d), (float) rotation);
            }
            // A second set of seven puffs uses the first seven offsets. Each starts at z + 15 and
            // sinks 10.4 units per cycle, at up to 0.6 alpha and 1.4 times the size.
            for (int index = 0; index < 7; index++) {
                Vector3 offset = offsets[index];
                double phase = (index * 13.37d + (float) sparkTimer.value) % 1.0d;
                double rotation = ((float) sparkRotationTimer.value * (index % 2 == 0 ? 360.0d : -360.0d) + index * 35) * 57.2958d;
                float x = offset.x;
                float y = offset.y;
                float z = offset.z + 15.0f;
                float t = (float) phase;
                float fadeIn = MathHelper.smoothstep(0.0f, 0.4f, t) * 0.6f;
                float alpha = (1.0f - MathHelper.smoothstep(0.7f, 1.0f, t)) * fadeIn;
                Color4 sparkColor = sparkPalette.sparkColor;
                GLES20.glUniform4f(sparkProgram.colorLocation, sparkColor.r, sparkColor.g, sparkColor.b, sparkColor.a * alpha);
                drawBillboard(sparkProgram, this.smokeModel, x, y, t * 16.0f * -0.65f + z, (float) (phase * 0.09d * 1.4d), (float) rotation);
            }
        }
        int beamMode = this.colorMode;
        // Four translucent dark strips share the stripe texture. Each gets its own radius, and the
        // sway and wave timers shift its draw arguments over time.
        if (beamMode != 6 && beamMode != 9) {
            float sway = (float) beamSwayTimer.value;
            float wave = (float) beamWaveTimer.value;
            this.beamProgram.useProgram();
            GLES20.glUniform4f(this.beamProgram.colorLocation, 0.05f, 0.05f, 0.05f, 0.35f);
            bindTexture(0, this.stripeModel.textureId, this.beamProgram.textureUniform);
            double wavePosition = wave;
            double wavePhase = wavePosition * 6.283185307179586d;
            // Beam radii swing over 9–15, 9.5–15.5, 4–10 and 8–14. lengthToRadius is 0.3 divided
            // by the radius, so lengthToRadius × radius stays at 0.3, with the sign flipped for the
            // last two beams.
            float radius1 = (float) ((Math.sin(wavePhase) + 1.0d) * 3.0d + 9.0d);
            GLES20.glUniform1f(this.beamProgram.radiusLocation, radius1);
            GLES20.glUniform1f(this.beamProgram.lengthToRadiusLocation, 0.3f / radius1);
            double swayPosition = sway;
            this.beamProgram.draw(this, this.stripeModel, (float) (Math.sin(swayPosition * Math.PI * 4.0d) * 0.4d + 12.0d), 11.45916f, 17.18874f,
                    (float) ((1.5d - swayPosition) * 6.283185307179586d) * 57.2958f, 1.0f, 1.0f,
                    (float) (Math.sin(wavePhase) * 0.06d + 0.18d));
            float radius2 = (float) ((Math.sin((wavePosition + 0.3d) * 6.283185307179586d) + 1.0d) * 3.0d + 9.5d);
            GLES20.glUniform1f(this.beamProgram.radiusLocation, radius2);
            GLES20.glUniform1f(this.beamProgram.lengthToRadiusLocation, 0.3f / radius2);
            this.beamProgram.draw(this, this.stripeModel, (float) (10.0d - Math.sin((swayPosition + 0.3d) * Math.PI * 4) * 0.4d), -5.72958f,
                    17.18874f, (float) ((0.73d - swayPosition) * 6.283185307179586d) * 57.2958f, 1.0f, 1.0f,
                    (float) (Math.sin(wavePhase) * 0.06d + 0.2d));
            float radius3 = (float) (10.0d - (Math.sin((0.55d + wavePosition) * 6.283185307179586d) + 1.0d) * 3.0d);
            GLES20.glUniform1f(this.beamProgram.radiusLocation, radius3);
            GLES20.glUniform1f(this.beamProgram.lengthToRadiusLocation, -0.3f / radius3);
            this.beamProgram.draw(this, this.stripeModel, (float) (Math.sin((swayPosition + 0.6d) * Math.PI * 4.0d) * 0.3d + 15.0d), -11.45916f,
                    -17.18874f, (float) (swayPosition * 6.283185307179586d) * 57.2958f, 1.0f, 1.0f,
                    (float) (Math.sin(wavePhase) * 0.06d + 0.2d));
            float radius4 = (float) ((Math.sin((wavePosition + 0.83d) * 6.283185307179586d) + 1.0d) * 3.0d + 8.0d);
            GLES20.glUniform1f(this.beamProgram.radiusLocation, radius4);
            GLES20.glUniform1f(this.beamProgram.lengthToRadiusLocation, -0.3f / radius4);
            this.beamProgram.draw(this, this.stripeModel, (float) (7.0f - Math.sin((swayPosition + 0.8d) * Math.PI * 4.0d) * 0.3f), 5.72958f,
                    -17.18874f, (float) ((swayPosition + 1.3d) * 6.283185307179586d) * 57.2958f, 1.0f, 1.0f,
                    (float) (Math.sin(wavePhase) * 0.06d + 0.15d));
        }
        // The vignette pass turns depth testing off so it covers the whole frame.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        // With this blend the result is 2 × source × destination. A vignette texel of 0.5 leaves
        // the scene unchanged, darker texels darken it and brighter ones lighten it.
        GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_SRC_COLOR);
        this.screenProgram.useProgram();
        bindTexture(0, this.vignetteTexture, this.screenProgram.textureUniform);
        // Buffers are unbound so the attribute pointers below read from the client-side quad in
        // memory.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        PostProcessProgram screen = this.screenProgram;
        FloatBuffer quad = this.quadVertices;
        ((Buffer) quad).position(0);
        // The buffer is at position 0 for the xyz attribute, then at position 3 so the UV
        // attribute starts at the fourth float. Both attributes use a 20-byte stride.
        GLES20.glVertexAttribPointer(screen.positionAttribute, 3, GLES20.GL_FLOAT, false, 20, this.quadVertices);
        ((Buffer) quad).position(3);
        GLES20.glEnableVertexAttribArray(screen.positionAttribute);
        GLES20.glVertexAttribPointer(screen.texCoordAttribute, 2, GLES20.GL_FLOAT, false, 20, this.quadVertices);
        GLES20.glEnableVertexAttribArray(screen.texCoordAttribute);
        GLES20.glUniformMatrix4fv(screen.mvpUniform, 1, false, this.screenMatrix, 0);
        // As a triangle strip, the four vertices form the full quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");
        // Restores depth writes and the full shading rate for the overlay and the next frame.
        GLES20.glDepthMask(true);
        if (gles.hasShadingRateEXT) {
            gles.glShadingRateEXT(38566);
        } else if (gles.hasShadingRateQCOM) {
            gles.glShadingRateQCOM(38566);
        }
        WallpaperService.Engine engine = this.engine;
        // The settings icon is drawn only in preview.
        if (engine != null && engine.isPreview()) {
            SettingsOverlay overlay = this.settingsIcon;
            if (overlay != null) {
                PostProcessProgram program = this.overlayProgram;
                BaseRenderer renderer = overlay.renderer;
                float aspect = renderer.mAspect;
                // The orthographic view spans -aspect to aspect horizontally and -1.5 to 0.5
                // vertically, so the view's centre is at y = -0.5.
                Matrix.orthoM(overlay.matrix, 0, -aspect, aspect, -1.5f, 0.5f, 2.0f, 250.0f);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
                program.useProgram();
                renderer.bindTexture(0, overlay.textureId, program.textureUniform);
                GLES20.glEnable(GLES20.GL_BLEND);
                // Uses standard alpha blending for the icon, switched off again after the draw.
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                ((Buffer) overlay.quad).position(0);
                GLES20.glVertexAttribPointer(program.positionAttribute, 3, GLES20.GL_FLOAT, false, 20, overlay.quad);
                ((Buffer) overlay.quad).position(3);
                GLES20.glEnableVertexAttribArray(program.positionAttribute);
                GLES20.glVertexAttribPointer(program.texCoordAttribute, 2, GLES20.GL_FLOAT, false, 20, overlay.quad);
                GLES20.glEnableVertexAttribArray(program.texCoordAttribute);
                GLES20.glUniformMatrix4fv(program.mvpUniform, 1, false, overlay.matrix, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisable(GLES20.GL_BLEND);
                renderer.checkGlError("drawOverlay");
            }
        }
        // Logs every 100 frames when debugFps is on. 100 frames over 2000 ms since fpsStartTime
        // log 50.
        long frames = this.frameCount + 1L;
        this.frameCount = frames;
        if (this.debugFps && frames % 100 == 0L) {
            Log.d("LWP Renderer", "fps: " + frames * 1000L / (System.currentTimeMillis() - this.fpsStartTime));
        }
        // Stored from the time read at the start of the frame, so the next frame's elapsed time
        // includes this frame's drawing.
        this.lastFrameTime = currentTimeMillis;
        // lowPowerMode wins when both flags are set.
        if (this.reducedFrameRate || this.lowPowerMode) {
            if (this.lowPowerMode) {
                FrameTimer.limitFrameRate(30);
            } else {
                FrameTimer.limitFrameRate(42);
            }
        }
    }

    /**
     * On every resize, resets the fps counters and lastFrameTime and records the viewport and
     * point size. On GL 3 it also rebuilds the offscreen colour and depth textures and the
     * framebuffer at the new size. Only this path creates offscreenTarget, which the pre-pass in
     * onDrawFrame uses.
     */
    @Override
    public final void onSurfaceChanged(GL10 glUnused, int width, int height) {
        super.onSurfaceChanged(glUnused, width, height);
        this.glCache = null;
        System.gc();
        this.fpsStartTime = System.currentTimeMillis();
        this.frameCount = 0L;
        // Set here, but updateProjection rebuilds the projection before each pass.
        float aspect = height > 0 ? (float) width / height : 1.0f;
        if (width >= height) {
            BaseRenderer.perspective(this.projectionMatrix, 60.0f, aspect, 20.0f, 20000.0f);
        } else {
            BaseRenderer.perspective(this.projectionMatrix, 80.0f, aspect, 20.0f, 20000.0f);
        }
        this.viewportWidth = width;
        this.viewportHeight = height;
        // Particle point size is 1.5% of the shorter side: a 1080 px side gives 16.2.
        this.pointSize = Math.min(height, width) * 0.015f;
        this.lastFrameTime = System.currentTimeMillis();
        // The old textures are deleted by their cache names before new ones are made at the new
        // size.
        if (this.mnGLMajorVersion == 3) {
            if (this.offscreenColorTexture != -1) {
                getGlCache().deleteTexture("offscreen-color", this.offscreenColorTexture);
            }
            if (this.offscreenDepthTexture != -1) {
                getGlCache().deleteTexture("offscreen-depth", this.offscreenDepthTexture);
            }
            this.offscreenColorTexture = getGlCache().createRenderTexture(width, height, "offscreen-color");
            checkGlError("offscreen textures 1");
            GlResourceLoader loader = getGlCache();
            int depthTexture;
            // If the cache still maps "offscreen-depth" to an id, that id is reused without
            // allocating new storage.
            if (loader.textureIds.containsKey("offscreen-depth")) {
                Log.d("OpenGL Resources Loader", "Texture 'offscreen-depth' is already in GPU, reusing it.");
                depthTexture = loader.textureIds.get("offscreen-depth");
            } else {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                depthTexture = textures[0];
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTexture);
                // The new texture uses nearest filtering and edge clamping. Its 16-bit depth
                // component is stored as unsigned-short texels.
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                // The size is stored only when the TextureInfo is first created; an existing entry
                // keeps its recorded width and height.
                HashMap<String, TextureInfo> textureInfos = loader.textureInfos;
                TextureInfo info;
                if (textureInfos.containsKey("offscreen-depth")) {
                    info = textureInfos.get("offscreen-depth");
                } else {
                    info = new TextureInfo();
                    textureInfos.put("offscreen-depth", info);
                    info.format = GLES20.GL_DEPTH_COMPONENT;
                    info.internalFormat = GLES20.GL_DEPTH_COMPONENT16;
                    info.type = GLES20.GL_UNSIGNED_SHORT;
                    info.width = width;
                    info.height = height;
                }
                // Allocates storage with no initial data; the depth pre-pass fills it.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, info.internalFormat, info.width, info.height, 0, info.format, info.type, null);
                GlResourceLoader.checkGlError("create texture");
                // Registering the id under its name lets later calls find and reuse it.
                loader.textureIds.put("offscreen-depth", depthTexture);
            }
            this.offscreenDepthTexture = depthTexture;
            checkGlError("offscreen textures 2");
            // Deletes the previous framebuffer object before building the new one.
            if (this.offscreenTarget != null) {
                GLES20.glDeleteFramebuffers(1, new int[]{this.offscreenTarget.framebufferId}, 0);
            }
            // Both textures and the size are assigned before create() is called.
            Framebuffer target = new Framebuffer();
            this.offscreenTarget = target;
            target.colorTexture = this.offscreenColorTexture;
            target.depthTexture = this.offscreenDepthTexture;
            target.width = width;
            this.offscreenTarget.height = height;
            this.offscreenTarget.create();
            checkGlError("offscreen FBO");
        }
    }

    /**
     * Steps the animation by 1 or 2 each time a GL surface is created, so a new surface starts on
     * a different animation.
     */
    @Override
    public final void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        super.onSurfaceCreated(glUnused, config);
        this.animationIndex = (this.animationIndex + 1 + (int) (Math.random() * 2)) % 4;
    }

    /** Sets the variable rate shading mode, using the reduced rate in low-power modes. */
    public final void applyShadingRate(int rate, int reducedRate) {
        // Either flag selects the reduced rate. EXT is tried before QCOM, and with neither
        // extension nothing happens.
        if (this.reducedFrameRate || this.lowPowerMode) {
            rate = reducedRate;
        }
        NativeGLES gles = this.nativeGles;
        if (gles.hasShadingRateEXT) {
            gles.glShadingRateEXT(rate);
        } else if (gles.hasShadingRateQCOM) {
            gles.glShadingRateQCOM(rate);
        }
    }
}
