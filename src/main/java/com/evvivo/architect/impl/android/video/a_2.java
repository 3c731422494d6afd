/*
 * Creates the Android video objects and does their GL-side work. a() reports whether the current
 * GL context offers external OES textures. a(VideoObject) creates and configures one external
 * texture and passes its id to the object, which in b_2 wraps it in a SurfaceTexture; this must
 * happen before the object is given a player. a(VideoObject,float[]) then runs per frame to latch
 * the newest decoded frame and fetch its texture transform.
 */
package com.evvivo.architect.impl.android.video;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.*;

import android.graphics.SurfaceTexture;
import android.util.Log;

import com.evvivo.architect.abstraction.video.VideoObject;

/**Android implementation for {@link com.evvivo.architect.abstraction.video.b_2}.
 */
public class a_2 implements com.evvivo.architect.abstraction.video.b_2
{
	@Override
	public VideoObject a(long nativeId,String path)
	{
		return new b_2(nativeId,path);
	}

	/**
	 * The frame is latched before the matrix is read, so the matrix matches the frame just made
	 * current; the array must have room for a 4x4 matrix (16 floats).
	 */
	@Override
	public void a(VideoObject videoObject,float[] transformMatrix)
	{
		((SurfaceTexture)videoObject.t()).updateTexImage();
		((SurfaceTexture)videoObject.t()).getTransformMatrix(transformMatrix);
	}

	@Override
	public boolean a()
	{
		String extensions=glGetString(GL_EXTENSIONS);
		// glGetString returns null when no GL context is current, so that case reports false
		// instead of throwing.
		return null!=extensions && extensions.contains("GL_OES_EGL_image_external");
	}

	@Override
	public boolean a(VideoObject videoObject)
	{
		int textureId;
		final int[] textures=new int[1];
		glGenTextures(1,textures,0);
		textureId=textures[0];
		glBindTexture(GL_TEXTURE_EXTERNAL_OES,textureId);
		glTexParameteri(GL_TEXTURE_EXTERNAL_OES,GL_TEXTURE_MIN_FILTER,GL_NEAREST);
		glTexParameteri(GL_TEXTURE_EXTERNAL_OES,GL_TEXTURE_MAG_FILTER,GL_LINEAR);
		glTexParameteri(GL_TEXTURE_EXTERNAL_OES,GL_TEXTURE_WRAP_S,GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_EXTERNAL_OES,GL_TEXTURE_WRAP_T,GL_CLAMP_TO_EDGE);
		final int[] glsize=new int[1];
		glGetIntegerv(GL_MAX_TEXTURE_SIZE,glsize,0);
		Log.i("glinfo","Max texture size = "+glsize[0]);
		// b_2's c(int) builds the SurfaceTexture on this id.
		videoObject.c(textureId);
		// True only when the object now holds a SurfaceTexture and the stored id names a live GL
		// texture.
		return null!=videoObject.t() && glIsTexture(videoObject.p());
	}
}
