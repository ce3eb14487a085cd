/*
 * Reports whether the device is charging by writing BatteryManager's isCharging flag into a JSON
 * payload under the provider's status key.
 */
package com.jallelor.sdk.private_

import android.content.Context
import android.os.BatteryManager
import org.json.JSONObject

internal class BatteryChargingStatus(context: Context): StatusProvider("battery_charging") {

    private val batteryManager: BatteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

    private fun isDeviceCharging(): Boolean {
        return batteryManager.isCharging
    }

    private fun putChargingStatus(json: JSONObject) {
        json.put(statusKey(), isDeviceCharging())
    }

    override fun fillPayload(obj: Any?) {
        // The payload must be a JSONObject; any other type fails the cast with an exception.
        putChargingStatus(obj as JSONObject)
    }
}
