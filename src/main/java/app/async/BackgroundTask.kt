/*
 * Runs a subclass's doInBackground on a pool thread and hands the outcome back on the main looper:
 * execute stores the arguments and submits the task, run calls onPreExecute and then the work, and
 * afterwards posts onPostExecute or onCancelled. The cancelled and running flags decide which
 * callback fires and whether progress is delivered.
 */
package app.async

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * AsyncTask replacement
 */
abstract class BackgroundTask<Params, Progress, Result> : Runnable {

    private var cancelled = false
    private var running = false
    private lateinit var params: Array<out Params>
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun dispatchResult(task: BackgroundTask<Params, Progress, Result>, result: Result) {
        task.running = false
        if (task.isCancelled()) task.onCancelled()
        else task.onPostExecute(result)
    }

    /**
     * Every task runs on the one five-thread pool that all tasks share.
     */
    fun execute(vararg params: Params) {
        this.params = params
        executor.submit(this)
    }

    protected open fun onCancelled() {
        running = false
    }

    protected open fun onPostExecute(result: Result) {
        running = false
    }

    protected open fun onPreExecute() {
        // Called from run on the pool thread, so a task cancelled before it starts never becomes
        // running.
        if (!cancelled) running = true
    }

    protected open fun onProgressUpdate(vararg progress: Progress) {}

    fun publishProgress(vararg progress: Progress) {
        if (!cancelled && running) onProgressUpdate(*progress)
    }

    protected abstract fun doInBackground(vararg params: Params): Result

    override fun run() {
        val task = this
        onPreExecute()
        val result = try {
            doInBackground(*params)
        } catch (e: Exception) {
            // A thrown exception counts as cancellation, so onCancelled runs instead of
            // onPostExecute, and the return skips the success post.
            cancelled = true
            mainHandler.post { task.running = false; task.onCancelled() }
            return
        }
        mainHandler.post { dispatchResult(task, result) }
    }

    fun setCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }

    fun isCancelled(): Boolean {
        return cancelled
    }

    fun isRunning(): Boolean {
        return running
    }

    companion object {
        private val executor = Executors.newFixedThreadPool(5)
    }
}
