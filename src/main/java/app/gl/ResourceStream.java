/*
 * Holds a data buffer, a stream over data, and size and format counts as public fields set by
 * callers.
 */
package app.gl;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

public final class ResourceStream {
    public ByteBuffer buffer;
    public ByteArrayInputStream stream;
    public int dataSize;
    public int frameCount;
    public int sampleRate;
    public int channels;
    public int bitsPerSample;
}
