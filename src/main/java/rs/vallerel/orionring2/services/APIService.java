/*
 * Retrofit interface whose one call POSTs a Sender as JSON, with fixed content-type and
 * authorization headers, to fcm/send relative to the client's base URL.
 */
package rs.vallerel.orionring2.services;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rs.vallerel.orionring2.notifications.MyResponse;
import rs.vallerel.orionring2.notifications.Sender;

public interface APIService {

    @Headers({
            "Content-Type:application/json",
            "Authorization:key=YOUR_FCM_SERVER_KEY"
    })
    @POST("fcm/send")
    Call<MyResponse> sendNotification(@Body Sender body);

}
