/*
 * Supplies the onboarding ViewPager with three fixed pages, inflating each from a shared layout
 * and filling in its title, description and image. The page titled Stay Informed also shows a
 * button that calls a listener set by the host activity. The other pages hide that button and
 * clear its click handler. Each page view is added to and removed from the pager container
 * directly and also serves as the key object the pager tracks.
 */
package nz.prilavia.police.android.nzpolice.ui.Onboarding

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import nz.prilavia.police.android.nzpolice.R

class OnboardingPagerAdapter(var context: Context) : PagerAdapter()
{

    /**
     * Must be set through setOnNotificationListener before the notifications button is tapped;
     * invoking it unset throws UninitializedPropertyAccessException.
     */
    lateinit var onNotificationsListener: () -> Unit

    /**
     * Order matters: the activity's Next button treats index 1 as the one before last and index 2
     * as the last page.
     */
    private val pages = arrayListOf(
            OnboardingPage(
                    "Kia Ora",
                    "The NZ Police App is the easiest way to get the latest news and alerts from Police, and access some key police services",
                    R.drawable.onboarding_intro
            ),
            OnboardingPage(
                    "Quick Access",
                    "Use the buttons in the top right of the app to call 111 or go to 105 online non-emergency reporting",
                    R.drawable.ic_onboardingcalling
            ),
            OnboardingPage(
                    "Stay Informed",
                    "Subscribe to notifications for news, magazine articles and important safety advice from NZ Police",
                    R.drawable.onboarding_notifications
            )
    )

    fun setOnNotificationListener(listener: () -> Unit)
    {
        this.onNotificationsListener = listener;
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any
    {
        val modelObject = pages[position]
        val inflater = LayoutInflater.from(this.context)
        // Inflated without attaching so the container's layout params apply. The view is then
        // added by hand below.
        val layout: ViewGroup = inflater.inflate(
                R.layout.onboarding_page_layout, collection, false) as ViewGroup

        layout.findViewById<TextView>(R.id.onboarding_title_view).text = modelObject.title
        layout.findViewById<TextView>(R.id.onboarding_description_view).text = modelObject.description
        layout.findViewById<ImageView>(R.id.onboarding_image_view).setImageDrawable(
                ContextCompat.getDrawable(this.context, modelObject.imageDrawable)
        )

        // The page is recognised by its title text, so changing "Stay Informed" here or in the
        // list above would hide the button.
        if(modelObject.title == "Stay Informed")
        {

            layout.findViewById<Button>(R.id.setup_notifications_button).visibility = View.VISIBLE

            layout.findViewById<Button>(R.id.setup_notifications_button).setOnClickListener {

                this.setupNotifications()

            }

        }
        else
        {

            layout.findViewById<Button>(R.id.setup_notifications_button).visibility = View.GONE
            layout.findViewById<Button>(R.id.setup_notifications_button).setOnClickListener(null)

        }

        collection.addView(layout)
        return layout
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any)
    {

        // The view is the same object that instantiateItem returned for this position.
        collection.removeView(view as View)

    }

    override fun getCount(): Int
    {

        return this.pages.size

    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean
    {

        // instantiateItem returns the page view itself as the key, so identity with the view is
        // the match.
        return view == `object`

    }

    private fun setupNotifications()
    {

        this.onNotificationsListener()

    }
}
