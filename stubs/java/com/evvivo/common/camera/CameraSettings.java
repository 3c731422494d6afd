// Stand-in for com.evvivo.common.camera.CameraSettings of the AR SDK (not served): the camera choices of an
// ArchitectStartupConfiguration, with the values the app picks.
package com.evvivo.common.camera;

public class CameraSettings {
	public enum CameraPosition {
		DEFAULT
	}

	public enum CameraResolution {
		AUTO
	}

	public enum CameraFocusMode {
		CONTINUOUS
	}
}
