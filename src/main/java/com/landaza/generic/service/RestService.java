/*
 * Declares the HTTP endpoints the app calls through a Retrofit client such as the one MyRetrofit
 * builds. Retrofit generates the implementation, resolves each relative path against that client's
 * base URL and converts bodies with its converter. Most calls send the given string verbatim as
 * the Authorization header. Sign-in and the two first calls send no header.
 */
package com.landaza.generic.service;

import com.landaza.generic.model.CeMenuPage;
import com.landaza.generic.model.HomePageHeader;
import com.landaza.generic.model.InfoFlash;
import com.landaza.generic.model.LoginBody;
import com.landaza.generic.model.LoginResponse;
import com.landaza.generic.model.NeedConnectionResponse;
import com.landaza.generic.model.OrderResponse;
import com.landaza.generic.model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Interface used to klnow the different methods to call our API
 */
public interface RestService {

    @GET("single-sign-on-url")
    Call<String> getSsoUrl();

    @GET("connexion-obligatoire.json")
    Call<NeedConnectionResponse> needAccountConnection();

    @GET("accueil.json")
    Call<HomePageHeader> getHomePage(@Header("Authorization") String authHeader);

    /**
     * The timestamp fills the {timestamp} segment, so 1500 requests infopersonnelles/1500.json.
     */
    @GET("infopersonnelles/{timestamp}.json")
    Call<List<User>> getUser(@Header("Authorization") String authHeader, @Path("timestamp") long timestamp);

    /**
     * The three values are substituted in order, so elements 20, page 2 and timestamp 0 request
     * commandes/elements/20/page/2/timestamp/0.json.
     */
    @GET("commandes/elements/{elements}/page/{page}/timestamp/{timestamp}.json")
    Call<OrderResponse> getOrder(@Header("Authorization") String authHeader,
                                 @Path("elements") int elementsPerPage, @Path("page") int page,
                                 @Path("timestamp") long timestamp);

    @GET("infoflash.json")
    Call<List<InfoFlash>> getInfoFlashes(@Header("Authorization") String authHeader);

    @GET("menu.json")
    Call<List<CeMenuPage>> getCeMenuPages(@Header("Authorization") String authHeader);

    /**
     * The client's converter serializes the LoginBody into the POST body.
     */
    @POST("login_check")
    Call<LoginResponse> signIn(@Body LoginBody loginBody);
}
