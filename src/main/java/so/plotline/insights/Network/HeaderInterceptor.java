package so.plotline.insights.Network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import so.plotline.insights.Plotline;

/**
 * Adds the SDK headers to every request: apiKey, userId, platform, framework, isTestUser and
 * locale, read from Plotline's state when the request is sent.
 */
public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        Plotline plotline = Plotline.getInstance();
        String framework = plotline.getFramework();
        setHeader(builder, "apiKey", plotline.getApiKey());
        setHeader(builder, "userId", plotline.getIdentityManager().getUserId());
        setHeader(builder, "platform", "ANDROID");
        setHeader(builder, "framework", framework != null ? framework : "NATIVE");
        setHeader(builder, "isTestUser", plotline.getIsTestUserHeader());
        setHeader(builder, "locale", plotline.getLocale());
        return chain.proceed(builder.build());
    }

    /**
     * A null value leaves the header out.
     */
    private static void setHeader(Request.Builder builder, String name, String value) {
        if (value != null) builder.header(name, value);
    }
}
