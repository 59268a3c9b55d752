package com.landavik.FibaseNetworkConnection;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily builds one shared Retrofit for the whole app.
 */
public class RetrofitClientInstance {
    private static Retrofit retrofit;

    public static Retrofit getRetrofit() {

        // The null check is not synchronized, so two threads calling at once can each build a
        // client and one is discarded.
        if (retrofit == null) {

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
                    .baseUrl("https://api.checkin-service.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();
        }
        return retrofit;
    }
}
