/*
 * Logging helpers for tasks: log writes a fine-level line through TaskRunner.logger, and
 * formatDuration rounds nanoseconds to s, ms or µs and left-pads the result to six characters.
 */
package app.task

fun log(task: Task, queue: TaskQueue, message: String) {
	logTask(task, queue, message)
}

fun formatDuration(nanos: Long): String {
	// Rounds half away from zero, for example 1_500_000 ns gives (1_500_000 + 500_000) / 1_000_000
	// = 2 ms.
	val s = when {
		nanos <= -999_500_000 -> "${(nanos - 500_000_000) / 1_000_000_000} s "
		nanos <= -999_500 -> "${(nanos - 500_000) / 1_000_000} ms"
		nanos <= 0 -> "${(nanos - 500) / 1_000} \u00b5s"
		nanos < 999_500 -> "${(nanos + 500) / 1_000} \u00b5s"
		nanos < 999_500_000 -> "${(nanos + 500_000) / 1_000_000} ms"
		else -> "${(nanos + 500_000_000) / 1_000_000_000} s "
	}
	return s.padStart(6)
}

private fun logTask(task: Task, queue: TaskQueue, message: String) {
	TaskRunner.logger.fine("${queue.name} ${message.padEnd(22)}: ${task.name}")
}
