/*
 * Declares the Retrofit HTTP interface for the SDK's backend: one PUT to a caller-given URL for
 * uploads and a set of POST calls under /sdk, each taking a caller-built header map and a String
 * body. Bodies are plain strings, so they go out as given through the scalars converter registered
 * in RetrofitHolder. Responses come back as raw ResponseBody for the caller to read and parse.
 * Relative paths resolve against the base URL of the Retrofit instance that creates the
 * implementation.
 */
package so.plotline.insights.Network;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface ApiService {
  @PUT
  Call<ResponseBody> uploadFile(@Url String url, @Body RequestBody requestBody);

  /**
   * This declares no fixed JSON Content-Type, unlike most calls here, so the body's media type
   * comes from the converter or the passed header map.
   */
  @POST("/sdk/init")
  Call<ResponseBody> initSdk(@HeaderMap Map<String, String> headers, @Body String body);

  @Headers("Content-Type: application/json")
  @POST("/sdk/page/get-upload-url")
  Call<ResponseBody> getPageUploadUrl(
      @HeaderMap Map<String, String> headers,
      @Header("test-user-token") String authHeader,
      @Body String body);

  @Headers("Content-Type: application/json")
  @POST("/sdk/push/save-permission")
  Call<ResponseBody> savePermission(
      @HeaderMap Map<String, String> headers,
      @Body String body);

  @Headers("Content-Type: application/json")
  @POST("/sdk/push/token/register")
  Call<ResponseBody> registerPushToken(@HeaderMap Map<String, String> headers, @Body String body);


  @Headers("Content-Type: application/json")
  @POST("/sdk/event/track")
  Call<ResponseBody> trackEvent(@HeaderMap Map<String, String> headers, @Body String body);


  @Headers("Content-Type: application/json")
  @POST("/sdk/push/save-action")
  Call<ResponseBody> savePushAction(@HeaderMap Map<String, String> headers, @Body String body);


  @Headers("Content-Type: application/json")
  @POST("/sdk/page/register")
  Call<ResponseBody> registerPage(@HeaderMap Map<String, String> headers, @Body String body);


  @Headers("Content-Type: application/json")
  @POST("/sdk/event/register")
  Call<ResponseBody> registerEvent(@HeaderMap Map<String, String> headers, @Body String body);

  @Headers("Content-Type: application/json")
  @POST("/sdk/save-response")
  Call<ResponseBody> saveResponse(@HeaderMap Map<String, String> headers, @Body String body);


  @Headers("Content-Type: application/json")
  @POST("/sdk/attribute/register")
  Call<ResponseBody> registerAttribute(@HeaderMap Map<String, String> headers, @Body String body);

  @Headers("Content-Type: application/json")
  @POST("/sdk/campaign/trigger")
  Call<ResponseBody> triggerCampaign(@HeaderMap Map<String, String> headers, @Body String body);

  /**
   * Like initSdk, this has no JSON Content-Type annotation.
   */
  @POST("/sdk/page/remove-page-capture-user")
  Call<ResponseBody> removePageCaptureUser(@HeaderMap Map<String, String> headers, @Body String body);
  @Headers("Content-Type: application/json")
  @POST("/sdk/flow/save-action")
  Call<ResponseBody> saveFlowAction(@HeaderMap Map<String, String> headers, @Body String body);

  @Headers("Content-Type: application/json")
  @POST("/sdk/feature-flag/save-action")
  Call<ResponseBody> saveFeatureFlagAction(@HeaderMap Map<String, String> headers, @Body String body);
}
