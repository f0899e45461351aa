/*
 * Shows a one-time GDPR consent dialog. It returns early if the stored flag says the dialog was
 * already shown. Otherwise it waits up to five seconds for IP verification and continues only when
 * that reports gdpr. Both buttons store the same flag and dismiss, so either choice keeps the
 * dialog from coming back, and "See More" opens the policy page. Any exception, including a
 * timeout, is printed and the dialog is skipped.
 */
package com.adivery.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

object GdprConsentDialog {

    @JvmStatic
    @SuppressLint("SuspiciousIndentation")
    fun showConsentDialog(activity: Activity) {
        try {
            val prefsStore = PrefsStore(activity)
            if (prefsStore.loadBoolean("IS_EUROPEAN_DIALOG_SHOWED_BEFORE"))
                return
            // get blocks the calling thread for at most five seconds; a timeout throws and lands
            // in the catch below.
            val consentStatus = AdRequestManager.fetchIpVerificationAsync()
                .get(5, TimeUnit.SECONDS)
            // A null status counts as not GDPR.
            val isGdpr = consentStatus?.gdpr ?: false
            if (!isGdpr)
                return

            // Held in a ref so the dismiss listener can release the dialog
            val dialog = Ref.ObjectRef<AlertDialog>()
            dialog.element = AlertDialog.Builder(activity).create()
            val scrollView = ScrollView(activity)
            scrollView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val view = LayoutInflater.from(activity).inflate(R.layout.dialog_gdpr, null)
            scrollView.addView(view)
            // Back presses and outside taps cannot close the dialog, so the two buttons are the
            // only way out.
            dialog.element.setCancelable(false)
            dialog.element.setView(scrollView)
            val policyTv: TextView = view.findViewById(R.id.see_more)
            val string = SpannableString("See More")
            // The underline spans the whole text, from 0 to its length.
            string.setSpan(UnderlineSpan(), 0, string.length, 0)
            policyTv.text = string
            val confirmBtn: Button = view.findViewById(R.id.confirm_button)
            val refuseBtn: Button = view.findViewById(R.id.refuse_button)
            confirmBtn.setOnClickListener {
                onConfirmClicked(prefsStore, dialog, it)
            }

            refuseBtn.setOnClickListener {
                onRefuseClicked(prefsStore, dialog, it)
            }

            policyTv.setOnClickListener {
                openPolicyPage(activity, it)
            }
            // A transparent window background leaves only the inflated layout visible.
            dialog.element.window?.decorView?.setBackgroundResource(android.R.color.transparent)
            dialog.element.show()
            // The listener is set after show(), which works because only a button click can
            // dismiss the dialog.
            dialog.element.setOnDismissListener {
                clearDialogOnDismiss(dialog, it)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    private fun onConfirmClicked(
        prefsStore: PrefsStore,
        dialog: Ref.ObjectRef<AlertDialog>,
        view: View?
    ) {
        prefsStore.saveBoolean("IS_EUROPEAN_DIALOG_SHOWED_BEFORE", true)
        dialog.element.dismiss()
    }

    private fun onRefuseClicked(
        prefsStore: PrefsStore,
        dialog: Ref.ObjectRef<AlertDialog>,
        view: View?
    ) {
        prefsStore.saveBoolean("IS_EUROPEAN_DIALOG_SHOWED_BEFORE", true)
        dialog.element.dismiss()
    }

    private fun openPolicyPage(activity: Activity, view: View?) {
        openUrl(activity, "https://cdn.adsdk.example/static/policy.html")
    }

    private fun clearDialogOnDismiss(dialog: Ref.ObjectRef<AlertDialog>, dialogInterface: DialogInterface?) {
        // Drops the held dialog so the ref no longer keeps it alive.
        dialog.element = null
    }


}
