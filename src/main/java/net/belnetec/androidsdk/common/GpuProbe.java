/*
 * Reads the GL renderer and vendor strings by building a throwaway 1x1 pbuffer EGL context,
 * preferring OpenGL ES 3 and falling back to ES 2. probe hands query to TimedProbe.run with a time
 * limit and returns the filled Result only when that call returns true, otherwise null. query
 * creates display, config, surface and context in that order; a failed step logs the EGL error and
 * returns early. release in the finally block tears down whatever was created, so Result fields
 * stay null when a step fails before the glGetString calls.
 */
package net.belnetec.androidsdk.common;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

final class GpuProbe {
    /**
     * Limit handed to TimedProbe.run for the whole query.
     */
    private static final int TimeoutMs = 500;
   
    // EGL_OPENGL_ES3_BIT
    private static final int EglOpenGlEs3Bit = EGLExt.EGL_OPENGL_ES3_BIT_KHR;
   
    // Static class
    private GpuProbe() {
    }
   
    static Result probe() {
        Result result = new Result();
        boolean completed = TimedProbe.run("gpu probe", "rsl-gpu-probe", TimeoutMs, "gpu fields empty", new Runnable() {
            @Override
            public void run() {
                GpuProbe.query(result);
            }
        });
       
        // On a false return the result is dropped, so a half-filled Result (renderer set but
        // vendor not) never reaches the caller.
        return completed ? result : null;
    }
   
    private static void query(Result result) {
        EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        EGLContext context = EGL14.EGL_NO_CONTEXT;
       
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (display == null || display == EGL14.EGL_NO_DISPLAY) {
                Log.w("Device spec: no EGL display, gpu fields empty");
                return;
            }
           
            int[] version = new int[2];
            // Receives major version at index 0 and minor at index 1; neither is read afterwards.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                logEglError("eglInitialize");
                return;
            }
           
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            int clientVersion = 0;
            // Tries 3 first, then 2; the first candidate that matches wins, and clientVersion
            // stays 0 if neither does.
            for (int candidate : new int[] { 3, 2 }) {
                int[] configAttrs = new int[] {
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_RENDERABLE_TYPE, candidate == 3 ? EglOpenGlEs3Bit : EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE
                };
                // A match needs the call to succeed, report at least one config and return a
                // non-null one.
                if (EGL14.eglChooseConfig(display, configAttrs, 0, configs, 0, 1, numConfigs, 0)
                        && numConfigs[0] >= 1 && configs[0] != null) {
                    clientVersion = candidate;
                    break;
                }
            }
            if (clientVersion == 0) {
                logEglError("eglChooseConfig");
                return;
            }
       
            int[] surfaceAttrs = new int[] {
                EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE
            };
            // A 1x1 pbuffer is enough because nothing is drawn; eglMakeCurrent still needs a
            // surface.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttrs, 0);
            if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
                logEglError("eglCreatePbufferSurface");
                return;
            }
           
            int[] contextAttrs = new int[] {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE
            };
            // The client version matches the chosen config, e.g. an ES 2 config gets version 2.
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttrs, 0);
            if (context == null || context == EGL14.EGL_NO_CONTEXT) {
                logEglError("eglCreateContext");
                return;
            }
           
            // glGetString reads from the current context, so this must succeed before the two
            // reads below.
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                logEglError("eglMakeCurrent");
                return;
            }
           
            result.renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            result.vendor = GLES20.glGetString(GLES20.GL_VENDOR);
        } catch (Throwable e) {
            // Catching Throwable means no failure leaves query; the finally block still releases
            // the handles.
            Log.fw("Device spec: gpu probe failed (%s), gpu fields empty", e);
        } finally {
            // Handles never created still hold their NO_* start values, which release skips.
            release(display, surface, context);
        }
    }
   
    /**
     * Unbinds context and destroys EGL resources. Safe to call with null/NO handles.
     * Never throws: any destroy error is only logged.
     */
    private static void release(EGLDisplay display, EGLSurface surface, EGLContext context) {
        if (display == null || display == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        try {
            // Unbinds first so the surface and context are no longer current when destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
        } catch (Throwable e) {
            Log.fw("Device spec: gpu probe cleanup failed (%s)", e);
        }
    }
   
    private static void logEglError(String call) {
        // eglGetError reports the error of the last EGL call on this thread, shown in hex.
        Log.fw("Device spec: %s failed (EGL error 0x%x), gpu fields empty", call, EGL14.eglGetError());
    }
   
    static final class Result {
        String renderer;
        String vendor;
    }
}
