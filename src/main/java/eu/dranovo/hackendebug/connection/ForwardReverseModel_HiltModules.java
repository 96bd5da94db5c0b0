/*
 * Registers ForwardReverseModel in two halves. BindsModule puts it into a string-keyed ViewModel
 * map, and KeyModule adds the same string to a string set. The two literals must stay identical,
 * so that the key named in the set is present in the map.
 */
package eu.dranovo.hackendebug.connection;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ForwardReverseModel_HiltModules {
  private ForwardReverseModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Listed in ViewModelC's modules, so this map entry exists only inside view model components.
     */
    @Binds
    @IntoMap
    @StringKey("eu.dranovo.hackendebug.connection.ForwardReverseModel")
    public abstract ViewModel binds(ForwardReverseModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Listed in ActivityRetainedC's modules, so the key set is visible to that component and its
     * descendants.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "eu.dranovo.hackendebug.connection.ForwardReverseModel";
    }
  }
}
