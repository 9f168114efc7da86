/*
 * Sends Realm persistence work for four model classes to a matching proxy class for each. Each
 * method first finds the model class. It takes it from a Class argument, or from the object's
 * runtime class, moving up to the superclass when the object is a RealmObjectProxy. It then tests
 * that class against RealmString, User, Product and Order in a fixed chain and calls the
 * same-named static method on the matching proxy. A class outside the four ends in the exception
 * built by getMissingProxyClassException. MODEL_CLASSES, the schema map and every dispatch chain
 * must name the same four classes, so adding or removing a model means editing all of them
 * together.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@RealmModule
class LandaZaModulesMediator extends RealmProxyMediator {

    /**
     * The fixed set of model classes this mediator handles. It is built once in the static block,
     * and getModelClasses returns this same instance on every call.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // The initial capacity of 4 matches the four classes added below. A fifth model would only
        // make the set resize, not fail.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(4);
        modelClasses.add(com.landaza.generic.model.RealmString.class);
        modelClasses.add(com.landaza.generic.model.User.class);
        modelClasses.add(com.landaza.generic.model.Product.class);
        modelClasses.add(com.landaza.generic.model.Order.class);
        // The unmodifiable wrapper means callers of getModelClasses get an
        // UnsupportedOperationException if they try to add or remove a class, so the shared set
        // cannot drift from the dispatch chains.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A new map is built on every call, so callers may change it freely. Its keys are the same
        // four classes as MODEL_CLASSES, and each value comes from the proxy's own
        // getExpectedObjectSchemaInfo.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(4);
        infoMap.put(com.landaza.generic.model.RealmString.class, io.realm.com_landaza_generic_model_RealmStringRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.landaza.generic.model.User.class, io.realm.com_landaza_generic_model_UserRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.landaza.generic.model.Product.class, io.realm.com_landaza_generic_model_ProductRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.landaza.generic.model.Order.class, io.realm.com_landaza_generic_model_OrderRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    @SuppressWarnings("cast")
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // checkClass runs before any comparison. The final else still throws if a class gets past
        // that check but matches none of the four branches.
        checkClass(clazz);

        if (clazz.equals(com.landaza.generic.model.RealmString.class)) {
            return io.realm.com_landaza_generic_model_RealmStringRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.landaza.generic.model.User.class)) {
            return io.realm.com_landaza_generic_model_UserRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.landaza.generic.model.Product.class)) {
            return io.realm.com_landaza_generic_model_ProductRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.landaza.generic.model.Order.class)) {
            return io.realm.com_landaza_generic_model_OrderRealmProxy.createColumnInfo(schemaInfo);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        // The names are string literals, not derived from the Class objects. Renaming a model
        // class in Java leaves these values unchanged until they are edited by hand.
        if (clazz.equals(com.landaza.generic.model.RealmString.class)) {
            return "RealmString";
        } else if (clazz.equals(com.landaza.generic.model.User.class)) {
            return "User";
        } else if (clazz.equals(com.landaza.generic.model.Product.class)) {
            return "Product";
        } else if (clazz.equals(com.landaza.generic.model.Order.class)) {
            return "Order";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The shared object context is filled before the proxy is constructed and cleared in the
        // finally block. It holds this realm, row and column info only while this call runs.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // checkClass sits inside the try, after set. A rejected class still reaches the
            // finally block, so the context is cleared even when this call throws.
            checkClass(clazz);

            if (clazz.equals(com.landaza.generic.model.RealmString.class)) {
                return clazz.cast(new io.realm.com_landaza_generic_model_RealmStringRealmProxy());
            } else if (clazz.equals(com.landaza.generic.model.User.class)) {
                return clazz.cast(new io.realm.com_landaza_generic_model_UserRealmProxy());
            } else if (clazz.equals(com.landaza.generic.model.Product.class)) {
                return clazz.cast(new io.realm.com_landaza_generic_model_ProductRealmProxy());
            } else if (clazz.equals(com.landaza.generic.model.Order.class)) {
                return clazz.cast(new io.realm.com_landaza_generic_model_OrderRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            objectContext.clear();
        }
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") final Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // There is no checkClass call here. An unknown class is rejected only by the final else.
        if (clazz.equals(com.landaza.generic.model.RealmString.class)) {
            return clazz.cast(io.realm.com_landaza_generic_model_RealmStringRealmProxy.copyOrUpdate(realm, (com.landaza.generic.model.RealmString) obj, update, cache));
        } else if (clazz.equals(com.landaza.generic.model.User.class)) {
            return clazz.cast(io.realm.com_landaza_generic_model_UserRealmProxy.copyOrUpdate(realm, (com.landaza.generic.model.User) obj, update, cache));
        } else if (clazz.equals(com.landaza.generic.model.Product.class)) {
            return clazz.cast(io.realm.com_landaza_generic_model_ProductRealmProxy.copyOrUpdate(realm, (com.landaza.generic.model.Product) obj, update, cache));
        } else if (clazz.equals(com.landaza.generic.model.Order.class)) {
            return clazz.cast(io.realm.com_landaza_generic_model_OrderRealmProxy.copyOrUpdate(realm, (com.landaza.generic.model.Order) obj, update, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // The class is resolved the same way as in copyOrUpdate. The caller's cache map, whose
        // values are Long, is passed unchanged to the proxy's insert.
        @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        if (clazz.equals(com.landaza.generic.model.RealmString.class)) {
            io.realm.com_landaza_generic_model_RealmStringRealmProxy.insert(realm, (com.landaza.generic.model.RealmString) object, cache);
        } else if (clazz.equals(com.landaza.generic.model.User.class)) {
            io.realm.com_landaza_generic_model_UserRealmProxy.insert(realm, (com.landaza.generic.model.User) object, cache);
        } else if (clazz.equals(com.landaza.generic.model.Product.class)) {
            io.realm.com_landaza_generic_model_ProductRealmProxy.insert(realm, (com.landaza.generic.model.Product) object, cache);
        } else if (clazz.equals(com.landaza.generic.model.Order.class)) {
            io.realm.com_landaza_generic_model_OrderRealmProxy.insert(realm, (com.landaza.generic.model.Order) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // The iterator is created once and shared by both dispatch steps below. Its position after
        // the first next() decides which elements the second step sees.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // One cache, sized to the collection, serves the whole batch. Both the single-object
        // insert and the iterator-based insert get the same map.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // An empty collection skips everything: nothing is inserted, no class is checked and no
        // exception is thrown.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            // The whole batch is routed by the first element's class alone. The remaining elements
            // are later cast to an iterator of that same model type, so the collection is expected
            // to hold just one model class.
            if (clazz.equals(com.landaza.generic.model.RealmString.class)) {
                io.realm.com_landaza_generic_model_RealmStringRealmProxy.insert(realm, (com.landaza.generic.model.RealmString) object, cache);
            } else if (clazz.equals(com.landaza.generic.model.User.class)) {
                io.realm.com_landaza_generic_model_UserRealmProxy.insert(realm, (com.landaza.generic.model.User) object, cache);
            } else if (clazz.equals(com.landaza.generic.model.Product.class)) {
                io.realm.com_landaza_generic_model_ProductRealmProxy.insert(realm, (com.landaza.generic.model.Product) object, cache);
            } else if (clazz.equals(com.landaza.generic.model.Order.class)) {
                io.realm.com_landaza_generic_model_OrderRealmProxy.insert(realm, (com.landaza.generic.model.Order) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // By now the iterator has moved past the first element, so the proxy receives only the
            // rest. For example, with three Products the first is inserted through the
            // single-object call and the other two through the iterator call. A one-element
            // collection stops here.
            if (iterator.hasNext()) {
                // The class comparison is repeated because clazz picks which proxy's iterator
                // overload receives the remaining elements.
                if (clazz.equals(com.landaza.generic.model.RealmString.class)) {
                    io.realm.com_landaza_generic_model_RealmStringRealmProxy.insert(realm, (Iterator<? extends com.landaza.generic.model.RealmString>) iterator, cache);
                } else if (clazz.equals(com.landaza.generic.model.User.class)) {
                    io.realm.com_landaza_generic_model_UserRealmProxy.insert(realm, (Iterator<? extends com.landaza.generic.model.User>) iterator, cache);
                } else if (clazz.equals(com.landaza.generic.model.Product.class)) {
                    io.realm.com_landaza_generic_model_ProductRealmProxy.insert(realm, (Iterator<? extends com.landaza.generic.model.Product>) iterator, cache);
                } else if (clazz.equals(com.landaza.generic.model.Order.class)) {
                    io.realm.com_landaza_generic_model_OrderRealmProxy.insert(realm, (Iterator<? extends com.landaza.generic.model.Order>) iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // The class is resolved the same way as in insert, but each branch calls insertOrUpdate
        // instead.
        @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(com.landaza.generic.model.RealmString.class)) {
            io.realm.com_landaza_generic_model_RealmStringRealmProxy.insertOrUpdate(realm, (com.landaza.generic.model.RealmString) obj, cache);
        } else if (clazz.equals(com.landaza.generic.model.User.class)) {
            io.realm.com_landaza_generic_model_UserRealmProxy.insertOrUpdate(realm, (com.landaza.generic.model.User) obj, cache);
        } else if (clazz.equals(com.landaza.generic.model.Product.class)) {
            io.realm.com_landaza_generic_model_ProductRealmProxy.insertOrUpdate(realm, (com.landaza.generic.model.Product) obj, cache);
        } else if (clazz.equals(com.landaza.generic.model.Order.class)) {
            io.realm.com_landaza_generic_model_OrderRealmProxy.insertOrUpdate(realm, (com.landaza.generic.model.Order) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        // The batch works like insert(Realm, Collection): one shared iterator and one shared cache
        // sized to the collection.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // An empty collection does nothing here as well, with no class check.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") final Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            // The first element chooses the proxy for the entire batch, just as in the batch
            // insert.
            if (clazz.equals(com.landaza.generic.model.RealmString.class)) {
                io.realm.com_landaza_generic_model_RealmStringRealmProxy.insertOrUpdate(realm, (com.landaza.generic.model.RealmString) object, cache);
            } else if (clazz.equals(com.landaza.generic.model.User.class)) {
                io.realm.com_landaza_generic_model_UserRealmProxy.insertOrUpdate(realm, (com.landaza.generic.model.User) object, cache);
            } else if (clazz.equals(com.landaza.generic.model.Product.class)) {
                io.realm.com_landaza_generic_model_ProductRealmProxy.insertOrUpdate(realm, (com.landaza.generic.model.Product) object, cache);
            } else if (clazz.equals(com.landaza.generic.model.Order.class)) {
                io.realm.com_landaza_generic_model_OrderRealmProxy.insertOrUpdate(realm, (com.landaza.generic.model.Order) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Only the elements after the first reach the iterator overload, because next() has
            // already consumed the first.
            if (iterator.hasNext()) {
                if (clazz.equals(com.landaza.generic.model.RealmString.class)) {
                    io.realm.com_landaza_generic_model_RealmStringRealmProxy.insertOrUpdate(realm, (Iterator<? extends com.landaza.generic.model.RealmString>) iterator, cache);
                } else if (clazz.equals(com.landaza.generic.model.User.class)) {
                    io.realm.com_landaza_generic_model_UserRealmProxy.insertOrUpdate(realm, (Iterator<? extends com.landaza.generic.model.User>) iterator, cache);
                } else if (clazz.equals(com.landaza.generic.model.Product.class)) {
                    io.realm.com_landaza_generic_model_ProductRealmProxy.insertOrUpdate(realm, (Iterator<? extends com.landaza.generic.model.Product>) iterator, cache);
                } else if (clazz.equals(com.landaza.generic.model.Order.class)) {
                    io.realm.com_landaza_generic_model_OrderRealmProxy.insertOrUpdate(realm, (Iterator<? extends com.landaza.generic.model.Order>) iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The class comes from the caller, not from an object, so no proxy unwrapping is needed.
        // The update flag and the JSONObject are passed through unchanged.
        checkClass(clazz);

        if (clazz.equals(com.landaza.generic.model.RealmString.class)) {
            // clazz.cast checks the proxy's return value against the requested type at runtime.
            return clazz.cast(io.realm.com_landaza_generic_model_RealmStringRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.landaza.generic.model.User.class)) {
            return clazz.cast(io.realm.com_landaza_generic_model_UserRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.landaza.generic.model.Product.class)) {
            return clazz.cast(io.realm.com_landaza_generic_model_ProductRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.landaza.generic.model.Order.class)) {
            return clazz.cast(io.realm.com_landaza_generic_model_OrderRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        // The JsonReader is handed to the proxy as is. How far the stream is read, and where it is
        // left, depends on that proxy method.
        checkClass(clazz);

        if (clazz.equals(com.landaza.generic.model.RealmString.class)) {
            return clazz.cast(io.realm.com_landaza_generic_model_RealmStringRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.landaza.generic.model.User.class)) {
            return clazz.cast(io.realm.com_landaza_generic_model_UserRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.landaza.generic.model.Product.class)) {
            return clazz.cast(io.realm.com_landaza_generic_model_ProductRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.landaza.generic.model.Order.class)) {
            return clazz.cast(io.realm.com_landaza_generic_model_OrderRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // getSuperclass is taken without the instanceof test used elsewhere, so realmObject must
        // be a proxy instance. A plain User would resolve to User's own superclass, match no
        // branch and reach the exception.
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(com.landaza.generic.model.RealmString.class)) {
            // Each proxy call starts at depth 0 with the caller's maxDepth and cache. The (E) cast
            // comes on top of clazz.cast, which has already checked the type.
            return (E) clazz.cast(io.realm.com_landaza_generic_model_RealmStringRealmProxy.createDetachedCopy((com.landaza.generic.model.RealmString) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.landaza.generic.model.User.class)) {
            return (E) clazz.cast(io.realm.com_landaza_generic_model_UserRealmProxy.createDetachedCopy((com.landaza.generic.model.User) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.landaza.generic.model.Product.class)) {
            return (E) clazz.cast(io.realm.com_landaza_generic_model_ProductRealmProxy.createDetachedCopy((com.landaza.generic.model.Product) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.landaza.generic.model.Order.class)) {
            return (E) clazz.cast(io.realm.com_landaza_generic_model_OrderRealmProxy.createDetachedCopy((com.landaza.generic.model.Order) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * This method returns the constant true on every call.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }

}
