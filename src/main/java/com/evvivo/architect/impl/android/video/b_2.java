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
	private final static String m="b";

	private final long k;
	private final String l;

	private int a;// texture id, -1 without texture
	private Object b;// the SurfaceTexture
	private float c;// aspect ratio
	private int d;// position to resume from
	private Status e;
	private boolean f;// looping
	private boolean g;
	private MediaPlayer h;
	private int i;
	private boolean j;// surface detached

	public b_2(long nativeId,String path)
	{
		this.k=nativeId;
		this.l=path;
		this.a=-1;
		this.c=1.0F;
		this.b=null;
		this.d=0;
		this.e=Status.INIT;
		this.f=false;
		this.g=false;
		this.h=null;
		this.i=0;
		this.j=false;
	}

	/**
	 * Pauses only a playing player outside ERROR. A position of 0 does not overwrite the stored
	 * resume position.
	 */
	private void B()
	{
		if(Status.ERROR!=e && null!=h && h.isPlaying())
		{
			h.pause();
			int position=h.getCurrentPosition();
			if(0<position) d=position;
		}
	}

	private void C()
	{
		h.setLooping(f);
		// On O and later, playback starts once the seek to d completes. Earlier versions start
		// from the player's current position without seeking.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			h.seekTo(d,MediaPlayer.SEEK_CLOSEST);// starts after seeking to the stored position
			h.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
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
			h.start();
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
		return Status.PLAYING==e || Status.PAUSED==e || Status.STOPPED==e;
	}

	/**
	 * Resets the resume position, so the next start begins at 0.
	 */
	@Override
	public void a()
	{
		if(null!=h)
		{
			if(h.isPlaying())
			{
				h.pause();// pause and seek to 0
			}
			h.setOnSeekCompleteListener(null);// else the seek to 0 starts playback again (C())
			h.seekTo(0);
		}
		d=0;
		e=Status.STOPPED;
	}

	@Override
	public void a(int loopCount)
	{
		// While PREPARING, both the state and the loop count are left unchanged.
		if(Status.PREPARING!=e)
		{
			e=Status.PLAYING;
			i=loopCount;
		}
	}

	@Override
	public void a(Activity activity,MediaPlayer player) throws IOException
	{
		h=player;
		h.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
		{
			@Override
			public void onVideoSizeChanged(MediaPlayer mp,int width,int height)
			{
				// For example, 1920x1080 gives 1.777...
				c=(float)width/height;
			}
		});
		if(l.contains("/android_asset/"))
		{
			AssetFileDescriptor afd=activity.getAssets().openFd(a(l));
			try
			{
				h.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			}
			finally
			{
				afd.close();
			}
		}
		else
		{
			if(l.startsWith("file://")) h.setDataSource(l.substring(7));// without the file scheme
			else h.setDataSource(l);
		}
		// b must already hold a SurfaceTexture from c(int).
		Surface surface=new Surface((SurfaceTexture)b);
		h.setSurface(surface);
		surface.release();
		// Stays PREPARING until m() moves it to PREPARED.
		e=Status.PREPARING;
		h.prepareAsync();
	}

	@Override
	public void a(boolean muted)
	{
		this.g=muted;
	}

	@Override
	public void b()
	{
		// Resumes only while a texture id is set and an existing player is not playing.
		if(v())
		{
			if(null!=h && !h.isPlaying())
			{
				C();
				e=Status.PLAYING;
			}
		}
	}

	@Override
	public void b(int loopCount)
	{
		// A negative count loops and stores -1. Otherwise the stored count is one less than
		// requested, so 3 becomes 2.
		f=loopCount<0;// a negative count means looping
		C();
		a(f?-1:loopCount-1);
	}

	@Override
	public void c()
	{
		B();
		e=Status.PAUSED;
	}

	@Override
	public void c(int glTexture)
	{
		// d() later resets only the id to -1; b keeps this SurfaceTexture.
		b=new SurfaceTexture(glTexture);
		a=glTexture;
	}

	@Override
	public void d()
	{
		a=-1;
		j=false;
	}

	@Override
	public boolean e()
	{
		return Status.PLAYING==e;
	}

	@Override
	public boolean f()
	{
		return j;
	}

	@Override
	public void g()
	{
		e=Status.STOPPED;
	}

	@Override
	public boolean h()
	{
		return Status.PLAYING==e || Status.PAUSED==e || Status.PREPARED==e;
	}

	/**
	 * Pauses, then detaches the player from its surface. Any exception here moves the state to
	 * ERROR.
	 */
	@Override
	public void i()
	{
		try
		{
			B();
			j=true;
			h.setSurface(null);
		}
		catch(Exception ex)
		{
			Log.e(m,"Can't pause media player, status will be set to ERROR.",ex);
			e=Status.ERROR;
		}
	}

	@Override
	public void j()
	{
		e=Status.ERROR;
	}

	@Override
	public long k()
	{
		return k;
	}

	@Override
	public int l()
	{
		return i;
	}

	@Override
	public void m()
	{
		if(Status.PREPARING==e)
		{
			e=Status.PREPARED;
		}
	}

	@Override
	public int n()
	{
		return d;
	}

	@Override
	public boolean o()
	{
		return g;
	}

	@Override
	public int p()
	{
		return a;
	}

	@Override
	public boolean q()
	{
		return Status.STOPPED==e;
	}

	@Override
	public String r()
	{
		return l;
	}

	@Override
	public boolean s()
	{
		return Status.PREPARING==e;
	}

	@Override
	public Object t()
	{
		return b;
	}

	@Override
	public void u()
	{
		if(null!=h)
		{
			// The second null check under the lock makes concurrent calls reset and release the
			// player only once.
			synchronized(this)
			{
				if(null!=h)
				{
					h.reset();
					h.release();
					h=null;
				}
			}
		}
	}

	@Override
	public boolean v()
	{
		return -1!=a;
	}

	@Override
	public boolean w()
	{
		return Status.PREPARED==e;
	}

	@Override
	public float x()
	{
		return c;
	}

	@Override
	public boolean y()
	{
		return null!=h;
	}

	@Override
	public void z()// connects the player to the current SurfaceTexture
	{
		// Reattaches after i(). Both b and h must be set.
		Surface surface=new Surface((SurfaceTexture)b);
		h.setSurface(surface);
		surface.release();
	}
}
