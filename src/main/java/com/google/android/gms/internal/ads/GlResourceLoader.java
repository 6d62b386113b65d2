package com.google.android.gms.internal.ads;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLES32;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import app.gl.TextureInfo;

/**
 * GL resource loader and cache. Every loader returns the id already stored in textureIds for its
 * path or name, and otherwise creates a GL_TEXTURE_2D, uploads it and stores the id there.
 */
public final class GlResourceLoader {
    private static final String TAG = "OpenGL Resources Loader";

    /** ASTC block sizes (x, y) in the order of GL_COMPRESSED_RGBA_ASTC_4x4 onwards. */
    private static final int[][] ASTC_BLOCKS = {
        {4, 4}, {5, 4}, {5, 5}, {6, 5}, {6, 6}, {8, 5}, {8, 6}, {8, 8},
        {10, 5}, {10, 6}, {10, 8}, {10, 10}, {12, 10}, {12, 12}
    };

    /** GL_EXT_texture_compression_astc_decode_mode is present. */
    public boolean hasAstcDecodeMode;
    /** GL_MAX_TEXTURE_SIZE. */
    public int maxTextureSize;
    /** Name -> size and formats of render-target textures. */
    public HashMap<String, TextureInfo> textureInfos;
    /** Path or name -> texture id. */
    public HashMap<String, Integer> textureIds;
    public Context context;

    public InputStream openAsset(String path) {
        try {
            return context.getAssets().open(path);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Loads an ETC2/EAC .pkm texture of GL format glFormat. With mipmaps TRUE the file holds every
     * level down to 1x1, each with its own PKM header. filter is the mag filter, and the min
     * filter's base.
     */
    public int loadPkmTexture(String path, int glFormat, Boolean mipmaps, int filter) {
        Integer cached = cached(path);
        if (cached != null) {
            return cached;
        }
        int id = newTexture();
        // 16-byte blocks for RGBA8_ETC2_EAC and the two RG11_EAC formats, 8 bytes otherwise.
        int blockBytes = glFormat == GLES30.GL_COMPRESSED_RGBA8_ETC2_EAC || glFormat == GLES30.GL_COMPRESSED_RG11_EAC
                || glFormat == GLES30.GL_COMPRESSED_SIGNED_RG11_EAC ? 16 : 8;
        try (DataInputStream in = new DataInputStream(openAsset(path))) {
            byte[] header = new byte[16];
            int level = 0;
            int width;
            int height;
            do {
                // "PKM ", version "20", format, extended width and height, then original width
                // and height, all uint16 big-endian.
                in.readFully(header);
                width = ((header[12] & 0xff) << 8) | (header[13] & 0xff);
                height = ((header[14] & 0xff) << 8) | (header[15] & 0xff);
                int size = ((width + 3) / 4) * ((height + 3) / 4) * blockBytes;
                byte[] data = new byte[size];
                in.readFully(data);
                GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, level, glFormat, width, height, 0, size, direct(data, 0, size));
                level++;
            } while (mipmaps && (width > 1 || height > 1));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        int minFilter = filter;
        if (mipmaps) {
            minFilter = filter == GLES20.GL_NEAREST ? GLES20.GL_NEAREST_MIPMAP_NEAREST : GLES20.GL_LINEAR_MIPMAP_LINEAR;
        }
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        textureIds.put(path, id);
        return id;
    }

    /**
     * Loads an .astc texture: a 16-byte header, then level 0 and further levels (each half the
     * size) while the file has data, at most levels in all; -1 or 0 loads the base level only.
     * Linear filtering (trilinear with mipmaps), repeat wrap.
     */
    public int loadAstcTexture(String path, int levels) {
        Integer cached = cached(path);
        if (cached != null) {
            return cached;
        }
        int id = newTexture();
        byte[] file = readAll(path);
        // Magic 0x5CA1AB13 (little-endian), block x, y, z (1 byte each), dimensions x, y, z
        // (3 bytes little-endian each).
        int blockX = file[4] & 0xff;
        int blockY = file[5] & 0xff;
        int width = (file[7] & 0xff) | ((file[8] & 0xff) << 8) | ((file[9] & 0xff) << 16);
        int height = (file[10] & 0xff) | ((file[11] & 0xff) << 8) | ((file[12] & 0xff) << 16);
        int glFormat = 0;
        for (int k = 0; k < ASTC_BLOCKS.length; k++) {
            if (ASTC_BLOCKS[k][0] == blockX && ASTC_BLOCKS[k][1] == blockY) {
                glFormat = GLES32.GL_COMPRESSED_RGBA_ASTC_4x4 + k;
            }
        }
        if (glFormat == 0) {
            throw new RuntimeException("Unsupported ASTC block size " + blockX + "x" + blockY + " in " + path);
        }
        int maxLevels = Math.max(levels, 1);
        int offset = 16;
        int level = 0;
        do {
            int size = ((width + blockX - 1) / blockX) * ((height + blockY - 1) / blockY) * 16;
            if (level > 0 && offset + size > file.length) {
                break;
            }
            GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, level, glFormat, width, height, 0, size, direct(file, offset, size));
            offset += size;
            level++;
            width = Math.max(1, width / 2);
            height = Math.max(1, height / 2);
        } while (level < maxLevels);
        if (hasAstcDecodeMode) {
            // 0x8F69 is GL_TEXTURE_ASTC_DECODE_PRECISION_EXT.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, 0x8F69, GLES30.GL_RGBA8);
        }
        if (level > 1) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAX_LEVEL, level - 1);
        } else {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        textureIds.put(path, id);
        return id;
    }

    /**
     * Loads width x height texels of raw vertex-animation data: kind 1 = RGB half floats
     * (GL_RGB16F), kind 2 = RGB signed bytes (GL_RGB8_SNORM). Nearest filtering, clamp to edge.
     */
    public Integer loadAnimationTexture(int width, int height, int kind, String path) {
        Integer cached = cached(path);
        if (cached != null) {
            return cached;
        }
        int id = newTexture();
        int internalFormat = kind == 1 ? GLES30.GL_RGB16F : GLES30.GL_RGB8_SNORM;
        int type = kind == 1 ? GLES30.GL_HALF_FLOAT : GLES20.GL_BYTE;
        int size = width * height * (kind == 1 ? 6 : 3);
        byte[] data = new byte[size];
        try (DataInputStream in = new DataInputStream(openAsset(path))) {
            in.readFully(data);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Rows of 3-byte texels are not 4-byte aligned.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, GLES20.GL_RGB, type, direct(data, 0, size));
        textureIds.put(path, id);
        return id;
    }

    /** Creates an RGBA colour render-target texture of the given size, stored under name. */
    public int createRenderTexture(int width, int height, String name) {
        Integer cached = cached(name);
        if (cached != null) {
            return cached;
        }
        int id = newTexture();
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        TextureInfo info = new TextureInfo();
        info.format = GLES20.GL_RGBA;
        info.internalFormat = GLES20.GL_RGBA;
        info.type = GLES20.GL_UNSIGNED_BYTE;
        info.width = width;
        info.height = height;
        textureInfos.put(name, info);
        // Null data only allocates storage.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, info.internalFormat, width, height, 0, info.format, info.type, null);
        checkGlError("create texture");
        textureIds.put(name, id);
        return id;
    }

    /** Deletes texture id and forgets name. */
    public void deleteTexture(String name, int id) {
        GLES20.glDeleteTextures(1, new int[]{id}, 0);
        textureIds.remove(name);
        textureInfos.remove(name);
    }

    /** Logs and clears every pending GL error. */
    public static void checkGlError(String label) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, label + ": glError " + error);
        }
    }

    /** The id stored under path, or null. */
    private Integer cached(String path) {
        Integer id = textureIds.get(path);
        if (id != null) {
            Log.d(TAG, "Texture '" + path + "' is already in GPU, reusing it.");
        }
        return id;
    }

    /** Generates a texture and binds it to GL_TEXTURE_2D. */
    private static int newTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        return ids[0];
    }

    /** size bytes of data from offset, in a direct buffer at position 0. */
    private static ByteBuffer direct(byte[] data, int offset, int size) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        buffer.put(data, offset, size);
        // The Buffer cast keeps the call valid on runtimes without ByteBuffer.position(int).
        ((Buffer) buffer).position(0);
        return buffer;
    }

    private byte[] readAll(String path) {
        try (InputStream in = openAsset(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
