package glwallpaper;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * The wallpaper's EGL render loop. All state below is guarded by threadManager; EGL and renderer
 * calls happen on this thread only.
 */
public class GLThread extends Thread {
    /** The lock for every field below; notify it after changing one. */
    public final Object threadManager = new Object();
    /** Continuous, or when dirty: only after a resize or resume. */
    public int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    public final GLSurfaceView.Renderer renderer;
    public final GLSurfaceView.EGLConfigChooser configChooser;
    public final GLSurfaceView.EGLContextFactory contextFactory;
    public final GLSurfaceView.EGLWindowSurfaceFactory windowSurfaceFactory;

    public final ArrayList<Runnable> eventQueue = new ArrayList<>();
    public SurfaceHolder holder;
    /** The window surface exists (engine side). */
    public boolean hasSurface;
    /** An EGL surface is made for it (thread side). */
    public boolean haveEglSurface;
    public boolean paused;
    public boolean shouldExit;
    public boolean exited;
    public boolean sizeChanged = true;
    public boolean requestRender = true;
    public int width;
    public int height;

    public GLThread(GLSurfaceView.Renderer renderer, GLSurfaceView.EGLConfigChooser configChooser,
                    GLSurfaceView.EGLContextFactory contextFactory, GLSurfaceView.EGLWindowSurfaceFactory windowSurfaceFactory) {
        this.renderer = renderer;
        this.configChooser = configChooser;
        this.contextFactory = contextFactory;
        this.windowSurfaceFactory = windowSurfaceFactory;
    }

    @Override
    public void run() {
        setName("GLThread " + getId());
        try {
            guardedRun();
        } catch (InterruptedException ignored) {
            // an interrupt ends the thread like an exit request
        } finally {
            synchronized (threadManager) {
                exited = true;
                haveEglSurface = false;
                threadManager.notifyAll();
            }
        }
    }

    private void guardedRun() throws InterruptedException {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        EGLConfig config = configChooser.chooseConfig(egl, display);
        EGLContext context = contextFactory.createContext(egl, display, config);
        // null under the test EGL stand-in; the renderer does not use it
        GL10 gl = (GL10) context.getGL();
        EGLSurface surface = null;
        boolean rendererHasSurface = false;
        try {
            while (true) {
                Runnable event = null;
                boolean callCreated = false;
                boolean draw = false;
                boolean callChanged = false;
                int w = 0;
                int h = 0;
                synchronized (threadManager) {
                    while (true) {
                        if (shouldExit) {
                            return;
                        }
                        // events run even without a surface, so preference changes apply at once
                        if (!eventQueue.isEmpty()) {
                            event = eventQueue.remove(0);
                            break;
                        }
                        if (haveEglSurface && !hasSurface) {
                            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                            windowSurfaceFactory.destroySurface(egl, display, surface);
                            surface = null;
                            haveEglSurface = false;
                            threadManager.notifyAll();
                        }
                        if (hasSurface && !haveEglSurface) {
                            surface = windowSurfaceFactory.createWindowSurface(egl, display, config, holder);
                            egl.eglMakeCurrent(display, surface, surface, context);
                            haveEglSurface = true;
                            sizeChanged = true;
                            if (!rendererHasSurface) {
                                rendererHasSurface = true;
                                callCreated = true;
                                break;
                            }
                        }
                        if (haveEglSurface && !paused && width > 0 && height > 0 && (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || requestRender)) {
                            draw = true;
                            callChanged = sizeChanged;
                            sizeChanged = false;
                            requestRender = false;
                            w = width;
                            h = height;
                            break;
                        }
                        threadManager.wait();
                    }
                }

                if (event != null) {
                    event.run();
                }
                if (callCreated) {
                    renderer.onSurfaceCreated(gl, config);
                }
                if (draw) {
                    if (callChanged) {
                        renderer.onSurfaceChanged(gl, w, h);
                    }
                    renderer.onDrawFrame(gl);
                    egl.eglSwapBuffers(display, surface);
                }
            }
        } finally {
            if (surface != null) {
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                windowSurfaceFactory.destroySurface(egl, display, surface);
            }
            contextFactory.destroyContext(egl, display, context);
            egl.eglTerminate(display);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (threadManager) {
            this.holder = holder;
            hasSurface = true;
            threadManager.notifyAll();
        }
    }

    public void surfaceChanged(int w, int h) {
        synchronized (threadManager) {
            width = w;
            height = h;
            sizeChanged = true;
            requestRender = true;
            threadManager.notifyAll();
        }
    }

    /** Returns once the thread has released its EGL surface (or has ended). */
    public void surfaceDestroyed() {
        synchronized (threadManager) {
            hasSurface = false;
            threadManager.notifyAll();
            while (haveEglSurface && !exited) {
                try {
                    threadManager.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void onPause() {
        synchronized (threadManager) {
            paused = true;
            threadManager.notifyAll();
        }
    }

    public void onResume() {
        synchronized (threadManager) {
            paused = false;
            requestRender = true;
            threadManager.notifyAll();
        }
    }

    public void queueEvent(Runnable r) {
        synchronized (threadManager) {
            eventQueue.add(r);
            threadManager.notifyAll();
        }
    }

    /** Returns once the thread has released EGL and ended its loop. */
    public void requestExitAndWait() {
        synchronized (threadManager) {
            shouldExit = true;
            threadManager.notifyAll();
            while (!exited) {
                try {
                    threadManager.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
