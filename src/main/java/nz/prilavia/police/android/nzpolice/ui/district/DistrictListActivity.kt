/*
 * Shows a list of districts fetched from a remote JSON API and returns the one the user taps to
 * the caller as an activity result. onCreate sets up the toolbar and the RecyclerView, reads the
 * previously chosen name from the launching intent, and then starts the fetch. The OkHttp callback
 * parses the response off the main thread, puts a fixed "National" entry in front, and hands the
 * list to the adapter on the main thread. A tap goes through the adapter to didSelectDistrict,
 * which writes the name and news URI into the result and finishes.
 */
package nz.prilavia.police.android.nzpolice.ui.district

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.data.District
import nz.prilavia.police.android.nzpolice.data.Link
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class DistrictListActivity : AppCompatActivity() {
    companion object {
        const val SELECT_DISTRICT_ACTIVITY = 1
        /**
         * Used both to read the previously chosen name from the launching intent and to write the
         * new choice into the result intent.
         */
        const val SAVED_DISTRICT_NAME_KEY = "SAVED_DISTRICT_NAME_KEY"
        const val SAVED_DISTRICT_URI_KEY = "SAVED_DISTRICT_URI_KEY"
    }

    /**
     * Compared by exact string equality with each parsed name to decide which row shows the check
     * mark; null marks no row.
     */
    var selectedDistrictName: String? = null
    private val client: OkHttpClient = OkHttpClient()
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: DistrictListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_district_list)

        val toolbar: Toolbar = findViewById(R.id.district_list_toolbar)
        this.setSupportActionBar(toolbar)
        this.supportActionBar?.title = this.getString(R.string.district_list_default_title)

        // Read before retrieveDistricts runs, so the parse can flag the matching row.
        this.selectedDistrictName = this.intent.getStringExtra(SAVED_DISTRICT_NAME_KEY)

        this.recyclerView = findViewById(R.id.district_list_recycler_view)
        // The adapter starts empty, so no rows appear until the fetch completes.
        this.adapter = DistrictListAdapter {didSelectDistrict(it)}
        this.recyclerView.apply {
            clipToPadding = false
            val manager = LinearLayoutManager(this@DistrictListActivity)
            layoutManager = manager
            addItemDecoration(DividerItemDecoration(this@DistrictListActivity, manager.orientation))
            adapter = this@DistrictListActivity.adapter
        }

        this.retrieveDistricts()
    }

    /**
     * Sends a GET request for the district list and rebuilds the adapter's data from the JSON
     * reply.
     */
    private fun retrieveDistricts() {
        val url = "https://police.prilavia.nz" + "/api/v1/districts"
        val request: Request = Request.Builder()
            .url(url)
            .build()

        Log.d("NZPOLICELOG", "calling API: $url")

        // enqueue returns at once and calls back on an OkHttp worker thread. onFailure only logs,
        // so on a network error the list stays as it was.
        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d("NZPOLICELOG", "failed to fetch news " + e.localizedMessage)
            }

            override fun onResponse(call: Call, response: Response) {
                // A null body skips all parsing and leaves the list unchanged.
                val body = response.body?.string()

                if (body != null) {
                    try {
                        val districts = arrayListOf<District>()

                        val jsonObject = JSONObject(body)
                        // Expects {"data":[{"id","name","description","links":[{"rel","uri"}]}]}.
                        // Any missing key throws a JSONException, which drops the whole list, not
                        // just that entry.
                        val jsonArray = jsonObject.getJSONArray("data")

                        for (i in 0 until jsonArray.length()) {
                            val district = jsonArray.getJSONObject(i)

                            val id = district.getString("id")
                            val name = district.getString("name")
                            val description = district.getString("description")

                            val links = district.getJSONArray("links")
                            val itemLinks = arrayListOf<Link>()
                            for (x in 0 until links.length()) {
                                val link = links.getJSONObject(x)

                                val rel = link.getString("rel")
                                val uri = link.getString("uri")

                                itemLinks.add(Link(rel, uri))
                            }

                            // Example: if selectedDistrictName is "Canterbury", only the parsed
                            // item named "Canterbury" gets true.
                            val isSelectedDistrict = selectedDistrictName == name
                            val item = District(id, name, description, itemLinks, isSelectedDistrict)
                            districts.add(item)
                        }

                        // The National entry is built locally with the news URI "/", not taken
                        // from the API. Inserting it at index 0 keeps it first in the list.
                        val nationalNewsLink = arrayListOf(Link("news", "/"))
                        val isSelectedDistrict = selectedDistrictName == "National"
                        val nationalNewsItem = District("national", "National", "", nationalNewsLink, isSelectedDistrict)
                        districts.add(0, nationalNewsItem)

                        // The list is swapped and redrawn on the main thread, where the
                        // RecyclerView reads it.
                        doAsync {
                            uiThread {
                                // The whole list is replaced, so every row is rebound.
                                adapter.allDistricts = districts
                                adapter.notifyDataSetChanged()
                            }
                        }
                    } catch (exception: JSONException) {
                        exception.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Setting isSelected changes the shared item, but the activity finishes right after, so the
     * row is not redrawn.
     */
    private fun didSelectDistrict(district: District) {
        district.isSelected = true

        val resultIntent = Intent()
        resultIntent.putExtra(SAVED_DISTRICT_NAME_KEY, district.name)

        // The first link with rel "news" wins. If none exists, the result carries only the name.
        district.links.firstOrNull { it.rel == "news" }?.also { link ->
            resultIntent.putExtra(SAVED_DISTRICT_URI_KEY, link.uri)
        }

        this.setResult(Activity.RESULT_OK, resultIntent)
        this.finish()
    }
}
