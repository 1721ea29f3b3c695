package app.scene

import android.os.Handler

val noneStateName = "animationState_NONE"
val swipeStateName = "animationState_SWIPE"
val transitionStateName = "animationState_TRANSITION"
val noneStateValue = 0
val defaultDuration = 30
/**
 * Created without an explicit Looper, so it binds to the looper of the thread that first
 * initialises this file.
 */
private val mainHandler = Handler()

fun runOnMainThread(callback: () -> Unit) {
    dispatchOnMainThread(callback)
}

// Runs the callback at once when already on the handler's thread, otherwise posts it there.
private fun dispatchOnMainThread(callback: () -> Unit) {
    if (mainHandler.looper.thread.id == Thread.currentThread().id) {
        callback()
    } else {
        mainHandler.post { callback() }
    }
}
