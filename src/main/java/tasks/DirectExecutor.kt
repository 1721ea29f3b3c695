package tasks

import java.util.concurrent.Executor

/**
 * Runs each listener at once on the thread that completes the task.
 */
internal object DirectExecutor : Executor {
    override fun execute(r: Runnable) {
        r.run()
    }
}
