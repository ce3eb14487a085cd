package app.task

import java.util.logging.Logger

/**
 * Runs the tasks of its queues; its logger takes the task log lines.
 */
class TaskRunner {
    companion object {
        val logger: Logger = Logger.getLogger(TaskRunner::class.java.name)
    }
}
