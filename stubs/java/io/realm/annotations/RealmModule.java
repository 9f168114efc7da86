/*
 * Stand-in for Realm 5's io.realm.annotations.RealmModule, written from its callers
 * (LandaZaModules, LandaZaModulesMediator); not the real library's code.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface RealmModule {
    Class<?>[] classes() default {};

    boolean library() default false;
}
