/*
 * Supplies CreationExtras for creating a view model. It uses the given producer's result when the
 * producer exists, otherwise the lazily resolved owner's default extras, and empty extras when
 * that owner lacks a default factory.
 */
package com.renvoro.alarm.ui.main

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy

class ExtrasLambda(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerDelegate: Lazy<Any?>
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        val extrasProducer = this.extrasProducer
        if (extrasProducer != null) {
            val creationExtras = extrasProducer()
            if (creationExtras != null) {
                return creationExtras
            }
        }
        // Fall back to the owner's default extras, or empty extras if it has none
        val owner = this.ownerDelegate.value
        val hasDefaultViewModelProviderFactory = owner as? HasDefaultViewModelProviderFactory
        return hasDefaultViewModelProviderFactory?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }
}
