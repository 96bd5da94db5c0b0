/*
 * Creates ForwardReverseRepository instances from an AdbCommandProcessor. get() asks the held
 * provider for a processor on every call, so each repository receives whatever that provider
 * returns at that moment. newInstance skips the provider when a processor is already available.
 */
package eu.dranovo.hackendebug.connection;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ForwardReverseRepository_Factory implements Factory<ForwardReverseRepository> {
  /**
   * The field is typed as AdbCommandProcessor, so the concrete processor handed to the repository
   * is decided by the binding behind this provider.
   */
  private final Provider<AdbCommandProcessor> adbCommandProcessorProvider;

  public ForwardReverseRepository_Factory(
      Provider<AdbCommandProcessor> adbCommandProcessorProvider) {
    this.adbCommandProcessorProvider = adbCommandProcessorProvider;
  }

  @Override
  public ForwardReverseRepository get() {
    return newInstance(adbCommandProcessorProvider.get());
  }

  public static ForwardReverseRepository_Factory create(
      Provider<AdbCommandProcessor> adbCommandProcessorProvider) {
    return new ForwardReverseRepository_Factory(adbCommandProcessorProvider);
  }

  public static ForwardReverseRepository newInstance(AdbCommandProcessor adbCommandProcessor) {
    return new ForwardReverseRepository(adbCommandProcessor);
  }
}
