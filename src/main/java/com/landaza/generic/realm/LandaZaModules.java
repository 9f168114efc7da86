package com.landaza.generic.realm;

import com.landaza.generic.model.Order;
import com.landaza.generic.model.Product;
import com.landaza.generic.model.RealmString;
import com.landaza.generic.model.User;

import io.realm.annotations.RealmModule;

/**
 * Class definition of realm's module to manage database
 */
@RealmModule(classes = {User.class, Order.class, Product.class, RealmString.class}, library = true)
public class LandaZaModules {
}
