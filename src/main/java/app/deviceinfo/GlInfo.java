/*
 * Creates a throwaway EGL context so that OpenGL ES string queries can run, and keeps their
 * results in the static renderer, vendor and version fields. initEgl takes a fixed path: display,
 * initialize, config, 1x1 pbuffer surface, ES 2 context, make current. At the first step that
 * fails it throws a RuntimeException carrying the EGL error. The instance fields keep the handles
 * made so far, so the caller can release them.
 */
package app.deviceinfo;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public class GlInfo {

    /**
     * Static, so the strings are shared process-wide and outlive the instance whose context
     * produced them.
     */
    public static String renderer;
    public static String vendor;
    public static String version;

    public EGLDisplay eglDisplay;
    public EGLSurface eglSurface;
    public EGLContext eglContext;

    /**
     * Makes a 1x1 pbuffer surface current with an OpenGL ES 2 context, so that glGetString can be
     * called. eglDisplay is set as soon as a display is had, so the caller can terminate it when a
     * later step throws.
     */
    public void initEgl() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY)
            throw new RuntimeException("eglGetDisplay failed: " + EGL14.eglGetError());
        eglDisplay = display;

        int[] eglVersion = new int[2];
        // Writes the major version into eglVersion[0] and the minor into eglVersion[1]; neither is
        // read afterwards.
        if (!EGL14.eglInitialize(eglDisplay, eglVersion, 0, eglVersion, 1))
            throw new RuntimeException("eglInitialize failed: " + EGL14.eglGetError());

        int[] configAttributes = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // Asks for at most one config; eglChooseConfig can return true with configCount[0] at 0
        // when nothing matches, hence the second check.
        if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, configCount, 0) || configCount[0] == 0)
            throw new RuntimeException("eglChooseConfig failed: " + EGL14.eglGetError());

        int[] surfaceAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        // A pbuffer surface needs no window, so this works with nothing on screen.
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], surfaceAttributes, 0);
        if (eglSurface == EGL14.EGL_NO_SURFACE)
            throw new RuntimeException("eglCreatePbufferSurface failed: " + EGL14.eglGetError());

        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // EGL_CONTEXT_CLIENT_VERSION 2 matches the ES2 renderable bit requested in the config
        // attributes.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT)
            throw new RuntimeException("eglCreateContext failed: " + EGL14.eglGetError());

        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
            throw new RuntimeException("eglMakeCurrent failed: " + EGL14.eglGetError());
    }
}
