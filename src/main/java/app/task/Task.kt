package app.task

abstract class Task(val name : String, val daemon: Boolean = true) {
    /** The queue this will be submitted to. Null if this task has not been submitted. */
    internal var queue: TaskQueue? = null

    /**
     * The next execution time of this task on the task runner's clock,
     * measured in nanoseconds. Initially -1.
     */
    internal var nextExecuteNanoTime = -1L

    /** Adds this to [queue]. Fails if this is already in a queue  */
    fun joinQueue(queue: TaskQueue) {
        // Rejoining the same queue does nothing; joining a different one while still assigned
        // throws IllegalStateException.
        if (this.queue === queue) return
        check(this.queue == null) { "task is in multiple queues" }
        this.queue = queue
    }

    /**
     * Executes this task. Returns the new time for the task to return to the queue.
     * Returns -1 if the task should not be rescheduled.
     */
    abstract fun runOnce(): Long

    override fun toString() = name
}
