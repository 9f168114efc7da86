package com.landaza.generic.manager;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.interfaces.ReconnectionInterface;
import com.landaza.generic.interfaces.SyncCompletion;
import com.landaza.generic.model.Order;
import com.landaza.generic.model.OrderResponse;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.service.MyRetrofit;
import com.landaza.generic.service.RestService;
import com.landaza.generic.utils.LoggerUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Le gestionnaire de synchronisation des commandes : page par page, jusqu'à une page incomplète.
 */
public class OrderSyncManager extends BaseSyncManager<Order> {
    private static final int ELEMENTS_PER_PAGE = 20;
    private static OrderSyncManager ourInstance;
    public static String ORDER_SYNC_UPDATE = "OrderSyncUpdate";

    public static OrderSyncManager getInstance() {
        if (ourInstance == null)
            ourInstance = new OrderSyncManager();
        return ourInstance;
    }

    private OrderSyncManager() {
        super();
    }

    @Override
    void syncStatusDidUpdate(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ORDER_SYNC_UPDATE));
    }

    @Override
    void saveData(List<Order> data) {
        RealmManager.saveOrders(data);
    }

    @Override
    void clearData() {
        RealmManager.deleteOrders();
    }

    @Override
    void fetch(FragmentActivity activity, long lastUpdateTimestamp, int page, String requestId, SyncCompletion<Order> completion) {
        fetch(activity, lastUpdateTimestamp, page, requestId, null, completion);
    }

    /**
     * serverTimestamp: the one the first page brought, stored once the last page is in, so that
     * what changed while paging comes again next time.
     */
    private void fetch(final FragmentActivity activity, final long lastUpdateTimestamp, final int page, final String requestId,
                       final String serverTimestamp, final SyncCompletion<Order> completion) {
        MyRetrofit.getInstance(activity, new GetRetrofitCallback() {
            @Override
            public void onSuccess(Retrofit retrofit) {
                RestService restService = retrofit.create(RestService.class);
                Call<OrderResponse> call = restService.getOrder(ConnectionManager.getBearerToken(activity),
                        ELEMENTS_PER_PAGE, page, lastUpdateTimestamp);

                call.enqueue(new Callback<OrderResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<OrderResponse> call, @NonNull Response<OrderResponse> response) {
                        LoggerUtils.logCallAndResponse(call, response);
                        if (!requestId.equals(mRequestId)) {
                            completion.done(null, true, null);
                        } else if (response.isSuccessful() && response.body() != null) {
                            String timestamp = serverTimestamp != null ? serverTimestamp : response.headers().get("X-server-timestamp");
                            List<Order> orders = response.body().getCommandes();

                            if (orders != null && !orders.isEmpty())
                                completion.onProgress(orders, page);

                            if (orders != null && orders.size() >= ELEMENTS_PER_PAGE)
                                fetch(activity, lastUpdateTimestamp, page + 1, requestId, timestamp, completion);
                            else
                                completion.done(timestamp != null ? Long.valueOf(timestamp) : null, false, null);
                        } else if (response.code() == 401) {
                            ConnectionManager.tryReconnect(activity, new ReconnectionInterface() {
                                @Override
                                public void onSuccess() {
                                    fetch(activity, lastUpdateTimestamp, page, requestId, serverTimestamp, completion);
                                }

                                @Override
                                public void onFailure() {
                                    // Ends the sync first, so a later one is not taken as still running.
                                    completion.done(null, false, new Error("Reconnection failed"));
                                    ConnectionManager.logOut(activity);
                                }
                            });
                        } else {
                            completion.done(null, false, new Error("HTTP " + response.code()));
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<OrderResponse> call, @NonNull Throwable t) {
                        LoggerUtils.logCallAndThrowable(call, t);
                        completion.done(null, false, new Error(t));
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage) {
                completion.done(null, false, new Error(errorMessage));
            }
        });
    }

    @Override
    String getTimestampSharedPrefsKey() {
        return "key.Order.TimeStamp";
    }
}
