/*
 * Declares the server's HTTP calls for Retrofit, which turns each method into a request relative
 * to the base URL that MainApplication builds. addSession posts the email and password as a form
 * and returns the session user. The other calls go through the same client, whose cookie jar keeps
 * any cookie the server set at login.
 */
package com.cylalia.tracking.APIService;

import com.cylalia.tracking.Model.Device;
import com.cylalia.tracking.Model.Position;
import com.cylalia.tracking.Model.User;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WebService {
    @FormUrlEncoded
    @POST("api/session")
    Call<User> addSession(@Field("email") String email, @Field("password") String password);

    @DELETE("api/session")
    Call<ResponseBody> logout();

    @GET("api/devices")
    Call<List<Device>> getDevices();

    /**
     * Same endpoint as getDevices, narrowed by an id query, so the result is still a list.
     */
    @GET("api/devices")
    Call<List<Device>> getDevice(@Query("id") String id);

    @PUT("api/users/{id}")
    Call<User> updateUser(@Path("id") long id, @Body User user);

    @GET("api/reports/route")
    Call<List<Position>> getRoute(@Query("deviceId") String deviceId, @Query("from") String from, @Query("to") String to);
}
