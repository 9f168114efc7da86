/*
 * Stand-in for Realm 5's io.realm.annotations.PrimaryKey, written from the app's models; not the
 * real library's code. Kept at runtime: the in-memory store reads it to replace objects by key.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
