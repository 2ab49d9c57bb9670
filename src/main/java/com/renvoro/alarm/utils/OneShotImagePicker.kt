/*
 * Opens the system content picker for a single image and reports the chosen Uri, or null if
 * nothing is picked, through a callback. pickImage first drops any earlier picker fragment under
 * the same tag, then adds a view-less PickerFragment synchronously. That fragment registers a
 * GetContent launcher in onCreate, launches it once, and removes itself after the callback runs.
 */
package com.renvoro.alarm.utils

import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

object OneShotImagePicker {

    fun pickImage(activity: FragmentActivity, onResult: (Uri?) -> Unit) {
        val tag = "OneShotImagePickerFragment"
        val fm = activity.supportFragmentManager

        // Remove previous instance if any
        fm.findFragmentByTag(tag)?.let {
            try {
                fm.beginTransaction().remove(it).commitNowAllowingStateLoss()
            } catch (ignored: Exception) {
            }
        }

        val frag = PickerFragment(onResult)
        fm.beginTransaction()
            // attach without adding any view (frag has no UI)
            .add(frag, tag)
            .commitNowAllowingStateLoss()
    }

    /**
     * The framework needs the no-arg constructor to recreate the fragment, and after such a
     * recreation callback stays null, so a result delivered then reaches no caller.
     */
    class PickerFragment() : Fragment() {
        private var callback: ((Uri?) -> Unit)? = null
        private var launcher: ActivityResultLauncher<String>? = null

        constructor(onResult: (Uri?) -> Unit) : this() {
            callback = onResult
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // registerForActivityResult has to be called before the fragment reaches STARTED,
            // which is why it runs here in onCreate.
            launcher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                try {
                    callback?.invoke(uri)
                } finally {
                    // remove one-shot fragment
                    // clean callback and then remove fragment from its parent FragmentManager
                    callback = null
                    try {
                        parentFragmentManager.beginTransaction()
                            .remove(this@PickerFragment)
                            .commitNowAllowingStateLoss()
                    } catch (ignored: Exception) {
                    }
                }
            }
            // Only a fresh creation launches the picker, so a recreated fragment does not open it
            // a second time.
            if (savedInstanceState == null) {
                launcher?.launch("image/*")
            }
        }
    }
}
