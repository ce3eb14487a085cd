// Stand-in for the face-verification SDK's ProgressController: the progress bar, its offsets and
// the state machine that progress events drive.
package com.jallelor.sdk.progress

import android.content.Context

internal class ProgressController(val context: Context, maxProgress: Int) {

    val progressBar = Bar(maxProgress)
    val offsetX = Offset()
    val offsetY = Offset()
    val stateMachine = StateMachine()

    class Offset(var value: Float = 0f)

    class Bar(private val max: Int) {
        var centerX = 0f
        var centerY = 0f

        fun maxProgress(): Int = max

        fun setCenter(x: Float, y: Float) {
            centerX = x
            centerY = y
        }
    }

    class StateMachine {
        var state: Event? = null

        fun transition(event: Event) {
            state = event
        }
    }

    sealed class Event {
        data class ProgressEvent(val colorArgb: Int, val fraction: Float, val startTime: Long, val nearlyDone: Boolean) : Event()
    }
}
