/*
 * Shows Client rows in a RecyclerView and reads the backing list by position each time a row is
 * bound. Binding styles the texts, sets the selection marker, fills name and phone with fallbacks,
 * and fills the employee block and avatar. Both click targets call mListener with the client and a
 * flag: true from the delete button, false from the row. The delete constructor flag puts every
 * row in one mode, either delete-only or selectable.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.fenroLix.R
import com.fenroLix.datamodel.Client
import com.fenroLix.utils.UtilsFunction

import java.util.ArrayList

import kotlinx.android.synthetic.main.item_users_list.view.*

class UsersListAdapter(private val delete: Boolean, private val list: ArrayList<Client>, val mListener: (Client,Boolean) -> Unit) :

    RecyclerView.Adapter<UsersListAdapter.ViewHolder>() {

    // Inflation happens in the nested ViewHolder constructor, so this only passes on the parent's
    // inflater.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val inflater = LayoutInflater.from(parent.context)

        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // position comes from RecyclerView and must stay below list.size, so the list must not
        // shrink without the adapter being notified.
        holder.bindHolderViewUser(list[position])

    }

    override fun getItemCount(): Int = list.size

    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_users_list, parent, false)) {

        fun bindHolderViewUser(client: Client) {

            with(itemView) {

                UtilsFunction.fontAlsaRegular(text_name, 20f)
                UtilsFunction.fontAlsaRegular(text_number, 18f)
                UtilsFunction.fontAlsaRegular(text_name_employee, 18f)
                UtilsFunction.fontAlsaRegular(title_text_name_employee, 18f)

                // Listeners are replaced on every bind so that a recycled row reports the client
                // it now shows, not an earlier one.
                btn_delete_user.setOnClickListener{
                    mListener(client,true)
                }

                click_user.setOnClickListener {
                    mListener(client,false)
                }


                // Both branches are needed because rows are recycled; skipping the hide would
                // leave the marker from a previously bound selected client.
                if (client.selected) {
                    UtilsFunction.show(select_profile)
                } else {
                    UtilsFunction.hide(select_profile)
                }

                text_name.text =
                    client.name ?: context.getText(R.string.not_abailable_info)
                text_number.text =
                    client.phone ?: context.getText(R.string.not_abailable_info)

                // In delete mode only the delete button reacts; the row itself is not selectable
                if (delete) {

                    UtilsFunction.show(btn_delete_user)
                    click_user.isEnabled = false

                } else {

                    UtilsFunction.hide(btn_delete_user)
                    click_user.isEnabled = true
                }


                // A client with a non-null employee shows the employee label with a trailing colon
                // and the employee's name; otherwise the whole block is hidden.
                if (client.employee != null) {
                    UtilsFunction.show(linear_if_employee)
                    text_name_employee.text = client.employee?.name
                    title_text_name_employee.text =
                        "${context.getString(R.string.employee)}:"

                } else {

                    UtilsFunction.hide(linear_if_employee)
                }

                // The same blank portrait is the placeholder while loading and the error image
                // when the avatar fails to load.
                Glide.with(context)
                    .load(client.avatar)
                    .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                    .placeholder(com.fenroLix.R.drawable.com_facebook_profile_picture_blank_portrait)
                    .error(com.fenroLix.R.drawable.com_facebook_profile_picture_blank_portrait)
                    .into(img_profile)
            }
        }
    }
}
