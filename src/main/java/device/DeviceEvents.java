/*
 * Writes a debug log line with each virtual-id result's id type and server URL; the constructor
 * keeps neither of its arguments.
 */
package device;

import android.content.Context;

import app.virtualid.VirtualIdResult;

import events.IdvEvents;
import log.AppLog;

/**
 * Logs the virtual ids the device obtains.
 */
public class DeviceEvents implements IdvEvents {

    public DeviceEvents(Context context, Object unused) {
    }

    @Override
    public void onResult(VirtualIdResult result) {
        AppLog.log("DeviceEvents", "virtual id of type " + result.getIdType() + " from " + result.getServerUrl());
    }
}
