// Stand-in for the AR SDK's com.evvivo.architect.abstraction.video.VideoObject (not served; its shrunk letter
// names kept as the first commit's impl.android.video.b_2 implements them): one video of the AR world, played by
// a MediaPlayer into an external GL texture.
// a()=stop, a(int)=mark playing with loops, a(Activity,MediaPlayer)=prepare, a(boolean)=set muted, b()=resume,
// b(int)=play with loops (<0 loops forever), c()=pause, c(int)=take GL texture, d()=drop texture, e()=is playing,
// f()=is surface detached, g()=mark stopped, h()=is playing/paused/prepared, i()=detach surface, j()=mark error,
// k()=native id, l()=loop count, m()=mark prepared, n()=resume position, o()=is muted, p()=texture id,
// q()=is stopped, r()=path, s()=is preparing, t()=SurfaceTexture, u()=release player, v()=has texture,
// w()=is prepared, x()=aspect ratio, y()=has player, z()=reattach surface, A()=is playing/paused/stopped.
package com.evvivo.architect.abstraction.video;

import android.app.Activity;
import android.media.MediaPlayer;

import java.io.IOException;

public interface VideoObject {
	enum Status {
		INIT, PREPARING, PREPARED, PLAYING, PAUSED, STOPPED, ERROR
	}

	boolean A();

	void a();

	void a(int loopCount);

	void a(Activity activity, MediaPlayer player) throws IOException;

	void a(boolean muted);

	void b();

	void b(int loopCount);

	void c();

	void c(int glTexture);

	void d();

	boolean e();

	boolean f();

	void g();

	boolean h();

	void i();

	void j();

	long k();

	int l();

	void m();

	int n();

	boolean o();

	int p();

	boolean q();

	String r();

	boolean s();

	Object t();

	void u();

	boolean v();

	boolean w();

	float x();

	boolean y();

	void z();
}
