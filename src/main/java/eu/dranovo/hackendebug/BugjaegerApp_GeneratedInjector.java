/*
 * Declares the inject method that SingletonC implements to fill a BugjaegerApp instance's
 * dependencies.
 */
package eu.dranovo.hackendebug;

public interface BugjaegerApp_GeneratedInjector {
  void injectBugjaegerApp(BugjaegerApp bugjaegerApp);
}
