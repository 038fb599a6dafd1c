/*
 * Owns the app-wide connection to the server and the logged-in user. getServiceAsync builds an
 * HTTP client with its own cookie jar and a Retrofit instance on the stored URL, then logs in with
 * the stored email and password. On success it caches the service and user, so later calls return
 * at once and getService and getSessionUser give non-null values until removeService clears them.
 * It also relays login events from MapFragment into Firebase token broadcasts.
 */
package com.cylalia.tracking;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cylalia.tracking.APIService.WebService;
import com.cylalia.tracking.Fragment.MapFragment;
import com.cylalia.tracking.Model.User;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.CookieManager;
import java.util.concurrent.Executor;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class MainApplication extends Application {

    /**
     * Results of getServiceAsync; onFailure returns true when the caller has shown its own error,
     * or false to let the application show a toast.
     */
    public interface GetServiceCallback {
        void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service);

        boolean onFailure();
    }

    private OkHttpClient client;
    private Retrofit retrofit;
    private WebService service;
    private User user;

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is not unregistered here. On each EVENT_LOGIN broadcast it fetches the
        // Firebase messaging token and sends it back as EVENT_TOKEN with the KEY_TOKEN extra.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        Intent event = new Intent(MapFragment.EVENT_TOKEN);
                        event.putExtra(MapFragment.KEY_TOKEN, token);
                        LocalBroadcastManager.getInstance(MainApplication.this).sendBroadcast(event);
                    }
                });
            }
        }, new IntentFilter(MapFragment.EVENT_LOGIN));
    }

    public WebService getService() {
        return service;
    }

    public User getSessionUser() {
        return user;
    }

    public void removeService() {
        service = null;
        user = null;
    }

    public void getServiceAsync(final GetServiceCallback callback) {
        // A cached service answers at once, on the caller's thread, with the client and Retrofit
        // that created it.
        if (service != null) {
            callback.onServiceReady(client, retrofit, service);
            return;
        }
        SharedPreferences preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);
        // Each new session gets a fresh CookieManager, so cookies from an earlier login do not
        // carry over.
        client = new OkHttpClient.Builder().cookieJar(new JavaNetCookieJar(new CookieManager())).build();
        retrofit = new Retrofit.Builder()
                .baseUrl(preferences.getString("url", null) + "/")
                .client(client)
                .addConverterFactory(JacksonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    private final Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .build();
        final WebService webService = retrofit.create(WebService.class);
        webService.addSession(preferences.getString("email", null), preferences.getString("password", null))
                .enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        if (response.isSuccessful()) {
                            // The service is cached only after the login succeeds, so a failed
                            // attempt leaves getService returning null.
                            user = response.body();
                            service = webService;
                            callback.onServiceReady(client, retrofit, service);
                        } else if (!callback.onFailure()) {
                            Toast.makeText(MainApplication.this, R.string.login_failed, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        if (!callback.onFailure()) {
                            Toast.makeText(MainApplication.this, t.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
