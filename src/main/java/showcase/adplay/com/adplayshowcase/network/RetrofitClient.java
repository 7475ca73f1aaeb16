/*
 * Builds a new Retrofit on each call, with Gson conversion and a callback executor that posts
 * every callback to the main looper, so enqueue callbacks may touch views.
 */
package showcase.adplay.com.adplayshowcase.network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import showcase.adplay.com.adplayshowcase.config.Api;

/**
 * Retrofit on the AdPlay server. The system property "adplay.base.url", when set, points it at
 * another server (the stub of stubs/ on this machine) in place of Api.BASE_URL.
 */
public class RetrofitClient {

    public static Retrofit getRetrofit() {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        // The base URL comes from the system property when it is set, else from Api.BASE_URL.
        // Retrofit rejects a base URL whose path does not end in a slash.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("adplay.base.url", Api.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                // callbacks on the main thread, as Retrofit does on Android
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainThread.post(command);
                    }
                })
                .build();
    }
}
