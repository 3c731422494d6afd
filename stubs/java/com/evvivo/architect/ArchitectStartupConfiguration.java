// Stand-in for com.evvivo.architect.ArchitectStartupConfiguration of the AR SDK (not served): what an ArchitectView
// starts with. Feature bits: 1 = geo (locations reach the world), 2 = 2D image tracking. The licence key is only
// kept: the stand-in checks no licence.
package com.evvivo.architect;

import com.evvivo.common.camera.CameraSettings;

public class ArchitectStartupConfiguration {
	private String licenseKey;
	private int features;
	private CameraSettings.CameraPosition cameraPosition = CameraSettings.CameraPosition.DEFAULT;
	private CameraSettings.CameraResolution cameraResolution = CameraSettings.CameraResolution.AUTO;
	private CameraSettings.CameraFocusMode cameraFocusMode = CameraSettings.CameraFocusMode.CONTINUOUS;

	public ArchitectStartupConfiguration() {
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public void setFeatures(int features) {
		this.features = features;
	}

	public void setCameraPosition(CameraSettings.CameraPosition cameraPosition) {
		this.cameraPosition = cameraPosition;
	}

	public void setCameraResolution(CameraSettings.CameraResolution cameraResolution) {
		this.cameraResolution = cameraResolution;
	}

	public void setCameraFocusMode(CameraSettings.CameraFocusMode cameraFocusMode) {
		this.cameraFocusMode = cameraFocusMode;
	}

	int getFeatures() {
		return features;
	}

	@Override
	public String toString() {
		return "ArchitectStartupConfiguration{features=" + features + ", camera=" + cameraPosition + "/"
				+ cameraResolution + "/" + cameraFocusMode + ", licenseKey " + (licenseKey == null || licenseKey.isEmpty() ? "unset" : "set") + "}";
	}
}
