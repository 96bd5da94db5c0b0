/*
 * Declares the inject method that ActivityC implements to fill a MainActivity's dependencies.
 */
package eu.dranovo.hackendebug;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
