/*
 * Stand-in for Realm 5's io.realm.internal.ColumnInfo, written from LandaZaModulesMediator's signatures;
 * not the real library's code. The in-memory store keeps no schema or rows, so it is empty.
 */
package io.realm.internal;

public class ColumnInfo {
}
