/*
 * Binds the district list to RecyclerView rows, one row per entry in allDistricts, and sends each
 * row tap to the listener given by the owning screen.
 */
package nz.prilavia.police.android.nzpolice.ui.district

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.data.District
import java.util.ArrayList

class DistrictListAdapter(val clickListener: (District) -> Unit) : RecyclerView.Adapter<DistrictViewHolder>() {
    /**
     * The activity replaces this list wholesale and must call notifyDataSetChanged for the change
     * to show.
     */
    var allDistricts: ArrayList<District> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DistrictViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_district, parent, false)
        return DistrictViewHolder(view)
    }

    override fun getItemCount() = allDistricts.size

    override fun onBindViewHolder(holder: DistrictViewHolder, position: Int) {
        allDistricts[position].let { item ->
            holder.onBind(item)
            // The listener is reset on every bind, so a recycled view reports the item it now
            // shows.
            holder.itemView.setOnClickListener { clickListener(item) }
        }
    }
}
