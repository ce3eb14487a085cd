// Stand-in for the face-verification SDK's StatusProvider: a device status written into a
// payload under its key.
package com.jallelor.sdk.private_

internal abstract class StatusProvider(private val key: String) {

    fun statusKey(): String = key

    abstract fun fillPayload(obj: Any?)
}
