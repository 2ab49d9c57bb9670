/*
 * Returns the lazily resolved owner's ViewModelStore; an owner that is not a ViewModelStoreOwner
 * fails the cast.
 */
package com.renvoro.alarm.ui.main

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

class StoreLambda(private val ownerDelegate: Lazy<Any?>) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return (ownerDelegate.value as ViewModelStoreOwner).viewModelStore
    }
}
