package dranerex.smart.home;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.util.Map;

import dranerex.smart.home.api.Const;

/**
 * The app's HTTP stack: every request waits up to Const.TIMEOUT for the server, instead of
 * Volley's 2.5 s, and is sent once, so a slow POST is not repeated.
 */
public class CustomHurlStack extends HurlStack {

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // HurlStack takes the connect and read timeouts from the request's retry policy.
        request.setRetryPolicy(new DefaultRetryPolicy(Const.TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return super.executeRequest(request, additionalHeaders);
    }
}
