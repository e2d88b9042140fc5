/*
 * Stand-in for the members of Anko (org.jetbrains.anko) that the app calls: no registry here serves
 * Anko, so these few are written anew and compiled with the app. doAsync runs its task on a
 * background thread, uiThread hands a block back to the main thread while its receiver is still
 * alive, and Context.runOnUiThread runs a block on the main thread.
 */
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private val executor: ExecutorService = Executors.newCachedThreadPool { task ->
    Thread(task, "anko-async").apply { isDaemon = true }
}

private fun onMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
}

/**
 * Failures stay in the Future; Anko instead hands them to a crash logger.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> { context.task() }
}

fun <T> AnkoAsyncContext<T>.uiThread(block: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    onMainThread { block(receiver) }
    return true
}

fun Context.runOnUiThread(block: Context.() -> Unit) {
    onMainThread { block() }
}
