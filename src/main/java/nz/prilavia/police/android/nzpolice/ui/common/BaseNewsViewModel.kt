/*
 * Fetches pages of news from a JSON API with OkHttp, parses each item and its optional videos into
 * News objects, and gathers them across calls in allNews, which is published through newsLiveData.
 * apiUrl must be set before retrieveNews runs. It requests whatever page pageIndex holds, because
 * pageIndex is never advanced here, and each response refreshes maxPage. isLoading is posted true
 * while a request is in flight and false once it ends. Parsed pages are merged on the main thread,
 * filtered when filterOnNational is set, and then onComplete runs.
 */
package nz.prilavia.police.android.nzpolice.ui.common

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.IOException
import nz.prilavia.police.android.nzpolice.data.News
import nz.prilavia.police.android.nzpolice.data.VideoData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class BaseNewsViewModel: ViewModel() {
    private val client = OkHttpClient()
    var pageIndex = 0
    /**
     * Holds total_pages from the latest response and stays 0 until one arrives.
     */
    var maxPage = 0
    /**
     * Reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var apiUrl: String

    /**
     * Gathers items from every page loaded so far; it is touched only on the main thread.
     */
    var allNews = ArrayList<News>()

    val isLoading: MutableLiveData<Boolean> = MutableLiveData()
    val newsLiveData: MutableLiveData<ArrayList<News>> by lazy {
        MutableLiveData<ArrayList<News>>()
    }
    var filterOnNational = false

    init{
        isLoading.postValue(false)
    }

    fun retrieveNews(onComplete: () -> Unit) {
        // Page 0 always passes, even with maxPage 0. With maxPage 3, pages 1 and 2 are sent and
        // page 3 falls to the else branch.
        if (pageIndex == 0 || pageIndex < maxPage) {
            var seperator = "?"
            // For example, apiUrl "news?type=x" gets "&page=2" appended, while "news" gets
            // "?page=2".
            if (apiUrl.contains("?")) {
                seperator = "&"
            }
            val urlString = "https://news-api.example" + "/" + apiUrl + seperator + "page=" + pageIndex

            val request = Request.Builder()
                .url(urlString)
                .build()

            Log.d("NZPOLICELOG", "calling API: $urlString")

            isLoading.postValue(true)
            // The call runs asynchronously, and its callbacks come on an OkHttp worker thread,
            // hence postValue here and the Handler post below.
            client.newCall(request).enqueue(object : Callback {
                // Only the loading flag is reset on a network failure; onComplete is not invoked
                // on this path.
                override fun onFailure(call: Call, e: IOException) {
                    Log.d("NZPOLICELOG", "failed to fetch news " + e.localizedMessage)
                    isLoading.postValue(false)
                }
                override fun onResponse(call: Call, response: Response) {
                    // Loading is reported over before parsing starts. A null body skips the merge
                    // and onComplete altogether.
                    isLoading.postValue(false)
                    response.body?.string()?.let {
                        try {
                            // This local list shadows the field, so the page is built off the main
                            // thread without touching the shared list.
                            val allNews = ArrayList<News>()
                            val jsonObj: JSONObject = JSONObject(it)
                            val jsonMeta = jsonObj.getJSONObject("meta")
                            val jsonArray = jsonObj.getJSONArray("data")
                            val jsonMetaPage = jsonMeta.getJSONObject("pagination")
                            // maxPage is set before any item is parsed, so it keeps the new value
                            // even if a later item fails.
                            this@BaseNewsViewModel.maxPage = jsonMetaPage.getInt("total_pages")
                            for(i in 0 until jsonArray.length()) {
                                val newsObj = jsonArray.getJSONObject(i)

                                // Each get call throws JSONException when its key is missing or
                                // has the wrong type. That abandons the whole page, including
                                // items already parsed.
                                val id = newsObj.getInt("id")
                                val type = newsObj.getString("type")
                                val typeName = newsObj.getString("type_name")
                                val title = newsObj.getString("title")
                                val created = newsObj.getString("created")
                                val summary = newsObj.getString("summary")
                                val readingTime = newsObj.getInt("reading_time")
                                val district = newsObj.getString("district")
                                val thumbnail = newsObj.getString("thumbnail")
                                val thumbnailLarge = newsObj.getString("thumbnail_large")

                                val hasImage = newsObj.getBoolean("has_image")
                                val hasDocument = newsObj.getBoolean("has_document")
                                val hasVideo = newsObj.getBoolean("has_video")
                                val hasAudio = newsObj.getBoolean("has_audio")

                                val videoDataList = ArrayList<VideoData>()
                                // video_data is optional and gives an empty list when absent; when
                                // present, every entry must have all four keys.
                                if(newsObj.has("video_data")) {
                                    val videoJsonArray = newsObj.getJSONArray("video_data")
                                    for(j in 0 until videoJsonArray.length()) {
                                        val videoObj = videoJsonArray.getJSONObject(j)
                                        val videoUrl = videoObj.getString("video_url")
                                        val directVideoUrl = videoObj.getString("video_direct_link")
                                        val videoDesc = videoObj.getString("video_description")
                                        val previewImage = videoObj.getString("preview_image")

                                        videoDataList.add(
                                            VideoData(
                                                videoUrl,
                                                directVideoUrl,
                                                videoDesc,
                                                previewImage
                                            )
                                        )
                                    }
                                }


                                val news = News(
                                    id,
                                    type,
                                    typeName,
                                    title,
                                    created,
                                    summary,
                                    readingTime,
                                    district,
                                    thumbnail,
                                    thumbnailLarge,
                                    hasImage,
                                    hasDocument,
                                    hasVideo,
                                    hasAudio,
                                    videoDataList
                                )

                                allNews.add(news)
                            }

                            // The page is merged on the main thread, where the fragment and its
                            // adapter read the list and a refresh clears it.
                            Handler(Looper.getMainLooper()).post {
                                this@BaseNewsViewModel.allNews.addAll(allNews)

                                // Only items whose district is exactly "National News" are kept.
                                // For example, 20 merged items with 5 national leave 5. The filter
                                // builds a new ArrayList, so the field then points to a different
                                // instance.
                                if (this@BaseNewsViewModel.filterOnNational) {
                                    this@BaseNewsViewModel.allNews = this@BaseNewsViewModel.allNews.filter { item ->
                                        item.district == "National News"
                                    }.toCollection(ArrayList(this@BaseNewsViewModel.allNews.size))
                                }

                                // The same list instance that later responses append to is set, so
                                // observers hold a reference that keeps changing; it is set at once,
                                // so they see it in the same step as the change.
                                this@BaseNewsViewModel.newsLiveData.value = this@BaseNewsViewModel.allNews
                                onComplete()
                            }
                        } catch (e: JSONException) {
                            // Only JSONException is caught here, and onComplete still runs so the
                            // caller can finish its refresh.
                            e.printStackTrace()
                            onComplete()
                        }


                    }
                }

            })
        } else {
            // Nothing is sent past the last page; loading is still reported over, as on a network
            // failure, else the fragment's loading guard stays set and later refreshes are dropped.
            isLoading.postValue(false)
        }
    }
}
