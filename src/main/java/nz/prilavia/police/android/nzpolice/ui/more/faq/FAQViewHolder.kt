/*
 * Binds one FAQ entry into a recycled row: onBind turns each literal backslash-n pair in the
 * question and answer into the platform line separator. It renders the answer as HTML with
 * tappable links, then shows or hides the answer view from the expanded flag.
 */
package nz.prilavia.police.android.nzpolice.ui.more.faq

import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.regex.Pattern
import nz.prilavia.police.android.nzpolice.R

class FAQViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun onBind(question: FAQItem, expanded: Boolean) {
        // If the line.separator property is null, neither text is set, so a recycled row keeps the
        // previous entry's question and answer.
        System.getProperty("line.separator")?.let { lineSeparator ->
            itemView.findViewById<TextView>(R.id.faq_question_textview).text = question.question.replace("\\n", lineSeparator)

            itemView.findViewById<TextView>(R.id.faq_answer_textview).movementMethod = LinkMovementMethod.getInstance()
            itemView.findViewById<TextView>(R.id.faq_answer_textview).text = Html.fromHtml(question.answer.replace("\\n", lineSeparator))

        }


        if (expanded){
            itemView.findViewById<TextView>(R.id.faq_answer_textview).visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.faq_answer_textview).visibility = View.GONE
        }
    }

    private fun addLinks(textView: TextView, linkThis: String, toThis: String){

        Linkify.addLinks(textView, Pattern.compile(linkThis), toThis)
    }
}
