/*
 * A function that returns the fragment given at construction on every call.
 */
package com.renvoro.alarm.ui.main

import androidx.fragment.app.Fragment

class FragmentOwnerLambda(private val thisViewModels: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        return thisViewModels
    }
}
