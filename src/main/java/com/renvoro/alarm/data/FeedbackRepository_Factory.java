/*
 * Supplies FeedbackRepository instances through Dagger's Factory interface. get reads a Context
 * from the held provider on every call and passes it to newInstance, so each call to get builds a
 * separate repository. create wraps a provider, and newInstance takes a Context directly.
 */
package com.renvoro.alarm.data;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FeedbackRepository_Factory implements Factory<FeedbackRepository> {
  private final Provider<Context> contextProvider;

  public FeedbackRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FeedbackRepository get() {
    return newInstance(contextProvider.get());
  }

  public static FeedbackRepository_Factory create(Provider<Context> contextProvider) {
    return new FeedbackRepository_Factory(contextProvider);
  }

  public static FeedbackRepository newInstance(Context context) {
    return new FeedbackRepository(context);
  }
}
