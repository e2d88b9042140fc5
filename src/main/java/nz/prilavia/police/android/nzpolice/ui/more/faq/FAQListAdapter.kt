/*
 * Binds each FAQ entry to a row and shows or hides its answer when the row is tapped.
 * expandedQuestions records which entries are open, so a recycled row can be bound with the right
 * state. The RecyclerView saved on attach is used as the root for the expand and collapse
 * animations, so a row can only be toggled after the adapter is attached. Each expansion sends an
 * analytics event with the question text.
 */
package nz.prilavia.police.android.nzpolice.ui.more.faq

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.managers.AnalyticsLogger

class FAQListAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The list size is the item count, and each position indexes straight into it.
     */
    var questions = FAQQuestions.questions
    /**
     * contains() here compares FAQItem instances by reference.
     */
    var expandedQuestions = ArrayList<FAQItem>()

    lateinit var recyclerView: RecyclerView

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_faq,
                parent, false
        )
        return FAQViewHolder(view)
    }

    override fun getItemCount(): Int {
        return questions.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each bind sets a new click listener, so a recycled row toggles the entry it now shows.
        val question = questions[position]
        (holder as? FAQViewHolder)?.onBind(question, this.expandedQuestions.contains(question))
        (holder as? FAQViewHolder)?.itemView?.setOnClickListener { onRowClick(holder as FAQViewHolder, question) }
    }

    private fun onRowClick(holder: FAQViewHolder, question: FAQItem) {
        // The row's current answer visibility, not expandedQuestions, decides whether this tap
        // collapses or expands.
        if(holder.itemView.findViewById<TextView>(R.id.faq_answer_textview).visibility == View.VISIBLE) {

            // Animate the answer collapsing
            TransitionManager.beginDelayedTransition(recyclerView)
            holder.itemView.findViewById<TextView>(R.id.faq_answer_textview).visibility = View.GONE
            // This finds the entry by answer text and removes the first match, so two entries with
            // the same answer text would be treated as one.
            this.expandedQuestions.removeAt(
                    this.expandedQuestions.indexOfFirst { it.answer == question.answer }
            )

        } else {

            AnalyticsLogger.log("revealed_faq_answer",
                    hashMapOf("question" to question.question)
            )

            this.expandedQuestions.add(question)
            // Animate the answer expanding
            TransitionManager.beginDelayedTransition(recyclerView)
            holder.itemView.findViewById<TextView>(R.id.faq_answer_textview).visibility = View.VISIBLE
        }
    }

}
