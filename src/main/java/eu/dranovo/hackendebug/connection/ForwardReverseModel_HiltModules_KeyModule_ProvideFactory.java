/*
 * Supplies the ForwardReverseModel key string through one shared factory. Both get() and the
 * static provide() call KeyModule.provide, and checkNotNullFromProvides rejects a null result.
 */
package eu.dranovo.hackendebug.connection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ForwardReverseModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ForwardReverseModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(ForwardReverseModel_HiltModules.KeyModule.provide());
  }

  /**
   * The JVM initializes this holder once, on the first call to create(), so every caller receives
   * the same stateless factory.
   */
  private static final class InstanceHolder {
    private static final ForwardReverseModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ForwardReverseModel_HiltModules_KeyModule_ProvideFactory();
  }
}
