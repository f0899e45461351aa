/*
 * Binds an ImageView to a mute toggle. Each click flips muted, passes the new value to
 * onMuteChanged and then swaps the icon; construction sets the initial state and icon without
 * calling onMuteChanged.
 */
package com.adivery.sdk

import android.widget.ImageView

class MuteButton(private val imageView: ImageView, muted: Boolean, private val onMuteChanged: (Boolean) -> Unit) {
    var muted: Boolean = false
        private set

    init {
        this.muted = muted
        updateIcon()
        setClickListener()
    }

    private fun setClickListener() {
        imageView.setOnClickListener {
            toggleMute()
        }
    }

    private fun toggleMute() {
        muted = !muted

        onMuteChanged(muted)

        updateIcon()
    }

    private fun updateIcon() {
        muted.let {
            // While muted the unmute drawable is shown, and while unmuted the mute drawable.
            if (it) imageView.setImageResource(R.drawable.adivery_ic_unmute)
            else imageView.setImageResource(R.drawable.adivery_ic_mute)
        }
    }

}
