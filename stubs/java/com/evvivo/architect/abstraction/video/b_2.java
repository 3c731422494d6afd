// Stand-in for the AR SDK's video plug-in interface com.evvivo.architect.abstraction.video.b (shrunk name, as the
// first commit's impl.android.video.a_2 implements it; not served). The engine calls it on its GL thread:
// a(long,String) makes a VideoObject, a() asks whether external (video) textures are supported, a(VideoObject)
// gives the object its texture, a(VideoObject,float[]) takes the latest frame and its transform.
package com.evvivo.architect.abstraction.video;

public interface b_2 {
	VideoObject a(long nativeId, String path);

	void a(VideoObject videoObject, float[] transformMatrix);

	boolean a();

	boolean a(VideoObject videoObject);
}
