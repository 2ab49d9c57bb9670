package com.renvoro.alarm.di

import android.content.Context
import com.renvoro.alarm.util.VoiceResourceManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides
    @Singleton
    fun provideVoiceResourceManager(@ApplicationContext context: Context): VoiceResourceManager =
        VoiceResourceManager(context)
}
