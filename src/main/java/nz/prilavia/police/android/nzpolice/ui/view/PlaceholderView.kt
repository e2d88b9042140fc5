/*
 * Provides a compound placeholder view. Each constructor inflates placeholder_view into it, giving
 * an icon, an optional title and a message. display sets all three at once from resource ids and
 * can attach one click callback to each child. The update methods later change a single part from
 * plain values. Children are looked up with findViewById on every call, and none are cached.
 */
package nz.prilavia.police.android.nzpolice.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import nz.prilavia.police.android.nzpolice.R

class PlaceholderView: LinearLayout {

    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.placeholder_view, this)
    }

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes) {
        inflate(getContext(), R.layout.placeholder_view, this)
    }

    constructor(context: Context, attributes: AttributeSet, defStyleAttributeSet: Int) : super(context, attributes, defStyleAttributeSet) {
        inflate(getContext(), R.layout.placeholder_view, this)
    }

    /**
     * A null title hides the title view. A null clickListener attaches nothing, so listeners set
     * by an earlier display call stay in place.
     */
    fun display(icon: Int, title: String?, message: Int, clickListener: (() -> Unit)?) {
        findViewById<AppCompatImageView>(R.id.placeholder_icon).apply {
            setImageResource(icon)
        }

        title?.let {
            findViewById<AppCompatTextView>(R.id.placeholder_title).apply {
                text = it
                visibility = View.VISIBLE
            }
        } ?: kotlin.run {
            findViewById<AppCompatTextView>(R.id.placeholder_title).apply {
                visibility = View.GONE
            }
        }

        findViewById<TextView>(R.id.placeholder_message).apply {
            setText(message)
        }

        if (clickListener != null) {
            findViewById<AppCompatTextView>(R.id.placeholder_title).apply {
                setOnClickListener { clickListener() }
            }
            findViewById<AppCompatImageView>(R.id.placeholder_icon).apply {
                setOnClickListener { clickListener() }
            }
            findViewById<TextView>(R.id.placeholder_message).apply {
                setOnClickListener { clickListener() }
            }
        }
    }

    /**
     * Visibility is left alone, so a title hidden by display(null) stays hidden even after new
     * text is set.
     */
    fun updateTitle(title: String?) {
        findViewById<AppCompatTextView>(R.id.placeholder_title).apply {
            text = title
        }
    }

    fun updateMesage(message: String?) {
        findViewById<TextView>(R.id.placeholder_message).apply {
            text = message
        }
    }

    /**
     * A non-null value is used as a drawable resource id. A null value clears the image through
     * setImageIcon(null).
     */
    fun updateIcon(icon: Int?) {
        icon?.let {
            findViewById<AppCompatImageView>(R.id.placeholder_icon).apply {
                setImageResource(it)
            }
        } ?: run {
            findViewById<AppCompatImageView>(R.id.placeholder_icon).apply {
                setImageIcon(null)
            }
        }
    }
}
