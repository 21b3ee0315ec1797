/*
 * Compiles a vertex and fragment shader pair into a GL program and keeps the three GL names so
 * they can be deleted together. It also caches attribute and uniform locations by name. use and
 * getLocation act on program 0 until link succeeds, and every call needs the GL context thread.
 */
package camera.vintage.vhs.video;

import android.opengl.GLES20;
import android.util.Log;

import java.util.HashMap;

public class GlslShader {

    private final HashMap<String, Integer> uniformLocations = new HashMap<>();
    public int program = 0;
    public int fragmentShader = 0;
    private int vertexShader = 0;

    private int compileShader(int shaderType, String shaderSource) throws Exception {
        // If glCreateShader returns 0, this returns 0 without throwing; a compile failure deletes
        // the shader and throws with the info log as the message.
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderSource);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                String info = GLES20.glGetShaderInfoLog(shader);
                GLES20.glDeleteShader(shader);
                throw new Exception(info);
            }
        }
        return shader;
    }

    public void release() {
        // GL ignores deleting name 0, so a call before any link has no effect on GL.
        GLES20.glDeleteShader(fragmentShader);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteProgram(program);
        fragmentShader = 0;
        vertexShader = 0;
        program = 0;
    }

    /**
     * Tries the attribute namespace first, then uniforms. Only found locations are cached, so a
     * missing name is queried and logged again on every call.
     */
    public int getLocation(String name) {
        if (uniformLocations.containsKey(name))
            return uniformLocations.get(name);
        int location = GLES20.glGetAttribLocation(program, name);
        if (location == -1) location = GLES20.glGetUniformLocation(program, name);
        if (location == -1) {
            Log.d("GlslShader", "Could not get attrib location for " + name);
        } else {
            uniformLocations.put(name, location);
        }
        return location;
    }

    /**
     * Must run on the thread owning the GL context. The program and shaders of an earlier link are
     * deleted first. The location cache is cleared because locations belong to the program they
     * were read from.
     */
    public void link(String vertexSource, String fragmentSource) throws Exception {
        release();
        vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                String info = GLES20.glGetProgramInfoLog(program);
                // Storing the failed program first lets release delete it together with both
                // shaders, leaving all three names at 0 before the exception.
                this.program = program;
                release();
                throw new Exception(info);
            }
        }
        // If glCreateProgram returned 0, program stays 0 and no exception is thrown.
        this.program = program;
        uniformLocations.clear();
    }

    public void use() {
        GLES20.glUseProgram(program);
    }
}
