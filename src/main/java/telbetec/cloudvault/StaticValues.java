package telbetec.cloudvault;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Values shared by every screen that talks to the web service.
 */
public class StaticValues {

    // The web service. Each call posts to SERVICE_URL + "/" + its name, and the SOAP upload posts
    // to SERVICE_URL itself. It points at this machine, where the service stand-in listens on
    // port 8095 by default.
    public static String SERVICE_URL = "http://localhost:8095/CloudVaultService.asmx";

    // The SOAP namespace; the SOAPAction of a call is NAMESPACE + its name.
    public static final String NAMESPACE = "http://tempuri.org/";

    //Check Network Connectivity
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
