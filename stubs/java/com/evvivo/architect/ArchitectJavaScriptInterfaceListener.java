// Stand-in for com.evvivo.architect.ArchitectJavaScriptInterfaceListener of the AR SDK (not served): hears the JSON
// messages the AR world sends to the app.
package com.evvivo.architect;

import org.json.JSONObject;

public interface ArchitectJavaScriptInterfaceListener {
	void onJSONObjectReceived(JSONObject jsonObject);
}
