package nz.prilavia.police.android.nzpolice.ui.common

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import nz.prilavia.police.android.nzpolice.data.VideoData

/**
 * This class manages the media feature. We used ViewPager in order to show the display of
 * video/graphics one by one.
 *
 * @property videos List<VideoData> List of VideoData object.
 */
class VideoViewPagerAdapter(fragmentManager: FragmentManager, var videos:ArrayList<VideoData> ) : FragmentStatePagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {
        return VideoFragment.newInstance(videos[position])
    }

    /**
     * Returning POSITION_NONE makes the pager drop and rebuild every page when
     * notifyDataSetChanged is called, so replacing the videos list takes effect immediately.
     */
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE

    }

    override fun getCount(): Int {
        return videos.size
    }

}
