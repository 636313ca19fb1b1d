/*
 * Binds each Movement to an item_movement row: a font for each text, the type name as the title, a
 * formatted timestamp, an amount coloured by its sign, an optional concept line and an icon loaded
 * from a URL with a bundled fallback. The adapter only forwards each position's item and the
 * constructor's listener to ViewHolder.bind. That method does all the work inside with(itemView),
 * so the synthetic view ids resolve against the row.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Movement
import com.fenroLix.utils.UtilsFunction
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.item_movement.view.*

import java.util.ArrayList

class MovementAdapter(private val movementList : ArrayList<Movement>, private val listener: (Movement) -> Unit) : RecyclerView.Adapter<MovementAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_movement, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(movementList[position], listener)
    }

    override fun getItemCount(): Int {
        return movementList.size
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(movement: Movement, listener: (Movement) -> Unit) = with(itemView) {

            UtilsFunction.fontAlsaRegular(textMovementConcept, 20F)
            UtilsFunction.fontAlsaRegular(textMovementData, 16F)
            UtilsFunction.fontAlsaRegular(textMovementAmount, 18F)
            UtilsFunction.fontAlsaRegular(textViewConcept, 16F)

            textMovementConcept.text = movement.metaType?.name
            textMovementData.text = UtilsFunction.getTimeDataStam(movement.timestamp)
            textMovementAmount.text = movement.amount
            // The amount is parsed from its string. "-12.50" gives -12.5, which is below zero, so
            // it is drawn in colorPrimary; a null amount counts as 0.0 and is drawn black.
            if(movement.amount?.toDouble() ?: 0.0 < 0){
                textMovementAmount.setTextColor(resources.getColor(R.color.colorPrimary))
            }else{
                textMovementAmount.setTextColor(resources.getColor(android.R.color.black))
            }

            // Both branches set visibility because a recycled row may still carry the previous
            // movement's state.
            if(movement.concept.isNullOrEmpty()){
                textViewConcept.visibility = View.GONE
            }else{
                textViewConcept.visibility = View.VISIBLE
                textViewConcept.text = movement.concept
            }

            if(!movement.metaType?.iconUrl.isNullOrEmpty()){
                // Picasso shows ic_movement_money if the URL fails to load.
                Picasso.get().load(movement.metaType?.iconUrl).error(R.drawable.ic_movement_money).into(imgMovement)
            }else{
                // Cancelling any pending load for this ImageView stops an earlier row's request
                // from replacing the default icon after recycling.
                Picasso.get().cancelRequest(imgMovement)
                imgMovement.setImageResource(R.drawable.ic_movement_money)
            }

            imageButton2.visibility = View.INVISIBLE

            setOnClickListener {
            }

        }
    }
}
