/*
 * Plays a video from a URL full screen, with a custom media controller whose show and hide
 * callbacks show and hide the close button. newInstance puts the URL in the argument bundle and
 * onCreate reads it back. The views are bound in onCreateView and playback starts only through
 * play, so play must come after the view exists. reset clears the playing flag so a later play can
 * start again. The close button resets and then asks MainActivity to end the video.
 */
package nz.prilavia.police.android.nzpolice.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.VideoView
import androidx.fragment.app.Fragment
import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R
import org.jetbrains.anko.runOnUiThread

class FullscreenVideoViewFragment : Fragment() {

    companion object {
        fun newInstance(url: String): FullscreenVideoViewFragment {
            val fragment = FullscreenVideoViewFragment()
            val args = Bundle()
            args.putString("url", url)
            fragment.arguments = args
            return fragment
        }
    }

    var url: String? = null
    var mediaController : CustomMediaController? = null
    /**
     * Guards playVideo so repeated play calls don't rebuild the controller or restart the stream;
     * only reset clears it.
     */
    var isPlaying = false
    lateinit var videoView: VideoView
    lateinit var closeButton: Button
    lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        url = arguments?.getString("url")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fullscreen_video_view, container, false)
        videoView = view.findViewById(R.id.video_view)
        closeButton = view.findViewById(R.id.back_button)
        progressBar = view.findViewById(R.id.video_progress)

        view.findViewById<Button>(R.id.back_button).setOnClickListener {
            // Stops playback and clears the flag before MainActivity is told to end the video, so
            // a later play starts fresh.
            reset()
            (activity as? MainActivity)?.endVideo()
        }

        return view
    }

    private fun playVideo() {
        // With no URL nothing happens and isPlaying stays false, so a later call can still try.
        url ?: return
        if (isPlaying) {
            return
        }
        isPlaying = true
        // Throws if the fragment is not attached to a context when play is called.
        val controller = CustomMediaController(this.context!!)
        mediaController = controller
        controller.setMediaPlayer(videoView)

        // Both callbacks post to the UI thread before changing the close button's visibility.
        controller.onShow = {
            this.context?.runOnUiThread {
                closeButton.visibility = View.VISIBLE
            }
        }
        controller.onHide = {
            this.context?.runOnUiThread {
                closeButton.visibility = View.GONE
            }
        }

        videoView.setMediaController(controller)
        videoView.setVideoPath(url)
        videoView.start()

        progressBar.visibility = View.VISIBLE
        // The spinner shown just above stays up until the video is prepared, covering the
        // buffering delay after start.
        videoView.setOnPreparedListener { progressBar.visibility = View.GONE }
    }

    fun play() {
        playVideo()
    }

    fun pause() {
        videoView.pause()
    }

    fun reset() {
        isPlaying = false
        videoView.stopPlayback()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the callbacks releases the lambdas that capture this fragment and its button,
        // so the controller no longer reaches them after destruction.
        mediaController?.onHide = null
        mediaController?.onShow = null
    }
}
