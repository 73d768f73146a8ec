/*
 * Base class of the HTTP responders. handle uses isBinaryResponse to pick a binary or a string
 * path, asks the subclass hook for the content, and then writes either headers plus body or a 404
 * header. Subclasses override getResourceStream or getResourceString; both return null here, so a
 * bare instance always answers 404. In both write paths the headers are set before the body,
 * because once the output stream or writer starts sending, the response is committed and later
 * header changes no longer apply.
 */
package bme.service.http;

import android.content.Context;

import bme.utils.io.BZFiles;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class BZResponse {

    private Context mContext;

    public BZResponse(Context context) {

        mContext = context;
    }

    /**
     * The content type comes from the target's file name. When no type is recognised it falls back
     * to HTML, and HTML gets an explicit UTF-8 charset: for example, "/index.html" yields
     * "text/html;charset=UTF-8". The CORS method and header lists are added to every successful
     * response.
     */
    protected void writeResponseHeader(String target, HttpServletResponse response) {
        String contentType = URLConnection.guessContentTypeFromName(target);
        if (contentType == null) contentType = "text/html";
        if (contentType.equals("text/html")) contentType = contentType.concat(";charset=UTF-8");
        response.setContentType(contentType);
        response.addHeader("Access-Control-Allow-Headers", "content-type,X-Requested-With");
        response.addHeader("Access-Control-Allow-Methods", "HEAD,GET,PUT,POST,DELETE,OPTIONS");
        response.setCharacterEncoding("UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
    }

    private void writeAllowOriginHeader(HttpServletRequest request, HttpServletResponse response) {
        String origin = request.getHeader("Origin");
        String host = request.getHeader("Host");
        if (origin != null && host != null && origin.equalsIgnoreCase(request.getScheme() + "://" + host)) {
            response.setHeader("Access-Control-Allow-Origin", origin);
        }
    }

    protected void writeNotFoundResponseHeader(HttpServletResponse response) {
        response.setContentType("text/html;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * Returns true only when the subclass supplied a stream. Otherwise the status is set to 404
     * and false is returned, so the caller can try another responder.
     */
    protected boolean writeBinaryResponse(String target,
                                          Request baseRequest,
                                          HttpServletRequest request,
                                          HttpServletResponse response) throws IOException {

        InputStream stream = getResourceStream(target, baseRequest, request);
        if(stream != null) {
            writeResponseHeader(target, response);
            writeAllowOriginHeader(request, response);
            BZFiles.copyFile(stream, response.getOutputStream());
            return true;
        } else {
            writeNotFoundResponseHeader(response);
        }
        return false;
    }

    /**
     * println appends a line separator, so the body is the resource text followed by a newline.
     * Null text gives a 404 and false.
     */
    protected boolean writeStringResponse(String target,
                                          Request baseRequest,
                                          HttpServletRequest request,
                                          HttpServletResponse response) throws IOException {

        String stringResource = getResourceString(target, baseRequest, request);
        if(stringResource != null) {
            writeResponseHeader(target, response);
            writeAllowOriginHeader(request, response);
            PrintWriter writer = response.getWriter();
            writer.println(stringResource);
            return true;
        } else {
            writeNotFoundResponseHeader(response);
        }
        return false;
    }

    public boolean handle(String target,
                          Request baseRequest,
                          HttpServletRequest request,
                          HttpServletResponse response) throws IOException {

        boolean handled;
        // The subclass chooses the path through its override; this base class defaults to binary.
        if(isBinaryResponse()){
            handled = writeBinaryResponse(target, baseRequest, request, response); }
        else {
            handled =  writeStringResponse(target, baseRequest, request, response); }
        return handled;
    }

    public Context getContext() {
        return mContext;
    }

    protected InputStream getResourceStream(String target,
                                            Request baseRequest,
                                            HttpServletRequest request) {
        return null;
    }

    protected String getResourceString(String target,
                                       Request baseRequest,
                                       HttpServletRequest request) {
        return null;
    }

    protected boolean isBinaryResponse() {
        return true;
    }

}
