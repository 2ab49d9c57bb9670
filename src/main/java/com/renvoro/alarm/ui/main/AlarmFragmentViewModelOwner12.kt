/*
 * Casts the producer's result to ViewModelStoreOwner, failing with an exception if it is null or
 * not one.
 */
package com.renvoro.alarm.ui.main

class AlarmFragmentViewModelOwner12(private val ownerProducer: () -> Any?) : () -> androidx.lifecycle.ViewModelStoreOwner {
    override fun invoke() = ownerProducer() as androidx.lifecycle.ViewModelStoreOwner
}
