/*
 * Shows a list of Server objects as rows of server_list_view. Each row gets its location, a flag
 * image and, when known, the minimum speed and availability. The Context passed in doubles as the
 * click target and must implement NavItemClickListener. A tap on a row hands its bound position to
 * clickedItem.
 */
package net.cydelor.bestvpn.ui_layer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import net.cydelor.bestvpn.R
import net.cydelor.bestvpn.data_layer.models.Server
import net.cydelor.bestvpn.ui_layer.listeners.NavItemClickListener

class ServerListRVAdapter(private val servers: ArrayList<Server>, private val mContext: Context): RecyclerView.Adapter<ServerListRVAdapter.MyViewHolder>() {

    /**
     * The cast runs at construction, so a Context that does not implement NavItemClickListener
     * throws ClassCastException right away.
     */
    private val listener: NavItemClickListener = mContext as NavItemClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder{
        val layoutInflater = LayoutInflater.from(mContext)
        val view = layoutInflater.inflate(R.layout.server_list_view, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.serverCountry.text = servers[position].location

        // A minSpeed of "unknown" hides both fields with INVISIBLE, which keeps their space so the
        // row layout does not shift. The other branch sets VISIBLE explicitly because a recycled
        // holder may still be hidden from an earlier row.
        if(servers[position].minSpeed != "unknown"){
            holder.serverMinSpeed.text = "min: " + servers[position].minSpeed
            holder.serverAvailability.text = "dispo: " + servers[position].availability
            holder.serverMinSpeed.visibility = View.VISIBLE
            holder.serverAvailability.visibility = View.VISIBLE
        } else{
            holder.serverMinSpeed.visibility = View.INVISIBLE
            holder.serverAvailability.visibility = View.INVISIBLE
        }
        // Glide loads flagUrl asynchronously into the icon of this holder.
        Glide.with(mContext)
            .load(servers[position].flagUrl)
            .into(holder.serverIcon)

        holder.serverItemLayout.setOnClickListener{
            // Passes the index this row was bound with.
            listener.clickedItem(position)
        }
    }

    override fun getItemCount(): Int {
        return servers.size
    }

    /**
     * Looks up the row views once per holder, so binding only fills in the values.
     */
    inner class MyViewHolder (itemView: View): RecyclerView.ViewHolder(itemView){
        var serverItemLayout: RelativeLayout = itemView.findViewById(R.id.serverItemLayout)
        var serverIcon: ImageView = itemView.findViewById(R.id.iconImg)
        var serverCountry: TextView = itemView.findViewById(R.id.countryTv)
        var serverMinSpeed: TextView = itemView.findViewById(R.id.speedTv)
        var serverAvailability: TextView = itemView.findViewById(R.id.availabilityTv)
    }
}
