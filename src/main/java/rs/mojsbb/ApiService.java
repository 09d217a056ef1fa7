/*
 * Retrofit turns these methods into calls against the app's base URL. Activation posts a form with
 * service, username and bp, while status sends service and username as query parameters.
 */
package rs.mojsbb;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import rs.mojsbb.domain.TidalPostResponse;
import rs.mojsbb.domain.TidalResponse;

/** The backend's Tidal calls. */
public interface ApiService {

    @FormUrlEncoded
    @POST("tidal/activation")
    Call<TidalPostResponse> activateTidal(@Field("service") String service, @Field("username") String username, @Field("bp") String bp);

    @GET("tidal/status")
    Call<TidalResponse> getTidalStatus(@Query("service") String service, @Query("username") String username);
}
