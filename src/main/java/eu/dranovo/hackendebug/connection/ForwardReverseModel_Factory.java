/*
 * Builds ForwardReverseModel instances. Each get() call pulls a ForwardReverseRepository from the
 * held provider and passes it to the constructor. create wraps a provider in a new factory, while
 * newInstance builds directly from a repository already in hand.
 */
package eu.dranovo.hackendebug.connection;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ForwardReverseModel_Factory implements Factory<ForwardReverseModel> {
  private final Provider<ForwardReverseRepository> repositoryProvider;

  public ForwardReverseModel_Factory(Provider<ForwardReverseRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ForwardReverseModel get() {
    // The provider is asked again on every call, so whether models share a repository depends on
    // how that provider is scoped.
    return newInstance(repositoryProvider.get());
  }

  public static ForwardReverseModel_Factory create(Provider<ForwardReverseRepository> repositoryProvider) {
    return new ForwardReverseModel_Factory(repositoryProvider);
  }

  public static ForwardReverseModel newInstance(ForwardReverseRepository repository) {
    return new ForwardReverseModel(repository);
  }
}
