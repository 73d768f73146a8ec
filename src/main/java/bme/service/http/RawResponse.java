/*
 * Serves files from the app's res/raw resources, looked up by file name in the app's own package.
 * When no such resource exists, it falls back to the web-asset lookup of AssetResponse.
 */
package bme.service.http;

import android.content.Context;

import bme.utils.io.BZFileNames;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Request;

public class RawResponse extends AssetResponse {

    private String mPackageName;

    public RawResponse(Context context) {

        super(context);
        mPackageName = context.getPackageName();
    }

    @Override
    protected InputStream getResourceStream(String target,
                                            Request baseRequest,
                                            HttpServletRequest request) {

        InputStream stream = null;
        String fileName = BZFileNames.getFileName(target);
        // getIdentifier returns 0 when no resource matches, which sends the lookup to the asset
        // path instead.
        int resourceId = getResources().getIdentifier(fileName, "raw", mPackageName);
        if (resourceId > 0) {
            stream = getResources().openRawResource(resourceId);
            return stream;
        } else {
            return super.getResourceStream(target, baseRequest, request);
        }
    }

}
