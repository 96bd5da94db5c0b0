/*
 * Builds a new LocalAdbCommandProcessor on every get() call through its no-argument constructor,
 * while create() always returns one shared factory.
 */
package eu.dranovo.hackendebug.connection;

import dagger.internal.Factory;

public final class LocalAdbCommandProcessor_Factory implements Factory<LocalAdbCommandProcessor> {
  @Override
  public LocalAdbCommandProcessor get() {
    return newInstance();
  }

  public static LocalAdbCommandProcessor_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LocalAdbCommandProcessor newInstance() {
    return new LocalAdbCommandProcessor();
  }

  /**
   * The factory holds no fields, so one lazily created instance serves every caller.
   */
  private static final class InstanceHolder {
    private static final LocalAdbCommandProcessor_Factory INSTANCE = new LocalAdbCommandProcessor_Factory();
  }
}
