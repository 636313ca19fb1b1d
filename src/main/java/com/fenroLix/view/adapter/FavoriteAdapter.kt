/*
 * Lists saved favorites, each row showing alias, address name and an icon that marks the default
 * favorite. Taps and long presses go to one listener, and its Boolean says which gesture it was.
 * Selection lives on each Favorite object: bind copies it into the row's selected state, and a
 * long press flips it after notifying the listener.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Favorite
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.UtilsFunction

import java.util.ArrayList

class FavoriteAdapter(private val favoriteList: ArrayList<Favorite>, private val listener: (Favorite, Boolean) -> Unit)
    : RecyclerView.Adapter<FavoriteAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false))

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(favoriteList[position], listener)
    }


    override fun getItemCount(): Int {
        return favoriteList.size
    }

    class ViewHolder(val view: View): RecyclerView.ViewHolder(view){

        fun bind(favorite: Favorite, listener: (Favorite, Boolean) -> Unit){
            UtilsFunction.fontAlsaRegular(view.findViewById(R.id.aliasFavorite), 20f)
            UtilsFunction.fontAlsaRegular(view.findViewById(R.id.completeDireccion), 16f)
            // Both branches set the image and the tint, because a recycled row would otherwise
            // keep the icon of a favorite bound earlier.
            if(favorite.isDefaultFavorite){
                view.findViewById<ImageView>(R.id.imgMyFavorite).setImageResource(R.drawable.ic_star_white_24dp)
                ColorUtil.tintImageViewCompact(itemView.context, R.color.yellow, view.findViewById<ImageView>(R.id.imgMyFavorite))
            }else{
                view.findViewById<ImageView>(R.id.imgMyFavorite).setImageResource(R.drawable.ic_favorite_24dp)
                ColorUtil.tintImageViewCompact(itemView.context, R.color.rojo_fenrolix, view.findViewById<ImageView>(R.id.imgMyFavorite))
            }
            view.findViewById<TextView>(R.id.aliasFavorite).text = favorite.alias
            // A null address sets the text to null, so the row shows an empty address.
            view.findViewById<TextView>(R.id.completeDireccion).text = favorite.address?.name
            view.isSelected = favorite.isSelected

            // Long click notifies the listener, then toggles the selection state
            itemView.setOnLongClickListener(object : View.OnLongClickListener{
                override fun onLongClick(v: View?): Boolean {
                    // This runs before the toggle, so the listener still sees the old isSelected
                    // value; an unselected favorite is reported with isSelected false and becomes
                    // true right after.
                    listener(favorite, true)
                    favorite.isSelected = !favorite.isSelected
                    // Returning true consumes the long press, so the click listener below does not
                    // also fire for it.
                    return true
                }
            })

            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // false marks a plain tap, as opposed to the true passed on a long press.
                    listener(favorite, false)
                }
            })
        }
    }
}
