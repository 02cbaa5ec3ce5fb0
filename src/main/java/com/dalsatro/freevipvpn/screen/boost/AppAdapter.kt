/*
 * Shows each App from the owner's list as a row with icon, name, readable data usage and a
 * checkbox. A checkbox click flips isChecked on the same App object the owner holds. Each row's
 * position is stored in its checkbox tag so that one shared listener can find the App.
 */
package com.dalsatro.freevipvpn.screen.boost

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.model.App
import com.dalsatro.freevipvpn.utils.Images
import com.dalsatro.freevipvpn.utils.MemoryUtils

class AppAdapter(private val appList: ArrayList<App>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The tag must already hold the row index, which onBindViewHolder sets. The CheckBox redraws
     * itself on click, so this line only keeps the model's isChecked in step with what the user
     * sees.
     */
    private val internalListener = View.OnClickListener { view ->
        val position = view.tag as Int
        appList[position].isChecked = !appList[position].isChecked
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_app, parent, false)
        return AppHolder(v)
    }

    override fun onBindViewHolder(baseHolder: RecyclerView.ViewHolder, position: Int) {
        (baseHolder as AppHolder).bind(appList[position])
        // The tag is rewritten on every bind because a recycled holder can be reused for a
        // different position.
        baseHolder.cbDel.tag = position
        baseHolder.cbDel.setOnClickListener(internalListener)
    }

    override fun getItemCount(): Int {
        return appList.size
    }

    inner class AppHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var ivIcon: ImageView
        var tvName: TextView
        var tvSize: TextView
        var cbDel: CheckBox

        init {

            ivIcon = itemView.findViewById(R.id.ivIcon)
            tvName = itemView.findViewById(R.id.tvName)
            tvSize = itemView.findViewById(R.id.tvSize)
            cbDel = itemView.findViewById(R.id.cbDel)
        }

        fun bind(app: App) {
            tvName.text = app.name
            Images.loadImageFromAppInfo(ivIcon, app.applicationInfo)
            cbDel.isChecked = app.isChecked
            tvSize.text = MemoryUtils.getReadableByteCount(app.dataUsage, true)
        }
    }
}
