/*
 * Supplies the rows of a spinner of Agrupation items, each showing the item's name and its
 * formatted balance. The closed spinner and the open drop-down list are built by two private
 * builders that differ only in layout: getView uses the selected-item layout and getDropDownView
 * the plain balance layout. Items, count and ids are all read by position straight from the list
 * passed to the constructor.
 */
package com.fenroLix.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.fenroLix.R
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.utils.UtilsFunction

class AgrupationSpinnerAdapter(context: Context, private val layoutResource:Int, private val dataSource: ArrayList<Agrupation>):ArrayAdapter<Agrupation>(context,layoutResource,dataSource){

    /*We are overriding the getView method here - this is what defines how each
    list item will look.*/
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(position,convertView,parent)
    }
    /**
     * Reads the constructor list directly, so an out-of-range position throws
     * IndexOutOfBoundsException instead of returning null.
     */
    override fun getItem(position: Int): Agrupation {
        return dataSource[position]
    }

   override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return createViewFromResource(position,convertView,parent)
    }

    private fun createViewFromResource(position: Int, convertView: View?, parent: ViewGroup?):View{
// A recycled convertView is reused as it is, so both layouts must contain textAgrupationName and
// textBalance, or findViewById returns null and the text assignment throws.
val rowView=convertView?: LayoutInflater.from(context).inflate(R.layout.item_agrupation_balance,parent,false)
       val agrupationName= rowView.findViewById<TextView>(R.id.textAgrupationName)
       agrupationName.text=  getItem(position).name
       val balance=rowView.findViewById<TextView>(R.id.textBalance)
       // When the item has no balance, both the currency and the amount reach the formatter as
       // null, and UtilsFunction decides what is shown.
       balance.text=UtilsFunction.getStringFormattedNoCurrencySmbol(getItem(position).balance?.currency,getItem(position).balance?.balance)
       UtilsFunction.fontAlsaRegular(rowView.findViewById<TextView>(R.id.textAgrupationName),20F)
       UtilsFunction.fontAlsaRegular(rowView.findViewById<TextView>(R.id.textBalance),20F)
      return rowView
    }

    private fun createView(position: Int, convertView: View?, parent: ViewGroup):View{
        val rowView=convertView?: LayoutInflater.from(context).inflate(R.layout.item_agrupation_balance_selected,parent,false)
        val agrupationName= rowView.findViewById<TextView>(R.id.textAgrupationName)
        agrupationName.text=  getItem(position).name
        val balance=rowView.findViewById<TextView>(R.id.textBalance)
        balance.text=UtilsFunction.getStringFormattedNoCurrencySmbol(getItem(position).balance?.currency,getItem(position).balance?.balance)
        UtilsFunction.fontAlsaRegular(rowView.findViewById<TextView>(R.id.textAgrupationName),20F)
        UtilsFunction.fontAlsaRegular(rowView.findViewById<TextView>(R.id.textBalance),20F)
        return rowView
    }

    override fun getCount(): Int {
        return  dataSource.size
    }

   /**
    * The id is just the position, so an item's id changes whenever the list is reordered.
    */
   override fun getItemId(position: Int): Long {
        return  position.toLong()
    }
}
