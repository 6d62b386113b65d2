/*
 * Robolectric tests of how PostProcessProgram handles broken shaders and failed lookups, plus
 * Oscillator wrapping. A Probe subclass records programId when the link hook runs. assertBroken
 * resets GlState and expects construction to fail on the view_proj_matrix lookup, with program 0
 * and nothing linked.
 */
package app.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.internal.ads.SourceReplacement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.gl.transition.PostProcessProgram;
import stubs.gl.GlState;

@RunWith(RobolectricTestRunner.class)
public class RenderRulesTest {
    /** programId as onProgramLinked sees it. */
    private static int linkedId;

    /**
     * Subclass whose only change is recording programId in the static field before the normal link
     * handling.
     */
    private static final class Probe extends PostProcessProgram {
        Probe(SourceReplacement[] vertex, SourceReplacement[] fragment) {
            super(vertex, fragment);
        }

        @Override
        public void onProgramLinked() {
            linkedId = programId;
            super.onProgramLinked();
        }
    }

    @Before
    public void setUp() {
        GlState.reset();
    }

    private static SourceReplacement[] replacements(String... pairs) {
        // 4 strings make 2 SourceReplacements; with an odd count the integer division drops the
        // last string.
        SourceReplacement[] out = new SourceReplacement[pairs.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = new SourceReplacement(pairs[2 * i], pairs[2 * i + 1]);
        }
        return out;
    }

    private static void assertBroken(SourceReplacement[] vertex, SourceReplacement[] fragment) {
        GlState.reset();
        // -1 shows whether the hook ran: a failed build must still reach it and leave programId 0.
        linkedId = -1;
        RuntimeException e = assertThrows(RuntimeException.class, () -> new Probe(vertex, fragment));
        assertEquals("Could not get uniform location for view_proj_matrix", e.getMessage());
        assertEquals(0, linkedId);
        assertTrue(GlState.linkedPrograms().isEmpty());
    }

    @Test
    public void aShaderThatFailsToCompileOrLinkLeavesProgram0AndItsLookupThrows() {
        // The vertex marker is replaced by invalid code, so the vertex shader fails.
        assertBroken(replacements("/*POST_VERTEX*/", "oops"), null);
        // After a failed vertex shader the fragment shader is not even created.
        assertEquals(1, GlState.failedShaders().size());
        assertEquals(1, GlState.shaders.size());
        assertBroken(null, replacements("/*POST_FRAGMENT*/", "oops"));
        assertEquals(1, GlState.failedShaders().size());
        // A fragment failure comes after the vertex shader was made, so two shaders exist and one
        // of them failed.
        assertEquals(2, GlState.shaders.size());
        // Both compile, but the fragment shader reads a varying the vertex shader never writes.
        assertBroken(null, replacements("/*UNIFORMS*/", "varying vec2 vOther;", "/*POST_FRAGMENT*/", "gl_FragColor.xy += vOther"));
        assertTrue(GlState.failedShaders().isEmpty());
        // Compiling cleanly but failing to link still deletes the program.
        assertTrue(GlState.programs.values().iterator().next().deleted);
    }

    @Test
    public void aMissingOrUnusedNameThrows() {
        // A program that builds; only the lookups below fail.
        PostProcessProgram p = new PostProcessProgram(null, replacements("/*UNIFORMS*/", "uniform float uUnused;"));
        assertEquals("Could not get uniform location for uMissing",
                assertThrows(RuntimeException.class, () -> p.getUniformLocation("uMissing")).getMessage());
        // Declared but unused: the compiler drops it.
        assertEquals("Could not get uniform location for uUnused",
                assertThrows(RuntimeException.class, () -> p.getUniformLocation("uUnused")).getMessage());
        // Attribute lookups throw the same way, with their own message.
        assertEquals("Could not get attribute location for aMissing",
                assertThrows(RuntimeException.class, () -> p.getAttribLocation("aMissing")).getMessage());
    }

    @Test
    public void oscillatorWrapsIntoZeroToOne() {
        Oscillator o = new Oscillator(1000f);
        // 2500 ms over a 1000 ms period is 2.5 cycles, wrapped to 0.5.
        o.update(2500, 0);
        assertEquals(0.5, o.value, 1e-9);
        // 700 more ms add 0.7 to 0.5, giving 1.2, which wraps to 0.2.
        o.update(3700, 3000);
        assertEquals(0.2, o.value, 1e-9);
    }
}
