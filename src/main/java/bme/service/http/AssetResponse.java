/*
 * Serves requests from the app's bundled assets. It overrides the stream lookup of BZResponse, so
 * the inherited handle method copies the matching file under the web folder to the response, or
 * writes a 404 when the asset cannot be opened.
 */
package bme.service.http;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Request;

public class AssetResponse extends BZResponse {

    private Resources	mResources;
    private AssetManager mAssets;

    public AssetResponse(Context context) {
        super(context);
        mResources = context.getResources();
        mAssets = mResources.getAssets();
    }

    @Override
    protected InputStream getResourceStream(String target,
                                            Request baseRequest,
                                            HttpServletRequest request) {

        InputStream stream = null;
        // A target of "/index.html" opens "web/index.html". A missing file throws IOException,
        // which is logged and becomes a null stream.
        try { stream = mAssets.open(Routes.WEB_PATH + target); } catch (IOException e) { e.printStackTrace(); }
        return stream;
    }

    public Resources getResources() {
        return mResources;
    }

}
