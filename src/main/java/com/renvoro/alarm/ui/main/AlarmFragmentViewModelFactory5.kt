/*
 * Returns the owner's default ViewModel factory when the owner provides one, otherwise the
 * fragment's own default factory, resolving the lazy owner first.
 */
package com.renvoro.alarm.ui.main

class AlarmFragmentViewModelFactory5(private val fragment: androidx.fragment.app.Fragment, private val ownerDelegate: Lazy<androidx.lifecycle.ViewModelStoreOwner>) : () -> androidx.lifecycle.ViewModelProvider.Factory {
    override fun invoke() = (ownerDelegate.value as? androidx.lifecycle.HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory ?: fragment.defaultViewModelProviderFactory
}
