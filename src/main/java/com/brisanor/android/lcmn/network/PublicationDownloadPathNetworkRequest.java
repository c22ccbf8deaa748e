/*
 * Looks up where a publication's archive can be downloaded and keeps the answer on the request
 * object. The request address is fixed in the constructor from the content server resource and the
 * publication's record id. performRequest fetches and parses a JSON object, stores its
 * "downloadURL", and returns this, so callers read the result through getDownloadURL().
 */
package com.brisanor.android.lcmn.network;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.models.database.Publication;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the content server (GET &lt;content_server_url&gt;/publications/&lt;recordId&gt;/download) where
 * the publication's archive can be downloaded. Completes with itself; getDownloadURL() then holds
 * the answer's "downloadURL".
 */
public class PublicationDownloadPathNetworkRequest extends NetworkRequest {

    private final String mRequestURL;
    private URL mDownloadURL;

    public PublicationDownloadPathNetworkRequest(Publication publication) {
        String serverURL = ApplicationManager.getInstance().getApplicationContext().getString(R.string.content_server_url);
        // For record id 42 this gives "<content_server_url>/publications/42/download".
        mRequestURL = serverURL + "/publications/" + publication.getRecordId() + "/download";
    }

    public URL getDownloadURL() {
        return mDownloadURL;
    }

    @Override
    protected Object performRequest() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mRequestURL).openConnection();
        try {
            JSONObject response = new JSONObject(readResponse(connection));
            // A missing "downloadURL" key or an unparsable address throws here, and mDownloadURL
            // then keeps its earlier value, which is null on a first run.
            mDownloadURL = new URL(response.getString("downloadURL"));
        } finally {
            connection.disconnect();
        }
        return this;
    }
}
