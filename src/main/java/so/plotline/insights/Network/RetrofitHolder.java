/*
 * Lazily builds and caches two Retrofit instances that share the SDK endpoint as base URL, the
 * same header interceptor and the same converters. They differ only in write and read timeouts: 30
 * seconds against 120 seconds. The endpoint is read on the first call to each getter and then
 * kept, so it must be set before that call, and a later change has no effect on an instance
 * already built.
 */
package so.plotline.insights.Network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import so.plotline.insights.Plotline;

public class RetrofitHolder {

  /**
   * Null until the matching getter first runs; public, so code elsewhere can replace or reset
   * them.
   */
  public static Retrofit retrofit;
  public static Retrofit longTimeoutRetrofit;

  public static Retrofit getRetrofit() {
    if (retrofit == null) {
      OkHttpClient okHttpClient = new OkHttpClient.Builder()
          .addInterceptor(new HeaderInterceptor())
          .connectTimeout(30, TimeUnit.SECONDS)
          .writeTimeout(30, TimeUnit.SECONDS)
          .readTimeout(30, TimeUnit.SECONDS)
          .build();

      retrofit = new Retrofit.Builder()
          .client(okHttpClient)
          .baseUrl(Plotline.getInstance().getEndpoint())
          .addConverterFactory(ScalarsConverterFactory.create())
          .addConverterFactory(GsonConverterFactory.create())
          .build();
    }
    return retrofit;
  }

  public static Retrofit getLongTimeoutRetrofit() {
    if (longTimeoutRetrofit == null) {
      // Connect timeout stays at 30 seconds; only transfers get the longer limit.
      OkHttpClient okHttpClient = new OkHttpClient.Builder()
          .connectTimeout(30, TimeUnit.SECONDS)
          .addInterceptor(new HeaderInterceptor())
          .writeTimeout(120, TimeUnit.SECONDS)
          .readTimeout(120, TimeUnit.SECONDS)
          .build();

      longTimeoutRetrofit = new Retrofit.Builder()
          .client(okHttpClient)
          .baseUrl(Plotline.getInstance().getEndpoint())
          .addConverterFactory(ScalarsConverterFactory.create())
          .addConverterFactory(GsonConverterFactory.create())
          .build();
    }
    return longTimeoutRetrofit;
  }
}
