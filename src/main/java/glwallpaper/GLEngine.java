package glwallpaper;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper engine that hands its surface, visibility and destroy callbacks to a GLThread. The
 * subclass sets the factories and starts glThread.
 */
public class GLEngine extends WallpaperService.Engine {
    public GLThread glThread;
    public GLSurfaceView.EGLConfigChooser configChooser;
    public GLSurfaceView.EGLContextFactory contextFactory;
    public GLSurfaceView.EGLWindowSurfaceFactory windowSurfaceFactory;

    public GLEngine(WallpaperService service) {
        service.super();
    }

    public void queueEvent(Runnable r) {
        glThread.queueEvent(r);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        super.onSurfaceCreated(holder);
        glThread.surfaceCreated(holder);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.onSurfaceChanged(holder, format, width, height);
        glThread.surfaceChanged(width, height);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        super.onSurfaceDestroyed(holder);
        glThread.surfaceDestroyed();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible) {
            glThread.onResume();
        } else {
            glThread.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        glThread.requestExitAndWait();
    }
}
