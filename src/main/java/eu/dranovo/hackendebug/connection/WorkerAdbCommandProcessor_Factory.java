/*
 * Builds a new WorkerAdbCommandProcessor on every get() call through its no-argument constructor,
 * while create() always returns one shared factory.
 */
package eu.dranovo.hackendebug.connection;

import dagger.internal.Factory;

public final class WorkerAdbCommandProcessor_Factory implements Factory<WorkerAdbCommandProcessor> {
  @Override
  public WorkerAdbCommandProcessor get() {
    return newInstance();
  }

  public static WorkerAdbCommandProcessor_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static WorkerAdbCommandProcessor newInstance() {
    return new WorkerAdbCommandProcessor();
  }

  /**
   * The factory holds no fields, so one instance, created when create() first runs, serves every
   * caller.
   */
  private static final class InstanceHolder {
    private static final WorkerAdbCommandProcessor_Factory INSTANCE = new WorkerAdbCommandProcessor_Factory();
  }
}
