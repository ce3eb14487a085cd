/*
 * Task that runs a lambda once and never asks to be rescheduled.
 */
package app.task

class LambdaTask(val block: () -> Any?, val taskName: String,
                          val enabled: Boolean, name: String, daemon: Boolean)
: Task(name, daemon) {

    override fun runOnce(): Long {
        block.invoke()
        return -1L
    }
}
