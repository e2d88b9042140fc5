/*
 * Fills one district row with its name and shows the check image only for the selected district.
 */
package nz.prilavia.police.android.nzpolice.ui.district

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.data.District

class DistrictViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun onBind(district: District) {
        itemView.apply {
            findViewById<TextView>(R.id.district_list_name).text = district.name
            // Both branches are set because rows are recycled, and a reused view would otherwise
            // keep the previous row's check mark.
            findViewById<ImageView>(R.id.district_list_check).visibility = if(district.isSelected) View.VISIBLE else View.GONE
        }
    }
}
