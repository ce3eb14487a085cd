/*
 * Turns a step index into a progress event by resolving the theme color, computing the completed
 * fraction, recentering the bar at the current offsets and sending the event to the state machine.
 */
package com.jallelor.sdk.progress

import androidx.core.content.ContextCompat

import com.jallelor.sdk.ui.ColorSpec

internal suspend fun ProgressController.updateProgress(theme: ColorSpec?, current: Int, startTime: Int) {
    // A null theme throws here, before any other work is done.
    val colorArgb = ContextCompat.getColor(context, theme!!.colorRes())
    // Adding one counts the current step as done, so current 4 with a max of 10 gives 0.5.
    val fraction = (current + 1).toFloat() / progressBar.maxProgress().toFloat()
    progressBar.setCenter(offsetX.value, offsetY.value)
    stateMachine.transition(
        ProgressController.Event.ProgressEvent(
            colorArgb,
            fraction,
            startTime.toLong(),
            // true once the progress reaches 80% of the maximum
            current >= progressBar.maxProgress() * 0.8
        )
    )
}
