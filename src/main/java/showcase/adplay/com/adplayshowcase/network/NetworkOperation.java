/*
 * Declares the report upload as a Retrofit multipart POST to Api.URL_MIR, with one text part per
 * form field and a file part for the screenshot.
 */
package showcase.adplay.com.adplayshowcase.network;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import showcase.adplay.com.adplayshowcase.config.Api;

/**
 * The AdPlay server's calls.
 */
public interface NetworkOperation {

    /**
     * The screenshot part name carries escaped quotes, so the part header that Retrofit writes as
     * form-data; name="..." also gains a filename of screenshot.png. The answer is parsed into a
     * plain Object by the Retrofit instance's converter.
     */
    @Multipart
    @POST(Api.URL_MIR)
    Call<Object> uploadMIRReport(@Part("advertisername") RequestBody advertisername,
                                 @Part("brandorproduct") RequestBody brandorproduct,
                                 @Part("keywords") RequestBody keywords,
                                 @Part("publisherName") RequestBody publisherName,
                                 @Part("adnetworkname") RequestBody adnetworkname,
                                 @Part("optional1") RequestBody optional1,
                                 @Part("mobileorDesktop") RequestBody mobileorDesktop,
                                 @Part("appWeb") RequestBody appWeb,
                                 @Part("screenshot\"; filename=\"screenshot.png\"") RequestBody screenshot);
}
