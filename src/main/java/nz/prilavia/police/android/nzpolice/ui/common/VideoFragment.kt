/*
 * Shows one video's thumbnail and description as a pager page and passes the video's direct URL to
 * MainActivity when the page is tapped. newInstance stores the VideoData as the "data" argument
 * and onCreate reads it back, so a fragment made without newInstance throws in onCreate.
 */
package nz.prilavia.police.android.nzpolice.ui.common

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.video_view.view.*
import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.data.VideoData

class VideoFragment : Fragment() {

    /**
     * Set in onCreate from the arguments, before onCreateView reads it.
     */
    lateinit var video: VideoData
    /**
     * Kept so onDestroyView can clear the image load on the same thumbnail view.
     */
    lateinit var videoView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        video = (arguments?.getSerializable("data") as? VideoData)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        videoView = inflater.inflate(R.layout.video_view, container, false)

        videoView.video_description_label.text = video.description

        activity?.applicationContext?.let {
            Glide.with(it)
                .load(video.thumbnail)
                .placeholder(R.drawable.ic_video_placeholder)
                .centerCrop()
                .into(videoView.video_thumbnail)
        }

        videoView.video_thumbnail.setBackgroundColor(resources.getColor(R.color.colorSecondaryCell))

        // Tapping either the play button or anywhere on the page starts playback.
        videoView.play_button.setOnClickListener{
            playVideo()
        }

        videoView.setOnClickListener {
            playVideo()
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            videoView.video_thumbnail.clipToOutline = true
        }

        return videoView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels any pending Glide load for the thumbnail and frees the image once the view is
        // gone.
        activity?.applicationContext?.let { Glide.with(it).clear(videoView.video_thumbnail) }
    }

    /**
     * Does nothing when the host is not a MainActivity.
     */
    private fun playVideo(){
        (context as? MainActivity)?.playVideo(video.directURL)
    }

    companion object{
        fun newInstance(video: VideoData) : VideoFragment {
            val args = Bundle()

            args.putSerializable("data", video)
            val fragment = VideoFragment()
            fragment.arguments = args
            return fragment
        }
    }


}
