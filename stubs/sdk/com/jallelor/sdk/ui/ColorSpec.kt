// Stand-in for the face-verification SDK's ColorSpec: a colour resource.
package com.jallelor.sdk.ui

class ColorSpec(private val res: Int) {

    fun colorRes(): Int = res
}
