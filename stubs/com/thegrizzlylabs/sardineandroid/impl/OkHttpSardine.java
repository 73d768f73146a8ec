// Stand-in for sardine-android's OkHttpSardine: only what this app calls, a plain WebDAV client on okhttp.
package com.thegrizzlylabs.sardineandroid.impl;

import com.thegrizzlylabs.sardineandroid.DavResource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends PROPFIND, GET, PUT, MKCOL and DELETE. Every failed request (a status outside 2xx) throws
 * an IOException naming the method, URL and status.
 */
public class OkHttpSardine {
    private static final String DAV_NS = "DAV:";
    private static final MediaType XML = MediaType.parse("application/xml; charset=utf-8");
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:resourcetype/><D:getcontentlength/>"
            + "<D:getlastmodified/></D:prop></D:propfind>";

    private CredentialsListener mCredentialsListener;
    private String mUser;
    private String mPassword;
    private boolean mPreemptive;
    private OkHttpClient mClient;

    /**
     * Lets the caller adjust the client (timeouts and the like) before it is built.
     */
    public interface CredentialsListener {
        void setupBuilder(OkHttpClient.Builder builder);
    }

    public OkHttpSardine() {
    }

    public void setCredentialsListener(CredentialsListener listener) {
        mCredentialsListener = listener;
        mClient = null;
    }

    /**
     * Basic auth. Preemptive sends the credentials with every request; otherwise they are sent
     * once in answer to a 401. An empty user name means no authentication.
     */
    public void setCredentials(String username, String password, boolean isPreemptive) {
        mUser = username;
        mPassword = password == null ? "" : password;
        mPreemptive = isPreemptive;
        mClient = null;
    }

    private OkHttpClient getClient() {
        if (mClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            if (mCredentialsListener != null) {
                mCredentialsListener.setupBuilder(builder);
            }
            if (mUser != null && !mUser.isEmpty()) {
                final String credential = Credentials.basic(mUser, mPassword);
                if (mPreemptive) {
                    builder.addInterceptor(chain -> chain.proceed(
                            chain.request().newBuilder().header("Authorization", credential).build()));
                } else {
                    builder.authenticator((route, response) -> {
                        if (response.request().header("Authorization") != null) {
                            return null; // these credentials were refused already
                        }
                        return response.request().newBuilder().header("Authorization", credential).build();
                    });
                }
            }
            mClient = builder.build();
        }
        return mClient;
    }

    private static Request.Builder request(String url) throws IOException {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IOException("Invalid URL: " + url);
        }
        return new Request.Builder().url(httpUrl);
    }

    private Response execute(Request request) throws IOException {
        Response response = getClient().newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException(request.method() + " " + request.url() + " failed: " + response.code()
                    + " " + response.message());
        }
        return response;
    }

    private Request propfind(String url, int depth) throws IOException {
        return request(url).header("Depth", String.valueOf(depth))
                .method("PROPFIND", RequestBody.create(XML, PROPFIND_BODY)).build();
    }

    /**
     * The collection itself and its direct members, in the order the server lists them.
     */
    public List<DavResource> list(String url) throws IOException {
        try (Response response = execute(propfind(url, 1))) {
            ResponseBody body = response.body();
            if (body == null) {
                return new ArrayList<>();
            }
            return parseMultistatus(body.byteStream());
        }
    }

    /**
     * False on 404; other failures throw.
     */
    public boolean exists(String url) throws IOException {
        try (Response response = getClient().newCall(propfind(url, 0)).execute()) {
            if (response.isSuccessful()) {
                return true;
            }
            if (response.code() == 404) {
                return false;
            }
            throw new IOException("PROPFIND " + url + " failed: " + response.code() + " " + response.message());
        }
    }

    /**
     * The caller owns the stream and must close it.
     */
    public InputStream get(String url) throws IOException {
        Response response = execute(request(url).get().build());
        ResponseBody body = response.body();
        if (body == null) {
            response.close();
            throw new IOException("GET " + url + " returned no body");
        }
        return body.byteStream();
    }

    public void put(String url, File localFile, String contentType) throws IOException {
        MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
        execute(request(url).put(RequestBody.create(mediaType, localFile)).build()).close();
    }

    public void createDirectory(String url) throws IOException {
        execute(request(url).method("MKCOL", null).build()).close();
    }

    public void delete(String url) throws IOException {
        execute(request(url).delete().build()).close();
    }

    private static List<DavResource> parseMultistatus(InputStream stream) throws IOException {
        List<DavResource> resources = new ArrayList<>();
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(stream);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid PROPFIND response", e);
        }
        NodeList responses = document.getElementsByTagNameNS(DAV_NS, "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            String href = childText(response, "href");
            if (href == null) {
                continue;
            }
            // Only href and the collection flag are kept; the content length and modification date
            // asked for in the PROPFIND body are dropped, while the library's DavResource exposes
            // them.
            boolean directory = response.getElementsByTagNameNS(DAV_NS, "collection").getLength() > 0;
            resources.add(new DavResource(href, directory));
        }
        return resources;
    }

    private static String childText(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && DAV_NS.equals(node.getNamespaceURI())
                    && localName.equals(node.getLocalName())) {
                return node.getTextContent();
            }
        }
        return null;
    }
}
