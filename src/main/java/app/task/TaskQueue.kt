package app.task

/**
 * A named queue of tasks of a TaskRunner.
 */
class TaskQueue(val name: String)
