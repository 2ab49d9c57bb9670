/*
 * Fills the feedbackRepository field of a MyFragment for Dagger. create wraps a provider in an
 * injector, and each injectMembers call asks that provider for a repository and passes it to the
 * static injectFeedbackRepository.
 */
package com.renvoro.alarm.ui.main;

import com.renvoro.alarm.data.FeedbackRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MyFragment_MembersInjector implements MembersInjector<MyFragment> {
  private final Provider<FeedbackRepository> feedbackRepositoryProvider;

  public MyFragment_MembersInjector(Provider<FeedbackRepository> feedbackRepositoryProvider) {
    this.feedbackRepositoryProvider = feedbackRepositoryProvider;
  }

  public static MembersInjector<MyFragment> create(
      Provider<FeedbackRepository> feedbackRepositoryProvider) {
    return new MyFragment_MembersInjector(feedbackRepositoryProvider);
  }

  @Override
  public void injectMembers(MyFragment instance) {
    // get is called once per injection, so the provider's binding decides whether fragments share
    // one repository.
    injectFeedbackRepository(instance, feedbackRepositoryProvider.get());
  }

  public static void injectFeedbackRepository(MyFragment instance,
      FeedbackRepository feedbackRepository) {
    // Assigning the field directly requires feedbackRepository to be non-private in MyFragment,
    // which is in this package.
    instance.feedbackRepository = feedbackRepository;
  }
}
