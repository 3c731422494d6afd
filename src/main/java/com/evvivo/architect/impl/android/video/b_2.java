/*
 * Drives one MediaPlayer that decodes into a SurfaceTexture on a GL texture, and tracks its
 * lifecycle in a Status field. The expected order is c(int) to attach the texture, then
 * a(Activity,MediaPlayer) to set the data source and surface and begin async preparation
 * (PREPARING), then m() to reach PREPARED, then b(int) to start. c() pauses, a() stops and
 * rewinds, i() detaches the surface and z() reattaches it, and u() releases the player.
 * resumePosition carries the last paused position into the next start.
 */
package com.evvivo.architect.impl.android.video;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.evvivo.architect.abstraction.video.VideoObject;

import java.io.IOException;

/**Android implementation for {@link VideoObject}.
 */
public class b_2 implements VideoObject
{
	private final static String TAG="b";

	private final long nativeId;
	private final String path;

	private int textureId;// -1 without texture
	private SurfaceTexture surfaceTexture;
	private float aspectRatio;
	/**
	 * Milliseconds; changed only by a positive paused position or reset to 0 by a().
	 */
	private int resumePosition;
	private Status status;
	private boolean looping;
	private boolean muted;
	private MediaPlayer player;
	/**
	 * Holds what a(int) stores: -1 when looping, otherwise the count minus one.
	 */
	private int loopCount;
	/**
	 * Set by i() and cleared only by d(); z() leaves it true.
	 */
	private boolean surfaceDetached;

	public b_2(long nativeId,String path)
	{
		this.nativeId=nativeId;
		this.path=path;
		this.textureId=-1;
		this.aspectRatio=1.0F;
		this.surfaceTexture=null;
		this.resumePosition=0;
		this.status=Status.INIT;
		this.looping=false;
		this.muted=false;
		this.player=null;
		this.loopCount=0;
		this.surfaceDetached=false;
	}

	private void pausePlayer()
	{
		if(Status.ERROR!=status && null!=player && player.isPlaying())
		{
			player.pause();
			int position=player.getCurrentPosition();
			// A reported position of 0 keeps the earlier resumePosition.
			if(0<position) resumePosition=position;
		}
	}

	private void startPlayer()
	{
		// Looping is set before every start, so a changed looping flag takes effect on the next
		// play.
		player.setLooping(looping);
		// On O and later, playback starts once the seek to resumePosition completes. Earlier versions start
		// from the player's current position without seeking.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			player.seekTo(resumePosition,MediaPlayer.SEEK_CLOSEST);// starts after seeking to the stored position
			player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
			{
				@Override
				public void onSeekComplete(MediaPlayer mp)
				{
					mp.start();
				}
			});
		}
		else
		{
			player.start();
		}
	}

	public static String a(String path)
	{
		if(path.contains("/android_asset/"))
		{
			path=path.substring(path.indexOf("/android_asset/")+15);// path relative to the asset folder
		}
		return path;
	}

	@Override
	public boolean A()
	{
		// PREPARED is not included, so a prepared but never started player reports false here,
		// unlike h().
		return Status.PLAYING==status || Status.PAUSED==status || Status.STOPPED==status;
	}

	@Override
	public void a()
	{
		if(null!=player)
		{
			if(player.isPlaying())
			{
				player.pause();// pause and seek to 0
			}
			player.setOnSeekCompleteListener(null);// else the seek to 0 starts playback again (startPlayer())
			player.seekTo(0);
		}
		// A zero resumePosition makes the next start on O and later seek to the beginning.
		resumePosition=0;
		status=Status.STOPPED;
	}

	@Override
	public void a(int loopCount)
	{
		// While preparing, the request is ignored, so neither status nor loopCount changes.
		if(Status.PREPARING!=status)
		{
			status=Status.PLAYING;
			this.loopCount=loopCount;
		}
	}

	@Override
	public void a(Activity activity,MediaPlayer player) throws IOException
	{
		this.player=player;
		player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
		{
			@Override
			public void onVideoSizeChanged(MediaPlayer mp,int width,int height)
			{
				// Float division: a height of 0 yields Infinity or NaN instead of throwing.
				aspectRatio=(float)width/height;
			}
		});
		if(path.contains("/android_asset/"))
		{
			AssetFileDescriptor afd=activity.getAssets().openFd(a(path));
			try
			{
				player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			}
			finally
			{
				afd.close();
			}
		}
		else
		{
			if(path.startsWith("file://")) player.setDataSource(path.substring(7));// without the file scheme
			else player.setDataSource(path);
		}
		// surfaceTexture must already be set by c(int).
		Surface surface=new Surface(surfaceTexture);
		player.setSurface(surface);
		surface.release();
		status=Status.PREPARING;
		// Returns immediately; status stays PREPARING until m() is called.
		player.prepareAsync();
	}

	@Override
	public void a(boolean muted)
	{
		this.muted=muted;
	}

	@Override
	public void b()
	{
		// Without an attached texture, or while already playing, this does nothing and status is
		// unchanged.
		if(v())
		{
			if(null!=player && !player.isPlaying())
			{
				startPlayer();
				status=Status.PLAYING;
			}
		}
	}

	@Override
	public void b(int loopCount)
	{
		// Example: b(-1) loops and stores -1; b(3) plays once now and stores 2.
		looping=loopCount<0;// a negative count means looping
		startPlayer();
		a(looping?-1:loopCount-1);
	}

	@Override
	public void c()
	{
		pausePlayer();
		// PAUSED is set even when the player was not playing or is null.
		status=Status.PAUSED;
	}

	@Override
	public void c(int glTexture)
	{
		// d() later resets only the id to -1; surfaceTexture keeps this SurfaceTexture.
		surfaceTexture=new SurfaceTexture(glTexture);
		textureId=glTexture;
	}

	@Override
	public void d()
	{
		// The SurfaceTexture and player are left untouched.
		textureId=-1;
		surfaceDetached=false;
	}

	@Override
	public boolean e()
	{
		return Status.PLAYING==status;
	}

	@Override
	public boolean f()
	{
		return surfaceDetached;
	}

	@Override
	public void g()
	{
		// Unlike a(), the player is neither paused nor rewound.
		status=Status.STOPPED;
	}

	@Override
	public boolean h()
	{
		return Status.PLAYING==status || Status.PAUSED==status || Status.PREPARED==status;
	}

	@Override
	public void i()
	{
		try
		{
			pausePlayer();
			surfaceDetached=true;
			player.setSurface(null);
		}
		catch(Exception ex)
		{
			Log.e(TAG,"Can't pause media player, status will be set to ERROR.",ex);
			// Any failure here, including a null player, leaves the object in ERROR.
			status=Status.ERROR;
		}
	}

	@Override
	public void j()
	{
		status=Status.ERROR;
	}

	@Override
	public long k()
	{
		return nativeId;
	}

	@Override
	public int l()
	{
		return loopCount;
	}

	@Override
	public void m()
	{
		// Calls in any other state are ignored.
		if(Status.PREPARING==status)
		{
			status=Status.PREPARED;
		}
	}

	@Override
	public int n()
	{
		return resumePosition;
	}

	@Override
	public boolean o()
	{
		return muted;
	}

	@Override
	public int p()
	{
		return textureId;
	}

	@Override
	public boolean q()
	{
		return Status.STOPPED==status;
	}

	@Override
	public String r()
	{
		return path;
	}

	@Override
	public boolean s()
	{
		return Status.PREPARING==status;
	}

	@Override
	public Object t()
	{
		return surfaceTexture;
	}

	@Override
	public void u()
	{
		if(null!=player)
		{
			synchronized(this)
			{
				// The second check under the lock makes concurrent callers reset and release the
				// player only once.
				if(null!=player)
				{
					player.reset();
					player.release();
					player=null;
				}
			}
		}
	}

	@Override
	public boolean v()
	{
		// After d() this is false even though surfaceTexture is still set.
		return -1!=textureId;
	}

	@Override
	public boolean w()
	{
		return Status.PREPARED==status;
	}

	@Override
	public float x()
	{
		return aspectRatio;
	}

	@Override
	public boolean y()
	{
		return null!=player;
	}

	@Override
	public void z()// connects the player to the current SurfaceTexture
	{
		// Reattaches after i(). Both surfaceTexture and player must be set.
		Surface surface=new Surface(surfaceTexture);
		player.setSurface(surface);
		surface.release();
	}
}
