package nz.prilavia.police.android.nzpolice.managers

import android.content.Context
import android.util.Log

/**
 * Logs each user-visible event with its parameters to the Android log.
 */
object AnalyticsLogger {

    private var context: Context? = null

    fun setContext(context: Context) {
        // Holds the application context, so a passed activity is not kept alive.
        this.context = context.applicationContext
    }

    fun log(event: String, params: HashMap<String, Any?>? = null) {
        Log.i("AnalyticsLogger", if (params == null) event else "$event $params")
    }
}
