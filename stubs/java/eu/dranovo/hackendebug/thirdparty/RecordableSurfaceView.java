// Stand-in for the vendored RecordableSurfaceView (its source is not in the first commit): a
// SurfaceView that runs its renderer on a GL thread of its own and can record what it shows.
package eu.dranovo.hackendebug.thirdparty;

import android.content.Context;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;

/**
 * Between {@link #resume()} and {@link #pause()}, and while the view's surface exists, a render
 * thread holds an EGL context on that surface and calls the {@link RendererCallbacks} with it
 * current: onContextCreated and onSurfaceCreated once, onSurfaceChanged whenever the size changes,
 * then onPreDrawFrame and onDrawFrame over and over; a frame is shown when onDrawFrame returns
 * true. onSurfaceDestroyed comes last, before the context goes. While recording, every shown
 * frame is also copied into a MediaRecorder's input surface.
 */
public class RecordableSurfaceView extends SurfaceView {

    public interface RendererCallbacks {
        void onContextCreated();

        void onSurfaceCreated();

        void onSurfaceChanged(int width, int height);

        void onPreDrawFrame();

        /** Returns true if a frame was drawn that should be shown. */
        boolean onDrawFrame();

        void onSurfaceDestroyed();
    }

    private static final String TAG = "RecordableSurfaceView";
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /** How long the render thread waits after a call of onDrawFrame that drew nothing. */
    private static final long IDLE_WAIT_MS = 5;

    private volatile RendererCallbacks callbacks;

    private final Object lock = new Object();
    // Guarded by lock.
    private boolean resumed;
    private Surface surface;
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean sizeChanged;
    private Surface recordSurface;
    private int recordWidth;
    private int recordHeight;
    private boolean recordAttached;
    private RenderThread renderThread;

    // UI thread only.
    private MediaRecorder recorder;

    public RecordableSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // The surface counts from its first size on, which always follows its creation.
                synchronized (lock) {
                    surface = holder.getSurface();
                    surfaceWidth = width;
                    surfaceHeight = height;
                    sizeChanged = true;
                }
                startRenderThreadIfReady();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                synchronized (lock) {
                    surface = null;
                }
                // The surface must not be used once this returns.
                stopRenderThread();
            }
        });
    }

    public void setRendererCallbacks(RendererCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void resume() {
        synchronized (lock) {
            resumed = true;
        }
        startRenderThreadIfReady();
    }

    public void pause() {
        synchronized (lock) {
            resumed = false;
        }
        stopRenderThread();
    }

    /**
     * Prepares an H.264 recording of width x height into file; startRecording starts it.
     */
    public void initRecorder(File file, int width, int height,
            MediaRecorder.OnErrorListener errorListener, MediaRecorder.OnInfoListener infoListener,
            int outputFormat) throws IOException {
        stopRecording();
        MediaRecorder r = new MediaRecorder();
        try {
            r.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            r.setOutputFormat(outputFormat);
            r.setOutputFile(file.getAbsolutePath());
            r.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            r.setVideoSize(width, height);
            r.setVideoFrameRate(30);
            r.setVideoEncodingBitRate(width * height * 5);
            r.setOnErrorListener(errorListener);
            r.setOnInfoListener(infoListener);
            r.prepare();
        } catch (IOException | RuntimeException e) {
            r.release();
            throw e;
        }
        recorder = r;
        synchronized (lock) {
            recordWidth = width;
            recordHeight = height;
        }
    }

    public void startRecording() {
        if (recorder == null) {
            throw new IllegalStateException("startRecording() without initRecorder()");
        }
        recorder.start();
        synchronized (lock) {
            recordSurface = recorder.getSurface();
        }
    }

    public void stopRecording() {
        MediaRecorder r = recorder;
        if (r == null) {
            return;
        }
        recorder = null;
        synchronized (lock) {
            recordSurface = null;
            lock.notifyAll();
            // The render thread lets go of the recorder's surface before the recorder stops.
            while (recordAttached) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        try {
            r.stop();
        } catch (RuntimeException e) {
            // Thrown when the recorder was never started or got no frame.
            Log.w(TAG, "recording stopped without a video", e);
        } finally {
            r.release();
        }
    }

    private void startRenderThreadIfReady() {
        synchronized (lock) {
            if (resumed && surface != null && renderThread == null) {
                renderThread = new RenderThread(surface);
                renderThread.start();
            }
        }
    }

    private void stopRenderThread() {
        RenderThread thread;
        synchronized (lock) {
            thread = renderThread;
            if (thread == null) {
                return;
            }
            renderThread = null;
            thread.quit = true;
            lock.notifyAll();
        }
        boolean interrupted = false;
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private final class RenderThread extends Thread {
        private final Surface target;
        // Guarded by lock.
        boolean quit;

        private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        private EGLConfig config;
        private int glVersion;

        RenderThread(Surface target) {
            super(TAG);
            this.target = target;
        }

        @Override
        public void run() {
            EGLContext context = EGL14.EGL_NO_CONTEXT;
            EGLSurface window = EGL14.EGL_NO_SURFACE;
            EGLSurface record = EGL14.EGL_NO_SURFACE;
            Surface recordTarget = null;
            RendererCallbacks cb = callbacks;
            boolean surfaceCreated = false;
            try {
                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                if (display == null || display == EGL14.EGL_NO_DISPLAY
                        || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                    throw eglFailure("eglInitialize");
                }
                // OpenGL ES 3 can copy a shown frame to the recorder; with ES 2 only, the view
                // shows but does not record.
                glVersion = 3;
                config = chooseConfig(EGLExt.EGL_OPENGL_ES3_BIT_KHR);
                if (config == null) {
                    glVersion = 2;
                    config = chooseConfig(EGL14.EGL_OPENGL_ES2_BIT);
                }
                if (config == null) {
                    throw eglFailure("eglChooseConfig");
                }
                context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                        new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE}, 0);
                if (context == null || context == EGL14.EGL_NO_CONTEXT) {
                    throw eglFailure("eglCreateContext");
                }
                window = createSurface(target);
                if (window == EGL14.EGL_NO_SURFACE
                        || !EGL14.eglMakeCurrent(display, window, window, context)) {
                    throw eglFailure("eglCreateWindowSurface/eglMakeCurrent");
                }
                cb.onContextCreated();
                cb.onSurfaceCreated();
                surfaceCreated = true;

                int width = 0;
                int height = 0;
                while (true) {
                    boolean changed;
                    Surface wantedRecordTarget;
                    int recordW;
                    int recordH;
                    synchronized (lock) {
                        if (quit) {
                            break;
                        }
                        changed = sizeChanged;
                        sizeChanged = false;
                        width = surfaceWidth;
                        height = surfaceHeight;
                        wantedRecordTarget = recordSurface;
                        recordW = recordWidth;
                        recordH = recordHeight;
                    }
                    if (changed) {
                        cb.onSurfaceChanged(width, height);
                    }
                    if (wantedRecordTarget != recordTarget) {
                        if (record != EGL14.EGL_NO_SURFACE) {
                            EGL14.eglDestroySurface(display, record);
                            record = EGL14.EGL_NO_SURFACE;
                        }
                        recordTarget = wantedRecordTarget;
                        if (recordTarget != null) {
                            if (glVersion < 3) {
                                Log.e(TAG, "recording needs OpenGL ES 3; nothing is recorded");
                            } else {
                                record = createSurface(recordTarget);
                                if (record == EGL14.EGL_NO_SURFACE) {
                                    Log.e(TAG, "no EGL surface for the recorder: "
                                            + Integer.toHexString(EGL14.eglGetError()));
                                }
                            }
                        }
                        synchronized (lock) {
                            recordAttached = record != EGL14.EGL_NO_SURFACE;
                            lock.notifyAll();
                        }
                    }

                    cb.onPreDrawFrame();
                    if (cb.onDrawFrame()) {
                        if (record != EGL14.EGL_NO_SURFACE) {
                            // Copies the frame still in the view's back buffer into the
                            // recorder's, scaled to the recording size.
                            EGL14.eglMakeCurrent(display, record, window, context);
                            GLES30.glBlitFramebuffer(0, 0, width, height, 0, 0, recordW, recordH,
                                    GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
                            EGL14.eglSwapBuffers(display, record);
                            EGL14.eglMakeCurrent(display, window, window, context);
                        }
                        EGL14.eglSwapBuffers(display, window);
                    } else {
                        synchronized (lock) {
                            if (!quit) {
                                lock.wait(IDLE_WAIT_MS);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "render thread interrupted");
            } catch (RuntimeException e) {
                Log.e(TAG, "render thread stopped", e);
            } finally {
                try {
                    if (surfaceCreated) {
                        cb.onSurfaceDestroyed();
                    }
                } finally {
                    if (display != null && display != EGL14.EGL_NO_DISPLAY) {
                        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                                EGL14.EGL_NO_CONTEXT);
                        if (record != EGL14.EGL_NO_SURFACE) {
                            EGL14.eglDestroySurface(display, record);
                        }
                        if (window != EGL14.EGL_NO_SURFACE) {
                            EGL14.eglDestroySurface(display, window);
                        }
                        if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                            EGL14.eglDestroyContext(display, context);
                        }
                        EGL14.eglReleaseThread();
                    }
                    synchronized (lock) {
                        recordAttached = false;
                        lock.notifyAll();
                    }
                }
            }
        }

        private EGLConfig chooseConfig(int renderableType) {
            int[] attributes = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, renderableType,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                    EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
                    || count[0] < 1) {
                return null;
            }
            return configs[0];
        }

        private EGLSurface createSurface(Surface surface) {
            EGLSurface s = EGL14.eglCreateWindowSurface(display, config, surface,
                    new int[] {EGL14.EGL_NONE}, 0);
            return s == null ? EGL14.EGL_NO_SURFACE : s;
        }

        private RuntimeException eglFailure(String call) {
            return new IllegalStateException(call + " failed: EGL error 0x"
                    + Integer.toHexString(EGL14.eglGetError()));
        }
    }
}
