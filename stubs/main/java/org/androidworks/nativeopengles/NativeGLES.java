// Stand-in for the native shading-rate library: records the rate it is given.
package org.androidworks.nativeopengles;

public class NativeGLES {
    public boolean hasShadingRateQCOM, hasShadingRateEXT;
    /** The last rate given to either call, for tests. */
    public int shadingRate;

    public void initialize() {
    }

    public void glShadingRateQCOM(int rate) {
        shadingRate = rate;
    }

    public void glShadingRateEXT(int rate) {
        shadingRate = rate;
    }
}
