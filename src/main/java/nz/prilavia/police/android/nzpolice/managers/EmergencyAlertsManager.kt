package nz.prilavia.police.android.nzpolice.managers

import android.os.Handler
import android.os.Looper
import android.util.Log
import nz.prilavia.police.android.nzpolice.data.EmergencyAlert
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Checks the police API for the current major alert at once and then every minute; the first entry
 * of the answer is the current alert, an empty list means there is none.
 */
class EmergencyAlertsManager {

    private val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())
    private var alert: EmergencyAlert? = null

    /**
     * Every call starts another repeating chain on the main looper. Two calls give two checks a
     * minute.
     */
    fun startChecking(onCheck: () -> Unit) {
        handler.post(object : Runnable {
            override fun run() {
                checkForAlert(onCheck)
                // The next check is one minute after this request is sent, not after its answer
                // arrives.
                handler.postDelayed(this, 60 * 1000L)
            }
        })
    }

    fun getAlert(): EmergencyAlert? = alert

    private fun checkForAlert(onCheck: () -> Unit) {
        val request = Request.Builder()
            .url("https://police.prilavia.nz" + "/api/v1/emergency-alerts")
            .build()

        // enqueue answers on OkHttp's threads, so onCheck runs off the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d("NZPOLICELOG", "failed to fetch emergency alerts " + e.localizedMessage)
                // A failed request keeps the previous alert but still reports the check.
                onCheck()
            }

            // An unparseable answer keeps the alert of the last check.
            override fun onResponse(call: Call, response: Response) {
                response.body?.string()?.let {
                    try {
                        val data = JSONObject(it).getJSONArray("data")
                        // Only the first entry counts. A missing title, id or url throws and keeps
                        // the previous alert.
                        alert = if (data.length() == 0) null else data.getJSONObject(0).let { item ->
                            EmergencyAlert(item.getString("title"), item.getInt("id"), item.getString("url"))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                // Runs also when the body is absent or cannot be parsed.
                onCheck()
            }
        })
    }
}
