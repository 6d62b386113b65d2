/*
 * Loads a mesh's index and strides data from app assets into OpenGL buffer objects. load derives a
 * base name and calls loadIndices and loadStrides, and both of those go through
 * loadResourceToBuffer. That method reads the asset into a little-endian direct buffer, creates a
 * GL buffer, uploads the bytes and reports the buffer id and byte size through a two-slot array.
 * The loaded ByteBuffers are kept, so reloading the same name uploads them again without rereading
 * the assets.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 3D model data.
 */
public final class MeshModel {
    public String name;

    public int indexCount;

    public ByteBuffer stridesBuffer;
    public ByteBuffer indicesBuffer;
    public int indexBufferId;
    public int stridesBufferId;
    public int vertexBufferId;
    public int indexBufferIdLoaded;
    public int textureId;
    public int secondTextureId;

    /**
     * Loading runs inside the constructor, so it must be called on a thread with a current GL
     * context.
     */
    public MeshModel(Context context, String name) {
        load(context, name);
        // These ids are set only after loading and are not touched by load.
        vertexBufferId = -1;
        indexBufferIdLoaded = -1;
    }

    // Error handling utility.
    public static void checkGlError(String label) {
        // Drains every queued GL error. GL_INVALID_FRAMEBUFFER_OPERATION is only logged, and any
        // other error throws after being logged.
        for (;;) {
            int error = GLES20.glGetError();
            if (error == GLES20.GL_NO_ERROR) break;
            Log.e("Model Loader", label + ": glError " + error);
            if (error != GLES20.GL_INVALID_FRAMEBUFFER_OPERATION)
                throw new RuntimeException(label + ": glError " + error);
        }
    }

    /**
     * dataProps is an output array: slot 0 receives the new GL buffer id and slot 1 the byte size.
     * A non-null existingBuffer skips the asset read, but a new GL buffer is still generated and
     * filled each time.
     */
    public static ByteBuffer loadResourceToBuffer(Context context, int bufferType, String resource, int[] dataProps, ByteBuffer existingBuffer) {
        try {
            ByteBuffer buffer;
            if (existingBuffer == null) {
                InputStream is = context.getAssets().open(resource);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                try {
                    while ((len = is.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    baos.close();
                    is.close();
                } catch (IOException ignored) {
                }

                byte[] byteArray = baos.toByteArray();

                buffer = ByteBuffer.allocateDirect(byteArray.length)
                        // model files are little-endian
                        .order(ByteOrder.LITTLE_ENDIAN);
                // Rewinding to position 0 makes glBufferData upload from the start of the data.
                buffer.put(byteArray).position(0);
                is.close();
            }
            else {
                buffer = existingBuffer;
            }

            // calculate size of bytes these data occupy
            dataProps[1] = buffer.capacity();

            final int[] buffers = new int[1];
            GLES20.glGenBuffers(1, buffers, 0);
            checkGlError("loadResourceToBuffer " + resource + " -- glGenBuffers");
            dataProps[0] = buffers[0];

            GLES20.glBindBuffer(bufferType, buffers[0]);
            checkGlError("loadResourceToBuffer " + resource + " -- glBindBuffer");
            // bufferType == GL_ELEMENT_ARRAY_BUFFER || GL_ARRAY_BUFFER
            GLES20.glBufferData(bufferType, dataProps[1], buffer, GLES20.GL_STATIC_DRAW);
            checkGlError("loadResourceToBuffer " + resource + " -- glBufferData");

            return buffer;
        } catch (IOException e) {
            // Reached when opening the asset fails. The method returns null and leaves dataProps
            // unchanged, so the caller's id and size stay 0.
            Log.e("Model Loader", e + "");
        }
        return null;
    }


    /**
     * The stored count is a triangle count. For example, a 600-byte file holds 300 shorts, which
     * gives indexCount 100.
     */
    public final void loadIndices(Context context, String baseName) {
        int[] dataProps = {0, 0};
        indicesBuffer = loadResourceToBuffer(context, GLES20.GL_ELEMENT_ARRAY_BUFFER, baseName + "-indices.bin", dataProps, indicesBuffer);
        indexBufferId = dataProps[0];

        // Assume values are of type = GLES20.GL_UNSIGNED_SHORT
        // count = buffer size / type size / 3
        indexCount = dataProps[1]  / 2 / 3;
    }

    public final void load(Context context, String name) {
        // Every ".bin" in the name is removed, so "tree.bin" gives base name "tree" and the asset
        // "tree-indices.bin".
        String baseName = name.replace(".bin", "");
        // Dropping the cached buffers when the name changes forces the new assets to be read. On
        // the first load name is null, so the buffers are null anyway.
        boolean baseChanged = this.name != null && !this.name.equals(name);
        if (baseChanged) {
            stridesBuffer = null;
            indicesBuffer = null;
        }

        loadIndices(context, baseName);
        loadStrides(context, baseName);

        // The name is stored only after loading, so the next call compares against the previous
        // name.
        this.name = name;
    }

    public final void loadStrides(Context context, String baseName) {
        int[] dataProps = {0, 0};
        stridesBuffer = loadResourceToBuffer(context, GLES20.GL_ARRAY_BUFFER, baseName + "-strides.bin", dataProps, stridesBuffer);
        stridesBufferId = dataProps[0];
    }

    @Override
    public final String toString() {
        return "FullModel{" + name + "}";
    }
}
