/*
 * Shows the FAQ screen as a vertical list of question-and-answer rows and sets the action bar
 * title to "FAQ". onCreateView inflates the layout, sets up the action bar and creates the
 * adapter, and onViewCreated then attaches the layout manager and adapter. While the view exists,
 * the action bar shows an up arrow, and a tap on it navigates up through MainActivity's
 * navController. onDestroyView puts the action bar's home display back.
 */
package nz.prilavia.police.android.nzpolice.ui.more.faq

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R

class FAQFragment : Fragment() {

    /**
     * Both fields are assigned in onCreateView, and onViewCreated reads them, so they must not be
     * used before onCreateView has run.
     */
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: FAQListAdapter

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_faq_recycler_view, container, false)

        if(activity is AppCompatActivity) {
            (activity as AppCompatActivity).supportActionBar?.setTitle("FAQ")
        }

        // Without this call the fragment would not receive the home (up) item in
        // onOptionsItemSelected.
        setHasOptionsMenu(true)

        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayShowHomeEnabled(false)

        recyclerView = rootView.findViewById<RecyclerView>(R.id.faq_list_recycler_view)
        adapter = FAQListAdapter()

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Lets rows scroll into the list's padding instead of being clipped at it.
        recyclerView.clipToPadding = false
        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // If the activity is not a MainActivity, no navigation happens, but the item is still
        // passed on to the superclass.
        if (item.itemId == android.R.id.home) {
            ((activity as? MainActivity)?.navController)?.navigateUp()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reverses the two action bar flags set in onCreateView, so the next screen gets the home
     * display back instead of an up arrow.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayShowHomeEnabled(true)
    }

}
