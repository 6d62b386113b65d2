// Stand-in for android-all's EGL config: a fixed attribute table (see EGLImpl.CONFIGS).
package com.google.android.gles_jni;

import java.util.Map;
import javax.microedition.khronos.egl.EGLConfig;

public class EGLConfigImpl extends EGLConfig {
    final Map<Integer, Integer> attributes;

    EGLConfigImpl(Map<Integer, Integer> attributes) {
        this.attributes = attributes;
    }

    int get(int attribute) {
        return attributes.get(attribute);
    }
}
