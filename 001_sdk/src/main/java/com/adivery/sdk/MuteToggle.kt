/*
 * Binds an ImageView to a mute flag: the icon is set once at creation, and each click flips the
 * flag, reports the new value to onMuteChanged, then redraws the icon (the unmute drawable while
 * muted).
 */
package com.adivery.sdk

import android.widget.ImageView

class MuteToggle(
    private val imageView: ImageView,
    var muted: Boolean,
    private val onMuteChanged: (Boolean) -> Unit
) {

    init {
        updateIcon()
        bindClickListener()
    }

    private fun bindClickListener() {
        imageView.setOnClickListener { toggleMute() }
    }

    private fun toggleMute() {
        muted = !muted
        onMuteChanged(muted)
        updateIcon()
    }

    private fun updateIcon() {
        if (muted) {
            imageView.setImageResource(R.drawable.adivery_ic_unmute)
        } else {
            imageView.setImageResource(R.drawable.adivery_ic_mute)
        }
    }

}
