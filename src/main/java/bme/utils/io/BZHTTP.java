/*
 * Sends and fetches files over HTTP. The two saveAsFile overloads POST a byte array or a file as
 * one multipart form part, load reads a URL fully into memory, and get returns the raw response.
 * Each call builds its own OkHttpClient and runs synchronously, so callers must stay off Android's
 * main thread. OkHttp responses that are returned must be closed by the caller.
 */
package bme.utils.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BZHTTP {
    /**
     * Form field name under which the uploaded content is sent; the receiving side must read this
     * field.
     */
    private static String PARAM_FILE = "package";

    /**
     * Sends the bytes as one form part with the given filename and an XML content type, then
     * blocks until the server replies.
     */
    public static Response saveAsFile(String url, String filename, byte[] data) throws IOException{
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/xml; charset=utf-8");

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(PARAM_FILE,
                        filename,
                        RequestBody.create(mediaType, data))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        return client.newCall(request).execute();
    }

    /**
     * Same request as the byte-array overload, but OkHttp reads the body from the file while
     * sending instead of holding it in memory.
     */
    public static Response saveAsFile(String url, String filename, File file) throws IOException{
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/xml; charset=utf-8");

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(PARAM_FILE,
                        filename,
                        RequestBody.create(mediaType, file))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        return client.newCall(request).execute();
    }

    /**
     * Joins base and name with one slash, so "base" and "x.xml" become "base/x.xml". The whole
     * body is buffered in memory, and a failure throws after both streams are closed.
     */
    public static BZByteArrayOutputStream load(String url, String fileName) throws IOException {
        BufferedInputStream in = null;
        BZByteArrayOutputStream fout = null;

        try {
            URL fileUrl = new URL(url.concat("/").concat(fileName));
            in = new BufferedInputStream(fileUrl.openStream());
            fout = new BZByteArrayOutputStream();

            final byte data[] = new byte[1024];
            int count;
            while ((count = in.read(data, 0, 1024)) != -1) {
                fout.write(data, 0, count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (fout != null) {
                fout.close();
            }
        }
        return fout;
    }

    /**
     * Uses the same slash-joined address as load but returns OkHttp's Response, so the caller can
     * check the status code before reading the body.
     */
    public static Response get(String url, String fileName) throws IOException {
        URL fileUrl = new URL(url.concat("/").concat(fileName));
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(fileUrl).build();

        return client.newCall(request).execute();
    }
}
