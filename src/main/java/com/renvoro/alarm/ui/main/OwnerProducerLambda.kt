/*
 * Invokes the wrapped producer each time and casts its result to ViewModelStoreOwner, failing on
 * anything else.
 */
package com.renvoro.alarm.ui.main

import androidx.lifecycle.ViewModelStoreOwner

class OwnerProducerLambda(private val ownerProducer: () -> Any?) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer() as ViewModelStoreOwner
    }
}
