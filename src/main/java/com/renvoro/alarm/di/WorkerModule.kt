package com.renvoro.alarm.di

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Named by the app's Hilt components; the workers' factories come from @HiltWorker. */
@Module
@InstallIn(SingletonComponent::class)
object WorkerModule
