/*
 * Jetty handler that routes each request to one of three responders by file extension. "json"
 * targets go to the JSON datasets, "raw" targets go to raw resources with an asset fallback, and
 * everything else goes to the web assets. The responders are created once in the constructor and
 * shared by all requests. On success the handled flag mirrors the responder's result; on any
 * exception a 500 is sent if possible and the request is marked handled.
 */
package bme.service.http;

import android.content.Context;

import bme.utils.io.BZFileNames;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class HTTPResourceHandler extends AbstractHandler {

    private static final String RESOURCE_JSON = "json";
    private static final String RESOURCE_RAW = "raw";

    private AssetResponse   mAssetResponse;
    private JSONResponse    mJSONResponse;
    private RawResponse     mRawResponse;

    public HTTPResourceHandler(Context context) {

        mAssetResponse = new AssetResponse(context);
        mJSONResponse = new JSONResponse(context);
        mRawResponse = new RawResponse(context);
    }

    @Override
    public void handle(final String target,
                       final Request baseRequest,
                       final HttpServletRequest request,
                       final HttpServletResponse response) throws IOException, ServletException {

        try {
            // The site root maps to "/index.html", so a request for "/" serves the asset
            // "web/index.html".
            String path = target.equals("/") ? target.concat("index.html") : target;
            boolean handled = handleHTMLRequest(path, baseRequest, request, response);
            ((Request) request).setHandled(handled);
        } catch (Exception e) {
            e.printStackTrace();
            // sendError cannot alter a response whose headers have already gone out, so it is
            // skipped once the response is committed.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            baseRequest.setHandled(true);
        }
    }

    private boolean handleHTMLRequest(String target,
                                      Request baseRequest,
                                      HttpServletRequest request,
                                      HttpServletResponse response) throws IOException {

        boolean handled;
        // The result is compared with the bare strings "json" and "raw", so any other value,
        // including a target without an extension, falls through to the asset responder.
        String extension = BZFileNames.getExtension(target);
        if (extension.equals(RESOURCE_JSON)) {

            handled = mJSONResponse.handle(target, baseRequest, request, response);
        } else if (extension.equals(RESOURCE_RAW)) {

            handled = mRawResponse.handle(target, baseRequest, request, response);
            // A false from the raw responder leaves a 404 status set. The asset responder
            // overwrites that status if it finds the file.
            if(!handled) {
                handled = mAssetResponse.handle(target, baseRequest, request, response);
            }
        } else {
            handled = mAssetResponse.handle(target, baseRequest, request, response);
        }
        return handled;
    }

}
