package com.landavik.FibaseNetworkConnection;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import app.prefs.PreferenceStore;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily builds one shared Retrofit for the whole app.
 */
public class RetrofitClientInstance {
    private static Retrofit retrofit;

    public static Retrofit getRetrofit(Context context) {
        String baseUrl = PreferenceStore.getString(context, "checkin_service_url", "https://api.checkin-service.example");

        // The null check is not synchronized, so two threads calling at once can each build a
        // client and one is discarded. A change of the "checkin_service_url" setting builds anew.
        if (retrofit == null || !retrofit.baseUrl().equals(HttpUrl.get(baseUrl))) {

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

            // request lines only, so tokens in headers and bodies stay out of the log
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

            // Timeouts: one minute on the first setting, thirty seconds on each of the other two.
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS);

            OkHttpClient client = httpClient.build();

            // Every service interface built from this instance resolves its paths against this
            // base URL.
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();
        }
        return retrofit;
    }
}
