/*
 * Stand-in for the Kotlin helpers of org.jetbrains.anko, which no registry here serves: only the
 * members that the app calls, written from its callers.
 */
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.AdapterView
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val executor = Executors.newCachedThreadPool()

class AnkoAsyncContext<T>(val receiver: T)

/** Runs the block on a background thread; what it throws is printed. */
fun <T> T.async(task: AnkoAsyncContext<T>.() -> Unit): Future<*> {
    val context = AnkoAsyncContext(this)
    return executor.submit {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/** Runs the block on the main thread; for a fragment, only while it still has its activity. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    Handler(Looper.getMainLooper()).post {
        if (receiver !is Fragment || receiver.activity != null) f(receiver)
    }
}

fun Activity.onUiThread(f: () -> Unit) = runOnUiThread(f)

val Fragment.ctx: Context
    get() = activity

class AlertDialogBuilder(context: Context) {
    val builder = AlertDialog.Builder(context)

    fun positiveButton(label: String, f: () -> Unit) {
        builder.setPositiveButton(label) { _, _ -> f() }
    }

    fun negativeButton(label: String, f: () -> Unit) {
        builder.setNegativeButton(label) { _, _ -> f() }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: String, title: String? = null, init: AlertDialogBuilder.() -> Unit): AlertDialogBuilder {
    val dialog = AlertDialogBuilder(this)
    dialog.builder.setMessage(message).setTitle(title)
    dialog.init()
    return dialog
}

fun View.onClick(l: (View?) -> Unit) = setOnClickListener(l)

fun AdapterView<*>.onItemClick(l: (AdapterView<*>?, View?, Int, Long) -> Unit) =
        setOnItemClickListener { parent, view, position, id -> l(parent, view, position, id) }

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName
}

fun AnkoLogger.debug(message: Any?) {
    Log.d(loggerTag, message.toString())
}
