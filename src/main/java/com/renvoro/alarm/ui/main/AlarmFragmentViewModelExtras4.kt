/*
 * Supplies ViewModel creation extras: the explicit producer's result if given, else the owner's
 * default extras when it has a default factory, else empty extras; the lazy owner is resolved only
 * without a producer.
 */
package com.renvoro.alarm.ui.main

class AlarmFragmentViewModelExtras4(private val extrasProducer: (() -> androidx.lifecycle.viewmodel.CreationExtras)?, private val ownerDelegate: Lazy<androidx.lifecycle.ViewModelStoreOwner>) : () -> androidx.lifecycle.viewmodel.CreationExtras {
    override fun invoke() = (extrasProducer?.invoke() ?: (ownerDelegate.value as? androidx.lifecycle.HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: androidx.lifecycle.viewmodel.CreationExtras.Empty)
}
