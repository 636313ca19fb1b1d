/*
 * Drives the navigation menu list, where each row shows a string-resource title, a tinted icon, a
 * selection marker and a counter badge. Taps on a row's click area pass the bound MenuNavigation
 * to mListener. The adapter owns its list, so changes go through addMenu, clear and
 * updateNumScheduled, and each of these sends the matching change notice.
 */
package com.fenroLix.view.adapter

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.MenuNavigation
import com.fenroLix.utils.UtilsFunction

import java.util.ArrayList

@Suppress("NAME_SHADOWING")
class MenuNavigationAdapter(val mListener : (MenuNavigation) -> Unit)  : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty, so nothing shows until addMenu is called.
     */
    private var mMenuArray : ArrayList<MenuNavigation> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context), parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as ViewHolder
        holder.bindHolderView(mMenuArray[position])
    }

    override fun getItemCount(): Int = mMenuArray.size

    fun addMenu(menu : MenuNavigation){
        mMenuArray.add(menu)
        // The new entry is always last; with three entries already present, the list grows to four
        // and position 3 is reported as inserted.
        notifyItemInserted(mMenuArray.size - 1)
    }

    fun clear(){
        mMenuArray.clear()
        notifyDataSetChanged()
    }

    // Updates the counter of the "reservations" menu entry
    fun updateNumScheduled(num : Int){
        // Stops at the first entry whose id is "reservations"; if none matches, nothing changes
        // and no row is redrawn.
        for(position in 0 until mMenuArray.size){
            if(mMenuArray[position].id.equals("reservations")){
                mMenuArray[position].num = num
                notifyItemChanged(position)
                break
            }
        }
    }

    inner class ViewHolder(inflater : LayoutInflater, parent : ViewGroup)
                        : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_navigation_view, parent, false)){

        fun bindHolderView(menu : MenuNavigation){
            UtilsFunction.fontAlsaRegular(itemView.findViewById<TextView>(R.id.text_item_navigation), 20f)
            // menu.name is passed to getString, so it holds a string resource id rather than text.
            itemView.findViewById<TextView>(R.id.text_item_navigation).text = itemView.context.getString(menu.name)
            itemView.findViewById<ImageView>(R.id.image_item_navigation).setImageResource(menu.icon)
            itemView.findViewById<ImageView>(R.id.image_item_navigation).setColorFilter(ContextCompat
                    .getColor(itemView.context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
            // Both visibility branches are needed because rows are recycled and would otherwise
            // keep the previous entry's marker.
            if(menu.selected){
                UtilsFunction.show(itemView.findViewById<RelativeLayout>(R.id.selected_item_navigation))
            }else{
                UtilsFunction.hide(itemView.findViewById<RelativeLayout>(R.id.selected_item_navigation))
            }

            // A count of zero hides the badge, but its text is still set below, to "0".
            if(menu.num != 0){
                UtilsFunction.show(itemView.findViewById<RelativeLayout>(R.id.view_num_item_navigation))
            }else{
                UtilsFunction.hide(itemView.findViewById<RelativeLayout>(R.id.view_num_item_navigation))
            }
            itemView.findViewById<TextView>(R.id.text_num_item_navigation).text = menu.num.toString()
            itemView.findViewById<RelativeLayout>(R.id.click_item_navigation).setOnClickListener {
                mListener(menu)
            }
        }
    }
}
