/*
 * Returns the ViewModelStore of the lazily held owner, resolving that owner on first access.
 */
package com.renvoro.alarm.ui.main

class AlarmFragmentViewModelStore13(private val ownerDelegate: Lazy<androidx.lifecycle.ViewModelStoreOwner>) : () -> androidx.lifecycle.ViewModelStore {
    override fun invoke() = ownerDelegate.value.viewModelStore
}
