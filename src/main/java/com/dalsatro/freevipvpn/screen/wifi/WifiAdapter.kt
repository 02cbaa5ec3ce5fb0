/*
 * Lists Wi-Fi networks in a RecyclerView from a mixed list: String entries render as section
 * headers and WifiApModel entries render as network rows. The row type is decided per position by
 * the entry's runtime type. `setSSID` marks one network as connecting, shown with a spinning icon,
 * and one as current, shown with a check. Both `setSSID` and `dataSetChanged` rebind every row.
 * Row clicks go through one shared listener that reads the position from the view tag and hands
 * the model to `OnItemClick`.
 */
package com.dalsatro.freevipvpn.screen.wifi

import android.graphics.Color
import android.net.wifi.WifiManager
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.model.WifiApModel

/**
 * `itemList` is the caller's list object itself, so `dataSetChanged` also changes the caller's
 * contents.
 */
class WifiAdapter(private val itemList: ArrayList<Any>, private val onItemClick: OnItemClick) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Both SSIDs start empty and are compared by plain equality against each row's ssid.
     */
    private var connectSSID = ""
    private var currentSSID = ""


    /**
     * Clears and refills the same list in place rather than replacing the reference.
     */
    fun dataSetChanged(items: List<Any>) {
        itemList.clear()
        itemList.addAll(items)
        notifyDataSetChanged()
    }

    fun setSSID(newConnectSSID: String, newCurrentSSID: String) {
        this.connectSSID = newConnectSSID
        this.currentSSID = newCurrentSSID
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == HEAD) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wifi_head, parent, false)
            HeadHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wifi, parent, false)
            WifiHolder(view)
        }
    }

    override fun onBindViewHolder(baseHolder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == HEAD) {
            val tvTitle = (baseHolder as HeadHolder).itemView.findViewById<TextView>(R.id.tvTitle)
            // A header position always holds a String, because `getItemViewType` returned HEAD
            // only for String entries.
            tvTitle.text = itemList[position] as String
        } else {
            val holder = baseHolder as WifiHolder
            holder.bind(itemList[position] as WifiApModel)
            // The tag is rewritten on every bind because holders are recycled to different
            // positions; the shared listener depends on it being current.
            holder.itemView.tag = position
            holder.itemView.setOnClickListener(internalListener)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Any entry that is not a String is treated as ITEM and later cast to WifiApModel.
        return if (itemList[position] is String) HEAD else ITEM
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Created once and shared by all rows; it resolves the clicked item from the tag instead of
     * capturing a position.
     */
    private val internalListener = View.OnClickListener { v ->
        val position = v.tag as Int
        onItemClick.onItemClick(itemList[position] as WifiApModel)
    }

    interface OnItemClick {
        fun onItemClick(wifiApModel: WifiApModel)
    }

    inner class HeadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    inner class WifiHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivSignal = itemView.findViewById<ImageView>(R.id.ivSignal)
        var ivProtect = itemView.findViewById<ImageView>(R.id.ivProtect)
        var ivStatus = itemView.findViewById<ImageView>(R.id.ivStatus)
        var tvName: TextView = itemView.findViewById(R.id.tvName)
        private val animationRotateCenter: Animation
        private val colorBlue: Int
        private val colorBlack: Int
        fun bind(wifiApModel: WifiApModel) {
            tvName.text = wifiApModel.ssid
            // With 5 levels, `calculateSignalLevel` returns 0 to 4, so each possible result has an
            // icon.
            when (WifiManager.calculateSignalLevel(wifiApModel.signal, 5)) {
                0 -> ivSignal.setImageResource(R.drawable.ic_wifi_0)
                1 -> ivSignal.setImageResource(R.drawable.ic_wifi_1)
                2 -> ivSignal.setImageResource(R.drawable.ic_wifi_2)
                3 -> ivSignal.setImageResource(R.drawable.ic_wifi_3)
                4 -> ivSignal.setImageResource(R.drawable.ic_wifi_4)
            }
            Log.e("123", wifiApModel.ssid + wifiApModel.signal)
            // For protected networks, the lock icon shows when no password is stored and the
            // unlock icon shows when one is.
            if (wifiApModel.isProtect) {
                ivProtect.visibility = View.VISIBLE
                if (TextUtils.isEmpty(wifiApModel.pass)) ivProtect.setImageResource(R.drawable.ic_lock) else ivProtect.setImageResource(R.drawable.ic_unlock)
            } else {
                ivProtect.visibility = View.GONE
            }
            // Connecting is checked before current, so if both SSIDs match the same row it shows
            // the spinning update icon.
            if (wifiApModel.ssid == connectSSID) {
                tvName.setTextColor(colorBlue)
                ivStatus.setImageResource(R.drawable.ic_update)
                ivStatus.startAnimation(animationRotateCenter)
                ivStatus.visibility = View.VISIBLE
            } else if (wifiApModel.ssid == currentSSID) {
                tvName.setTextColor(colorBlue)
                // Stops any rotation left on a recycled view that last showed the connecting row.
                ivStatus.clearAnimation()
                ivStatus.setImageResource(R.drawable.ic_check)
                ivStatus.visibility = View.VISIBLE
            } else {
                tvName.setTextColor(colorBlack)
                ivStatus.clearAnimation()
                ivStatus.visibility = View.GONE
            }
        }

        init {
            // The animation and colors are loaded once per holder and reused on every bind.
            animationRotateCenter = AnimationUtils.loadAnimation(itemView.context, R.anim.rotate_center)
            colorBlue = ContextCompat.getColor(itemView.context, R.color.blue)
            colorBlack = Color.BLACK
        }
    }

    companion object {
        /**
         * These values are returned by `getItemViewType` and checked in `onCreateViewHolder` and
         * `onBindViewHolder`.
         */
        const val ITEM = 0
        const val HEAD = 1
    }
}
