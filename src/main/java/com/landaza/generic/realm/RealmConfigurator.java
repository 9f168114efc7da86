package com.landaza.generic.realm;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * This class configure the realm database
 */
public class RealmConfigurator {

    /**
     * @return a default realm configuration
     */
    public static RealmConfiguration getRealmConfiguration() {
        return new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .modules(Realm.getDefaultModule(), new LandaZaModules())
                .build();
    }

}
