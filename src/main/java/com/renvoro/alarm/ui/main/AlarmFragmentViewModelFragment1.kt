/*
 * Returns the captured fragment unchanged each time it is invoked.
 */
package com.renvoro.alarm.ui.main

class AlarmFragmentViewModelFragment1(private val fragment: androidx.fragment.app.Fragment) : () -> androidx.fragment.app.Fragment {
    override fun invoke() = fragment
}
