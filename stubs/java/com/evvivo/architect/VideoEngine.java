// Stand-in internals of the AR SDK stand-in (no real counterpart): the part of the engine that plays the AR
// world's videos through the video plug-in (com.evvivo.architect.impl.android.video.a_2 makes each VideoObject,
// the object, impl b_2, plays it). It runs on the main thread with an offscreen EGL context current, as the
// plug-in's texture calls need one; each new video frame is latched into the texture with its transform matrix.
package com.evvivo.architect;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evvivo.architect.abstraction.video.VideoObject;
import com.evvivo.architect.abstraction.video.b_2;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class VideoEngine {
	private static final String TAG = "ArchitectVideo";

	private final Activity activity;
	private final b_2 plugin = new com.evvivo.architect.impl.android.video.a_2();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<Long, VideoObject> videos = new HashMap<Long, VideoObject>();
	private final Map<Long, Integer> loopsWhenPrepared = new HashMap<Long, Integer>();
	private final Map<Long, float[]> frameTransforms = new HashMap<Long, float[]>();
	private final Set<Long> pausedByLifecycle = new HashSet<Long>();
	private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
	private EGLContext context = EGL14.EGL_NO_CONTEXT;
	private EGLSurface surface = EGL14.EGL_NO_SURFACE;

	VideoEngine(Activity activity) {
		this.activity = activity;
	}

	/** Makes the video object of a world video and prepares its player; false when it cannot be played here. */
	boolean create(final long id, String path) {
		final VideoObject video = plugin.a(id, path);
		videos.put(id, video);
		if (activity == null || !makeCurrent() || !plugin.a() || !plugin.a(video)) {
			Log.w(TAG, "video " + id + " cannot play: no activity, GL context or external texture support");
			video.j();
			return false;
		}
		frameTransforms.put(id, new float[16]);
		((SurfaceTexture) video.t()).setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			@Override
			public void onFrameAvailable(SurfaceTexture texture) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						float[] transform = frameTransforms.get(id);
						if (videos.get(id) == video && video.v() && transform != null && makeCurrent()) {
							plugin.a(video, transform);
						}
					}
				});
			}
		});
		MediaPlayer player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				video.m();
				Integer loops = loopsWhenPrepared.remove(id);
				if (loops != null) video.b(loops);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				video.g();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "video " + id + " failed: " + what + "/" + extra);
				video.j();
				return true;
			}
		});
		try {
			video.a(activity, player);
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "video " + id + " cannot be prepared: " + video.r(), e);
			video.j();
			return false;
		}
		return true;
	}

	/** Plays from the start (or from a pause) with a loop count, once the player is prepared. */
	void play(long id, int loopCount) {
		VideoObject video = videos.get(id);
		if (video == null) return;
		if (video.s()) {
			loopsWhenPrepared.put(id, loopCount);
		} else if (video.y() && (video.w() || video.A())) {
			video.b(loopCount);
		}
	}

	void pause(long id) {
		VideoObject video = videos.get(id);
		if (video != null && video.e()) video.c();
	}

	void resume(long id) {
		VideoObject video = videos.get(id);
		if (video != null && video.h() && !video.e()) video.b();
	}

	void stop(long id) {
		VideoObject video = videos.get(id);
		if (video != null && video.y()) video.a();
	}

	void destroy(long id) {
		VideoObject video = videos.remove(id);
		loopsWhenPrepared.remove(id);
		frameTransforms.remove(id);
		pausedByLifecycle.remove(id);
		if (video != null) release(video);
	}

	/** The view is paused: playing videos pause and let go of their surfaces. */
	void onPause() {
		for (Map.Entry<Long, VideoObject> entry : videos.entrySet()) {
			VideoObject video = entry.getValue();
			if (video.y() && video.e()) {
				video.i();
				pausedByLifecycle.add(entry.getKey());
			}
		}
	}

	/** The view is resumed: videos paused by onPause get their surfaces back and play on. */
	void onResume() {
		for (Long id : pausedByLifecycle) {
			VideoObject video = videos.get(id);
			if (video == null || !video.y()) continue;
			if (video.f()) video.z();
			video.b();
		}
		pausedByLifecycle.clear();
	}

	void releaseAll() {
		for (VideoObject video : videos.values()) {
			release(video);
		}
		videos.clear();
		loopsWhenPrepared.clear();
		frameTransforms.clear();
		pausedByLifecycle.clear();
		if (display != EGL14.EGL_NO_DISPLAY) {
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
			if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
			EGL14.eglTerminate(display);
		}
		display = EGL14.EGL_NO_DISPLAY;
		context = EGL14.EGL_NO_CONTEXT;
		surface = EGL14.EGL_NO_SURFACE;
	}

	private void release(VideoObject video) {
		video.u();
		if (video.v()) {
			if (makeCurrent()) GLES20.glDeleteTextures(1, new int[]{video.p()}, 0);
			if (video.t() != null) ((SurfaceTexture) video.t()).release();
			video.d();
		}
	}

	/** Makes the offscreen GL ES 2 context current on this thread, creating it on first use. */
	private boolean makeCurrent() {
		if (display == EGL14.EGL_NO_DISPLAY) {
			EGLDisplay newDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			int[] version = new int[2];
			if (newDisplay == null || newDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(newDisplay, version, 0, version, 1)) {
				return false;
			}
			int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
					EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
			EGLConfig[] configs = new EGLConfig[1];
			int[] count = new int[1];
			if (!EGL14.eglChooseConfig(newDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
				EGL14.eglTerminate(newDisplay);
				return false;
			}
			EGLContext newContext = EGL14.eglCreateContext(newDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
					new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
			EGLSurface newSurface = EGL14.eglCreatePbufferSurface(newDisplay, configs[0],
					new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
			if (newContext == null || newContext == EGL14.EGL_NO_CONTEXT || newSurface == null || newSurface == EGL14.EGL_NO_SURFACE) {
				EGL14.eglTerminate(newDisplay);
				return false;
			}
			display = newDisplay;
			context = newContext;
			surface = newSurface;
		}
		return EGL14.eglMakeCurrent(display, surface, surface, context);
	}
}
