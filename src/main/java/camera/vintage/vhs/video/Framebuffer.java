package camera.vintage.vhs.video;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * One framebuffer object with a set of colour textures of the same size. With external textures
 * nothing is allocated for the pixels, since a SurfaceTexture supplies them.
 */
public class Framebuffer {

    private int[] framebuffer = new int[1];
    private int[] textures = new int[0];
    private int width;
    private int height;

    /**
     * For use after a new GL context: the old objects died with the old context, so they are only
     * forgotten, not deleted. Sizes go back to 0 so the next size check creates them again.
     */
    public void reset() {
        framebuffer = new int[1];
        textures = new int[0];
        width = 0;
        height = 0;
    }

    /**
     * Deletes the objects from an earlier call first. Needs the current GL context.
     */
    public void create(int width, int height, int count, boolean external) {
        release();
        this.width = width;
        this.height = height;

        GLES20.glGenFramebuffers(1, framebuffer, 0);
        textures = new int[count];
        if (count > 0) {
            GLES20.glGenTextures(count, textures, 0);
        }

        int target = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        for (int i = 0; i < count; ++i) {
            GLES20.glBindTexture(target, textures[i]);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            if (!external) {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            }
        }
        GLES20.glBindTexture(target, 0);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTexture(int index) {
        return textures[index];
    }

    /**
     * Also sets the viewport to the framebuffer's size.
     */
    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Attaches texture index as colour attachment 0 of the framebuffer bound now, so bind must come
     * first.
     */
    public void bindTexture(int index) {
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textures[index], 0);
    }

    private void release() {
        if (framebuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            framebuffer[0] = 0;
        }
        if (textures.length > 0) {
            GLES20.glDeleteTextures(textures.length, textures, 0);
            textures = new int[0];
        }
    }
}
