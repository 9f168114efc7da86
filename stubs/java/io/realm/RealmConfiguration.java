/*
 * Stand-in for Realm 5's io.realm.RealmConfiguration, written from RealmConfigurator and the app's
 * Realm calls; not the real library's code. As Realm does, each module's mediator is the class
 * io.realm.<ModuleSimpleName>Mediator. The store is named after default.realm in the files
 * directory of the context given to Realm.init, so each app data directory has its own store.
 */
package io.realm;

import io.realm.internal.RealmProxyMediator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RealmConfiguration {
    final String path;
    private final List<RealmProxyMediator> mediators;

    private RealmConfiguration(String path, List<RealmProxyMediator> mediators) {
        this.path = path;
        this.mediators = mediators;
    }

    RealmProxyMediator mediatorFor(Class<?> clazz) {
        for (RealmProxyMediator mediator : mediators) {
            if (mediator.getModelClasses().contains(clazz)) {
                return mediator;
            }
        }
        throw new IllegalArgumentException(clazz + " is not part of the schema for this Realm.");
    }

    public static class Builder {
        private final List<Object> modules = new ArrayList<>();

        public Builder() {
            if (BaseRealm.applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        // Nothing to migrate: the store lives in memory.
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        // Null modules (Realm.getDefaultModule() here) are skipped.
        public Builder modules(Object baseModule, Object... additionalModules) {
            modules.clear();
            if (baseModule != null) {
                modules.add(baseModule);
            }
            for (Object module : additionalModules) {
                if (module != null) {
                    modules.add(module);
                }
            }
            return this;
        }

        public RealmConfiguration build() {
            List<RealmProxyMediator> mediators = new ArrayList<>();
            for (Object module : modules) {
                String name = "io.realm." + module.getClass().getSimpleName() + "Mediator";
                try {
                    mediators.add((RealmProxyMediator) Class.forName(name).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not find " + name, e);
                }
            }
            File file = new File(BaseRealm.applicationContext.getFilesDir(), "default.realm");
            return new RealmConfiguration(file.getAbsolutePath(), mediators);
        }
    }
}
