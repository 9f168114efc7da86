/*
 * Builds a Retrofit client asynchronously and hands it to a callback instead of returning it. It
 * prepares a Gson instance that skips fields declared as RealmObject and reads JSON string arrays
 * into a RealmList of RealmString. It then picks a lookup key from the connection state and asks
 * DnsManager to resolve it. A resolved URL becomes the base URL. If the anonymous lookup fails,
 * the method calls itself once with the connected key and passes that client through
 * NetworkUtils.getNewBaseUrl before reporting.
 */
package com.landaza.generic.service;

import android.content.Context;
import android.net.Uri;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.DnsManager;
import com.landaza.generic.model.RealmString;
import com.landaza.generic.utils.NetworkUtils;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.IOException;
import java.lang.reflect.Type;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Class to create a retrofit object gien some params
 */
public class MyRetrofit {
    /**
     * Lets the user's connection state alone choose the lookup key.
     */
    public static void getInstance (final Context context, final GetRetrofitCallback callback) {
        getInstance(context, false, callback);
    }

    public static void getInstance (final Context context, final boolean forceConnectedUrl,
                                    final GetRetrofitCallback callback) {

        // Captures the full generic type so the adapter below applies only to
        // RealmList<RealmString> fields and not to other lists.
        Type realmStringListType = new TypeToken<RealmList<RealmString>>(){}.getType();

        final Gson gson = new GsonBuilder()
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        // Matches only fields whose declared type is exactly RealmObject, because
                        // equals compares the class itself; fields typed as a subclass are still
                        // serialized.
                        return f.getDeclaredClass().equals(RealmObject.class);
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .registerTypeAdapter(realmStringListType, new TypeAdapter<RealmList<RealmString>>() {
                    @Override
                    public void write(JsonWriter writer, RealmList<RealmString> realmStrings) {}

                    @Override
                    public RealmList<RealmString> read(JsonReader reader) throws IOException {
                        RealmList<RealmString> list = new RealmList<>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            list.add(new RealmString(reader.nextString()));
                        }
                        reader.endArray();
                        return list;
                    }
                })
                .create();

        final String finalServerApiUrl;
        // forceConnectedUrl overrides a logged-out state, which is how the retry below reaches the
        // connected key.
        if (ConnectionManager.isUserConnected(context) || forceConnectedUrl) {
            finalServerApiUrl = "serverAPIUrl";
        } else {
            finalServerApiUrl = "serverAPIUrl_anonymous";
        }

        DnsManager.getInstance().findUrlFromDns(context, finalServerApiUrl, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                Uri builtUri = Uri.parse(url);
                // The appended slash is needed because Retrofit rejects base URLs that do not end
                // in "/", and relative endpoint paths resolve against it.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(builtUri.toString() + "/")
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .build();

                callback.onSuccess(retrofit);
            }

            @Override
            public void onError(String error, int statusCode) {
                // Anonymous url not found → Execute the same code with the connected url
                if (finalServerApiUrl.equals("serverAPIUrl_anonymous")) {
                    getInstance(context, true, new GetRetrofitCallback() {
                        @Override
                        public void onSuccess(Retrofit retrofit) {
                            // The retried client goes through getNewBaseUrl before it reaches the
                            // original caller; a direct success above is passed on unchanged.
                            callback.onSuccess(NetworkUtils.getNewBaseUrl(retrofit));
                        }

                        @Override
                        public void onFailure(String error) {
                            callback.onFailure(error);
                        }
                    });
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }
}
