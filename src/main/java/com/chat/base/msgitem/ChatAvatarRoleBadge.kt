/*
 * Puts a role badge on an avatar ImageView: bind first resets it through clear, then shows the
 * owner or manager icon with its spoken label for role 1 or 2, while any other role leaves it
 * hidden and empty.
 */
package com.chat.base.msgitem

import android.view.View
import android.widget.ImageView
import com.chat.base.R
import kotlin.jvm.JvmStatic

object ChatAvatarRoleBadge {

    @JvmStatic
    fun clear(view: ImageView) {
        view.visibility = View.GONE
        view.setImageDrawable(null)
        view.contentDescription = null
    }

    @JvmStatic
    fun bind(view: ImageView, role: Int) {
        clear(view)

        val (iconRes, contentDescriptionRes) = when (role) {
            1 -> R.drawable.ry_chat_role_owner to R.string.chat_role_owner
            2 -> R.drawable.ry_chat_role_manager to R.string.chat_role_manager
            else -> return
        }

        view.setImageResource(iconRes)
        view.contentDescription = view.context.getString(contentDescriptionRes)
        view.visibility = View.VISIBLE
        // Draws the badge above its sibling views.
        view.bringToFront()
    }
}
