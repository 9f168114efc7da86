/*
 * Part of the Realm 5 stand-in (not in the real library): the in-memory tables behind
 * io.realm.Realm, and the field-by-field copying that the four model proxies share. Written from
 * the app's calls; not the real library's code.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps each path's tables in a static map for as long as the process runs, unlike Realm, which
 * keeps them in the file at that path, so nothing stored here survives a restart. A transaction
 * holds the write lock and works on a replaced copy of the tables, which commit then publishes.
 * The proxies' shared methods store and copy out objects field by field through reflection.
 */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    // Readers see the committed tables; the thread in a transaction sees its working copy.
    private volatile Map<Class<?>, List<RealmModel>> committed = new HashMap<>();
    private Map<Class<?>, List<RealmModel>> working;
    private final Set<Class<?>> changed = new HashSet<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private final List<RealmResults<?>> observed = new CopyOnWriteArrayList<>();
    private Handler mainHandler;

    static synchronized RealmStore at(String path) {
        RealmStore store = STORES.get(path);
        if (store == null) {
            store = new RealmStore();
            STORES.put(path, store);
        }
        return store;
    }

    List<RealmModel> table(Class<?> clazz) {
        Map<Class<?>, List<RealmModel>> tables = writeLock.isHeldByCurrentThread() ? working : committed;
        List<RealmModel> rows = tables.get(clazz);
        return rows != null ? rows : Collections.<RealmModel>emptyList();
    }

    void begin() {
        writeLock.lock();
        working = committed;
    }

    void commit() {
        committed = working;
        Set<Class<?>> done = new HashSet<>(changed);
        changed.clear();
        writeLock.unlock();
        for (final RealmResults<?> results : observed) {
            if (done.contains(results.clazz)) {
                // In this stub, listeners always run on the main looper, whatever thread added
                // them. Realm instead delivers change notifications on the looper of the thread
                // that owns the results.
                mainHandler().post(results::notifyListeners);
            }
        }
    }

    void cancel() {
        changed.clear();
        writeLock.unlock();
    }

    // Tables are replaced, never changed in place, so committed lists stay as they were read.
    void write(Class<?> clazz, List<RealmModel> rows) {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        Map<Class<?>, List<RealmModel>> next = new HashMap<>(working);
        next.put(clazz, rows);
        working = next;
        changed.add(clazz);
    }

    // An object whose @PrimaryKey value is already stored replaces that object.
    void put(Class<?> clazz, RealmModel managed, boolean update) {
        List<RealmModel> rows = new ArrayList<>(table(clazz));
        Field key = primaryKey(clazz);
        int at = -1;
        for (int i = 0; key != null && i < rows.size(); i++) {
            if (Objects.equals(get(key, rows.get(i)), get(key, managed))) {
                at = i;
            }
        }
        if (at >= 0 && !update) {
            throw new IllegalArgumentException("Primary key value already exists: " + get(key, managed));
        }
        if (at >= 0) {
            rows.set(at, managed);
        } else {
            rows.add(managed);
        }
        write(clazz, rows);
    }

    void observe(RealmResults<?> results) {
        if (!observed.contains(results)) {
            observed.add(results);
        }
    }

    void forget(RealmResults<?> results) {
        observed.remove(results);
    }

    // Made on first use, so the store runs without a main looper until something listens.
    private synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    // Shared by the proxies: stores a managed copy built by the mediator's newInstance.
    @SuppressWarnings("unchecked")
    static <E extends RealmModel> E copyOrUpdate(Realm realm, E object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        if (object instanceof RealmObjectProxy) {
            return object;
        }
        if (cache.containsKey(object)) {
            return (E) cache.get(object);
        }
        Class<E> clazz = (Class<E>) object.getClass();
        E managed = realm.configuration.mediatorFor(clazz)
                .newInstance(clazz, realm, null, null, false, Collections.<String>emptyList());
        cache.put(object, (RealmObjectProxy) managed);
        for (Field field : fields(clazz)) {
            Object value = get(field, object);
            if (value instanceof RealmModel) {
                value = managedCopy(realm, value, update, cache);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.add(element instanceof RealmModel ? managedCopy(realm, element, update, cache) : element);
                }
                value = list;
            }
            set(field, managed, value);
        }
        realm.store.put(clazz, managed, update);
        return managed;
    }

    static void insert(Realm realm, RealmModel object, boolean update) {
        copyOrUpdate(realm, object, update, new IdentityHashMap<RealmModel, RealmObjectProxy>());
    }

    static void insert(Realm realm, Iterator<? extends RealmModel> objects, boolean update) {
        while (objects.hasNext()) {
            insert(realm, objects.next(), update);
        }
    }

    // Shared by the proxies: an unmanaged copy of a stored object, lists and links copied deep.
    @SuppressWarnings("unchecked")
    static <E extends RealmModel> E createDetachedCopy(E realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cached = cache.get(realmObject);
        if (cached != null && cached.minDepth <= currentDepth) {
            return (E) cached.object;
        }
        Class<E> clazz = (Class<E>) modelClass(realmObject);
        E copy;
        try {
            copy = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, copy));
        for (Field field : fields(clazz)) {
            Object value = get(field, realmObject);
            if (value instanceof RealmModel) {
                value = createDetachedCopy((RealmModel) value, currentDepth + 1, maxDepth, cache);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = null;
                if (currentDepth < maxDepth) {
                    list = new RealmList<>();
                    for (Object element : (RealmList<?>) value) {
                        list.add(element instanceof RealmModel
                                ? createDetachedCopy((RealmModel) element, currentDepth + 1, maxDepth, cache) : element);
                    }
                }
                value = list;
            }
            set(field, copy, value);
        }
        return copy;
    }

    static Class<?> modelClass(RealmModel object) {
        return object instanceof RealmObjectProxy ? object.getClass().getSuperclass() : object.getClass();
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static RealmModel managedCopy(Realm realm, Object value, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        RealmModel object = (RealmModel) value;
        return realm.configuration.mediatorFor(modelClass(object)).copyOrUpdate(realm, object, update, cache);
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
