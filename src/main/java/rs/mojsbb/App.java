package rs.mojsbb;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class App extends Application {
    private static App instance;
    private static ApiService api;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** The backend's API, built once; its callbacks run on the main thread. */
    public static ApiService getApi() {
        if (api == null) {
            api = new Retrofit.Builder()
                    .baseUrl(instance.getString(R.string.api_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build()
                    .create(ApiService.class);
        }
        return api;
    }

    /** Stand-in for sign-in: the signed-in username comes from a setting. */
    public static String getUsername() {
        return instance.getString(R.string.app_username);
    }

    /** Stand-in for analytics: logs the event. */
    public static void logEvent(String event, Bundle params) {
        Log.i("Analytics", event + " " + params);
    }
}
