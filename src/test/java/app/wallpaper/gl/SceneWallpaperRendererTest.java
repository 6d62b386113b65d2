/*
 * Robolectric tests of SceneWallpaperRenderer against the recording GlState: shader defines per
 * colour mode, which layers each mode draws, the orbit and flight cameras, field of view,
 * render-target resizing, frame pacing, shading rate, animation-texture uniforms, ETC2 texture
 * loading, the loader's path cache and model reloading. renderer fixes the colour mode before
 * onSurfaceCreated so the programs compile with it, and shown adds a 1080 x 1920 portrait surface.
 * Tests read results back from GlState by program id, texture id or uniform name.
 */
package app.wallpaper.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.Matrix;

import com.google.android.gms.internal.ads.GlResourceLoader;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.gl.GridLayout;
import app.gl.MeshModel;
import app.gl.ShaderProgram;
import camera.OrbitController;
import com.google.android.gms.internal.ads.FlightPath;
import program.SceneProgram;
import stubs.gl.GlState;

@RunWith(RobolectricTestRunner.class)
public class SceneWallpaperRendererTest {
    @Before
    public void setUp() {
        // GlState is static, so each test starts from empty GL state.
        GlState.reset();
    }

    private static SceneWallpaperRenderer renderer(int colorMode) {
        Context context = RuntimeEnvironment.getApplication();
        SceneWallpaperRenderer r = new SceneWallpaperRenderer(context, () -> context);
        // Set before onSurfaceCreated, since the programs get the mode's defines when they are
        // built there.
        r.colorMode = colorMode;
        r.onSurfaceCreated(null, null);
        return r;
    }

    private static SceneWallpaperRenderer shown() {
        SceneWallpaperRenderer r = renderer(1);
        r.onSurfaceChanged(null, 1080, 1920);
        return r;
    }

    private static String fragment(ShaderProgram program) {
        // Programs are looked up by id in GlState to read the fragment source they were given.
        return GlState.programs.get(program.programId).fragmentSource;
    }

    private static boolean drew(List<GlState.Draw> draws, ShaderProgram program) {
        return draws.stream().anyMatch(d -> d.program == program.programId);
    }

    @Test
    public void colourModeDefinesPutTheirPostEffectIntoTheShaders() {
        SceneWallpaperRenderer r = renderer(2);
        String sepia = " = vec4(0.74, 0.55, 0.3, 1.0) * grayscale(brightnessContrast(";
        // ES 1.00 programs write gl_FragColor, the ES 3.00 lit program its fragColor.
        assertTrue(fragment(r.skyProgram).contains("gl_FragColor" + sepia + "gl_FragColor, 0.3, 0.9));"));
        assertTrue(fragment(r.litProgram).contains("fragColor" + sepia + "fragColor, 0.3, 0.9));"));
        assertTrue(fragment(r.litProgram).contains("vec4 grayscale(in vec4 color)"));
        // Mode 7 produces no defines at all, so no post effect is added.
        r.colorMode = 7;
        assertEquals(0, r.getDefines(true).length);
    }

    @Test
    public void everyColourModeCompilesAndLinksInEveryProgram() {
        for (int mode = 1; mode <= 9; mode++) {
            GlState.reset();
            // With framebuffer fetch available the fetch variant of the glow program is built too,
            // and a nonzero id shows it linked.
            GlState.extensions.add("GL_ARM_shader_framebuffer_fetch_depth_stencil");
            SceneWallpaperRenderer r = renderer(mode);
            assertTrue("mode " + mode, GlState.failedShaders().isEmpty());
            assertNotEquals(0, r.glowProgramFetch.programId);
        }
    }

    @Test
    public void modesSixAndNineLeaveOutParticlesGlowBeamsAndSparks() {
        // Mode 1 is the control that draws every layer.
        for (int mode : new int[] {1, 6, 9}) {
            GlState.reset();
            SceneWallpaperRenderer r = renderer(mode);
            // textureIds maps each loaded path to its texture id.
            Map<String, Integer> loaded = r.getGlCache().textureIds;
            r.onSurfaceChanged(null, 1080, 1920);
            r.onDrawFrame(null);
            List<GlState.Draw> draws = GlState.draws();
            boolean all = mode == 1;
            // Only mode 1 makes a draw with mode 0 or uses the beam, glow and tint programs.
            assertEquals(all, draws.stream().anyMatch(d -> d.mode == 0));
            assertEquals(all, drew(draws, r.beamProgram));
            assertEquals(all, drew(draws, r.glowProgram));
            assertEquals(all, drew(draws, r.tintProgram));
            // Palette 0 is red; mode 6 takes the grey textures and a steady sky flash.
            assertEquals(mode == 6, loaded.containsKey("textures/astc/cloth-grey.astc"));
            assertEquals(mode == 6, loaded.containsKey("textures/astc/body-grey.astc"));
            // Index 0 of the returned array is the uLightning value last set on the sky program.
            assertEquals(mode == 6 ? 8f : 0f, GlState.uniform(r.skyProgram.programId, "uLightning")[0], 0f);
        }
    }

    @Test
    public void orbitModeCirclesTheFigureByRotationAngle() {
        SceneWallpaperRenderer r = shown();
        // Camera mode 1 is the orbit, and rotationAngle is set directly.
        r.cameraMode = 1;
        r.rotationAngle = 90f;
        // Setting the last frame time to now keeps the elapsed time near zero, so the angle barely
        // moves during the frame.
        r.lastFrameTime = System.currentTimeMillis();
        r.onDrawFrame(null);
        assertEquals(23f, r.cameraPosition.x, 0.05f);
        assertEquals(0f, r.cameraPosition.y, 0.05f);
        // At 90 degrees the camera sits at (23, 0, 6).
        assertEquals(6f, r.cameraPosition.z, 0.05f);
        // The view looks from there at the centre (0, 0, 12), 25.4 ahead.
        float[] centre = new float[4];
        Matrix.multiplyMV(centre, 0, r.viewMatrix, 0, new float[] {0f, 0f, 12f, 1f}, 0);
        // Seen from there, the centre lies straight ahead on the -z axis at hypot(23, 6), about
        // 23.77.
        assertArrayEquals(new float[] {0f, 0f, -(float) Math.hypot(23, 6), 1f}, centre, 0.05f);
    }

    @Test
    public void flightModeFollowsItsPathAndPicksAnotherAtTheEnd() {
        SceneWallpaperRenderer r = shown();
        OrbitController c = r.cameraPath;
        c.progress = 0.25;
        // Reversed travel at progress 0.25 puts the camera at 0.75 of the straight line from start
        // to end.
        c.reversed = true;
        c.lastTime = System.currentTimeMillis();
        r.onDrawFrame(null);
        // Reversed: a quarter of the way back from the end.
        float p = 0.75f;
        FlightPath path = FlightPaths.PATHS[r.pathIndex];
        assertSame(path, c.path);
        assertEquals(path.start.position.x + (path.end.position.x - path.start.position.x) * p, r.cameraPosition.x, 0.2f);
        assertEquals(path.start.position.y + (path.end.position.y - path.start.position.y) * p, r.cameraPosition.y, 0.2f);
        assertEquals(path.start.position.z + (path.end.position.z - path.start.position.z) * p, r.cameraPosition.z, 0.2f);
        // The renderer uses the controller's view matrix object itself, not a copy.
        assertSame(c.viewMatrix, r.viewMatrix);
        int n = FlightPaths.PATHS.length;
        // Each round forces progress to 1.0 so the frame ends the current path.
        for (int i = 0; i < 12; i++) {
            int pathIndex = r.pathIndex;
            int animation = r.animationIndex;
            c.progress = 1.0;
            c.lastTime = System.currentTimeMillis();
            r.onDrawFrame(null);
            // Neither the same path nor the one before it; always another animation.
            int step = (r.pathIndex - pathIndex + n) % n;
            // With n paths, step n - 1 would be the path before and 0 the same one; with 5 paths,
            // for example, only steps 1 to 3 pass.
            assertTrue("step " + step, step >= 1 && step <= n - 2);
            assertSame(FlightPaths.PATHS[r.pathIndex], c.path);
            assertNotEquals(animation, r.animationIndex);
            // The new path starts again from progress 0.
            assertEquals(0.0, c.progress, 0.0);
        }
    }

    @Test
    public void zoomWidensTheFieldOfView() {
        SceneWallpaperRenderer r = shown();
        r.onDrawFrame(null);
        // Element 5 is 1 / tan of half the vertical field of view: 40 degrees here, so 80 in all.
        assertEquals(1 / Math.tan(Math.toRadians(40)), r.projectionMatrix[5], 1e-4);
        // Element 0 is element 5 divided by the 1080 / 1920 aspect ratio.
        assertEquals(r.projectionMatrix[5] * 1920 / 1080, r.projectionMatrix[0], 1e-4);
        r.zoom = 0.5f;
        r.onDrawFrame(null);
        // Zoom 0.5 widens the half-angle by 2.5 degrees.
        assertEquals(1 / Math.tan(Math.toRadians(42.5)), r.projectionMatrix[5], 1e-4);
        r.zoom = 0f;
        r.onSurfaceChanged(null, 1920, 1080);
        r.onDrawFrame(null);
        // In landscape with zoom 0 the half-angle is 30 degrees.
        assertEquals(1 / Math.tan(Math.toRadians(30)), r.projectionMatrix[5], 1e-4);
    }

    @Test
    public void aSizeChangeDeletesTheEyeAndOffscreenTargetsOfTheOldSize() {
        SceneWallpaperRenderer r = renderer(1);
        // The eye framebuffer is enabled before the first size change so both sizes create one.
        r.mbUseEyeFB = true;
        r.onSurfaceChanged(null, 1080, 1920);
        int eye = r.mnEyeFBTexture;
        r.onSurfaceChanged(null, 1920, 1080);
        assertFalse(GlState.textures.containsKey(eye));
        // The new eye texture is 960 wide, sized from the new 1920 x 1080 surface.
        assertEquals(960, GlState.textures.get(r.mnEyeFBTexture).levels.get(0).width);
        // Only the current eye and offscreen framebuffers remain; those of the old size were
        // deleted.
        assertEquals(Set.of(r.mnEyeFB, r.offscreenTarget.framebufferId), GlState.framebuffers.keySet());
    }

    private static long millisFor10Frames(SceneWallpaperRenderer r) {
        // Two frames run outside the timing, so the pacer's first call is not measured.
        r.onDrawFrame(null);
        r.onDrawFrame(null);
        long start = System.nanoTime();
        for (int i = 0; i < 10; i++) {
            r.onDrawFrame(null);
        }
        return (System.nanoTime() - start) / 1_000_000;
    }

    @Test
    public void batterySaverPacesFramesTo30FpsAndTheFpsSettingTo42() {
        SceneWallpaperRenderer r = shown();
        r.lowPowerMode = true;
        long saver = millisFor10Frames(r);
        // The floor is nine intervals at 30 fps: 9 * 1000 / 30 = 300 ms.
        assertTrue(saver + " ms", saver >= 9 * 1000 / 30);
        r.lowPowerMode = false;
        r.reducedFrameRate = true;
        long limited = millisFor10Frames(r);
        // At 42 fps the floor is 9000 / 42 = 214 ms after integer division.
        assertTrue(limited + " ms", limited >= 9 * 1000 / 42);
    }

    @Test
    public void reducedModesLowerTheShadingRate() {
        GlState.extensions.add("GL_EXT_fragment_shading_rate");
        SceneWallpaperRenderer r = renderer(1);
        // The first argument is taken in normal mode, the second when either low-power or reduced
        // frame rate is on.
        r.applyShadingRate(38566, 38569);
        assertEquals(38566, r.nativeGles.shadingRate);
        r.lowPowerMode = true;
        r.applyShadingRate(38566, 38569);
        assertEquals(38569, r.nativeGles.shadingRate);
        r.lowPowerMode = false;
        r.reducedFrameRate = true;
        r.applyShadingRate(38566, 38570);
        assertEquals(38570, r.nativeGles.shadingRate);
        // The Qualcomm extension takes the same rates; without either, none is set.
        GlState.extensions.set(GlState.extensions.size() - 1, "GL_QCOM_shading_rate");
        // The extension added above was replaced by the Qualcomm one, and onSurfaceCreated runs
        // again so the renderer sees the new list.
        r.onSurfaceCreated(null, null);
        r.applyShadingRate(38566, 38571);
        assertEquals(38571, r.nativeGles.shadingRate);
        GlState.extensions.remove("GL_QCOM_shading_rate");
        r.onSurfaceCreated(null, null);
        r.applyShadingRate(38566, 38572);
        // With neither extension applyShadingRate sets nothing, and the last rate stays.
        assertEquals(38571, r.nativeGles.shadingRate);
    }

    @Test
    public void gridLayoutFiguresReachTheDrawLayerUniforms() {
        // The example of GridLayout's comment: 10 vertices in rows of width 4, 1 frame.
        GridLayout g = new GridLayout(4, 10, 1);
        assertEquals(6, g.height);
        // halfTexelU is 0.5 / 4 = 0.125 and halfTexelV is 0.5 / 6 = 1/12; invRows 1/3 means 3 rows
        // for 10 vertices at width 4.
        assertArrayEquals(new float[] {1 / 6f, 0.125f, 1 / 12f, 1 / 3f},
                new float[] {g.invHeight, g.halfTexelU, g.halfTexelV, g.invRows}, 1e-7f);
        // Body: 2535 over width 512 is 5 rows of 51 + 1, height 260; progress 0.5 is step 25.
        SceneWallpaperRenderer r = shown();
        GridLayout body = r.bodyAnimations[0];
        // The depth and lit programs must both receive the same layer uniforms.
        for (SceneProgram p : new SceneProgram[] {r.depthProgram, r.litProgram}) {
            int id = ((ShaderProgram) p).programId;
            int draws = GlState.draws().size();
            ((ShaderProgram) p).useProgram();
            // drawLayer sets uniforms on the program in use, which is why useProgram runs first.
            r.drawLayer(p, 0.5f, body, r.bodyModel, r.bodyPositionTextures[0], 512);
            // uTexelSizes holds the width, half a texel across (0.5 / 512), the step's row centre
            // (25 + 0.5) / 260, and one over 5 rows.
            assertArrayEquals(new float[] {512f, 1 / 1024f, 25.5f / 260, 0.2f}, GlState.uniform(id, "uTexelSizes"), 1e-6f);
            assertEquals(1 / 260f, GlState.uniform(id, "uTexelHeight")[0], 1e-9f);
            assertEquals(512f, GlState.uniform(id, "uTextureWidthInt")[0], 0f);
            GlState.Draw draw = GlState.draws().get(draws);
            assertEquals(id, draw.program);
            // Texture unit 0 holds the first body position texture.
            assertEquals(r.bodyPositionTextures[0], draw.textures.get(0));
        }
    }

    @Test
    public void etc2BranchLoadsPkmTexturesWithTheirFormatsAndTheDustMipChain() {
        // A 3.0 version string sends the renderer down the ETC2 branch, which loads .pkm files.
        GlState.version = "OpenGL ES 3.0";
        SceneWallpaperRenderer r = renderer(1);
        // The cloth model's texture is the one cached under the red ETC2 path, palette 0.
        assertEquals(r.clothModel.textureId, (int) r.getGlCache().textureIds.get("textures/etc2/cloth-red.pkm"));
        assertEquals(37494, level(r.clothModel.textureId, 0).internalFormat);
        assertEquals(37492, level(r.bodyModel.textureId, 0).internalFormat);
        assertEquals(37488, level(r.skyModel.textureId, 0).internalFormat);
        assertEquals(37488, level(r.vignetteTexture, 0).internalFormat);
        assertTrue(GlState.uploads().stream().noneMatch(u -> u.internalFormat >= 0x93B0 && u.internalFormat <= 0x93DD));
        // dust.pkm is 16 x 16 with every level down to 1 x 1, nearest-filtered.
        GlState.Texture dust = GlState.textures.get(r.particlesModel.textureId);
        // Levels 0 to 4 run from 16 x 16 down to 1 x 1.
        assertEquals(List.of(0, 1, 2, 3, 4), List.copyOf(dust.levels.keySet()));
        assertEquals(1, level(dust.id, 4).width);
        assertEquals(37492, level(dust.id, 4).internalFormat);
        assertEquals(9984f, dust.params.get(0x2801), 0f);
    }

    private static GlState.TexImage level(int texture, int level) {
        return GlState.textures.get(texture).levels.get(level);
    }

    @Test
    public void loaderReusesTheIdOfAPathAlreadyLoaded() {
        SceneWallpaperRenderer r = renderer(1);
        GlResourceLoader cache = r.getGlCache();
        int uploads = GlState.uploads().size();
        // Loading a path already in the cache returns its existing id instead of uploading again.
        assertEquals(r.skyModel.textureId, cache.loadAstcTexture("textures/astc/sky.astc", -1));
        assertEquals(r.skyModel.secondTextureId, cache.loadPkmTexture("textures/etc2/displacement.pkm", 37488, false, 9729));
        assertEquals(r.bodyPositionTextures[1], cache.loadAnimationTexture(512, 260, 1, "textures/anims/idle2/body-positions.rgb.fp16"));
        int target = cache.createRenderTexture(4, 4, "target");
        assertEquals(target, cache.createRenderTexture(4, 4, "target"));
        // Of all these calls only the first createRenderTexture uploaded anything.
        assertEquals(uploads + 1, GlState.uploads().size());
        cache.deleteTexture("target", target);
        // After deleteTexture the name is free, so a new id is created.
        assertNotEquals(target, cache.createRenderTexture(4, 4, "target"));
    }

    private static MeshModel[] meshes(SceneWallpaperRenderer r) {
        // The eight meshes in a fixed order, so the two snapshots line up.
        return new MeshModel[] {r.skyModel, r.particlesModel, r.clothModel, r.bodyModel, r.scytheModel, r.eyesModel, r.stripeModel, r.smokeModel};
    }

    @Test
    public void aSecondSurfaceReloadsTheModelsFromTheirNamesIntoNewBuffers() {
        SceneWallpaperRenderer r = renderer(1);
        MeshModel[] models = meshes(r);
        String[] names = new String[8];
        int[] strides = new int[8];
        int[] indices = new int[8];
        for (int i = 0; i < 8; i++) {
            names[i] = models[i].name;
            strides[i] = models[i].stridesBufferId;
            indices[i] = models[i].indexBufferId;
        }
        int sky = r.skyModel.textureId;
        // A second onSurfaceCreated makes every model reload.
        r.onSurfaceCreated(null, null);
        for (int i = 0; i < 8; i++) {
            MeshModel m = meshes(r)[i];
            // The same MeshModel objects and names, but new buffer ids.
            assertSame(models[i], m);
            assertEquals(names[i], m.name);
            assertNotEquals(strides[i], m.stridesBufferId);
            assertNotEquals(indices[i], m.indexBufferId);
            // The index buffer's recorded size is indexCount * 6.
            assertEquals(m.indexCount * 6, GlState.buffers.get(m.indexBufferId).size);
        }
        // The new context starts a new path map, so the textures are uploaded again.
        assertNotEquals(sky, r.skyModel.textureId);
    }
}
