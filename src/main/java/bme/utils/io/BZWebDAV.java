/*
 * Stores, lists, reads and prunes files in one fixed folder on the WebDAV server set in app
 * preferences, using the Sardine client over OkHttp. Each network call builds a new client from
 * the saved URL, user, password, preemptive-authentication flag and timeout. Paths are built as
 * server URL plus APP_DIRECTORY plus file name. Failures are caught, printed and written to the
 * events log rather than thrown, so callers see null, false or an empty list. deleteOldFiles lists
 * matching files through getDavResourceList and removes the surplus one by one through deleteFile.
 */
package bme.utils.io;

import android.content.Context;

import bme.database.sqlobjects.Event;
import bme.ui.preferences.AppPreferences;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class BZWebDAV {
    /**
     * Folder under the server URL that holds every file this class reads, writes or deletes; the
     * leading slash joins it to the trimmed URL.
     */
    private static String APP_DIRECTORY = "/BudgetBlitz";

    /**
     * The server URL of the settings, trimmed and stripped of one trailing slash, so "dav/" +
     * APP_DIRECTORY does not become "dav//BudgetBlitz". Every call builds its URLs from it, so
     * files are listed, read and deleted where they were uploaded.
     */
    private static String getServerUrl(Context context) {
        String url = AppPreferences.getWebDAVServerUrl(context).trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /***
     * Загрузка файла с сервера WebDav
     * @return the file stream, or null on error
     */
    public static InputStream loadFile(final Context context, String fileName) {

        // Fetches APP_DIRECTORY/fileName. The caller owns the returned stream and must close it,
        // and an exception leaves inFile null.
        String url = getServerUrl(context);
        String username = AppPreferences.getWebDAVServerUser(context);
        String password = AppPreferences.getWebDAVServerPassword(context);
        boolean preEmptive = AppPreferences.getWebDAVServerPreemptiveAuthentication(context);

        OkHttpSardine sardine = new OkHttpSardine();
        sardine.setCredentialsListener(new OkHttpSardine.CredentialsListener() {
            @Override
            public void setupBuilder(OkHttpClient.Builder builder) {
                // Runs when Sardine builds its OkHttp client; the timeout preference, in seconds,
                // applies to both reads and writes, while the connect timeout keeps the builder's
                // value.
                long seconds = AppPreferences.getWebDavServerTimeout(context);
                builder.writeTimeout(seconds, TimeUnit.SECONDS);
                builder.readTimeout(seconds, TimeUnit.SECONDS);
            }
        });

        sardine.setCredentials(username, password, preEmptive);

        InputStream inFile = null;

        try {

            inFile = sardine.get(url + APP_DIRECTORY + "/" + fileName);

        } catch (Exception e){
            e.printStackTrace();
            Event.write(context, e);
        }

        return inFile;
    }

    /***
     * Сохранение файла на сервер WebDav
     * @return true if the file was uploaded
     */
    public static boolean saveFile(final Context context, File file) {
        boolean isOk = true;

        String url = getServerUrl(context);
        String username = AppPreferences.getWebDAVServerUser(context);
        String password = AppPreferences.getWebDAVServerPassword(context);
        boolean preEmptive = AppPreferences.getWebDAVServerPreemptiveAuthentication(context);

        OkHttpSardine sardine = new OkHttpSardine();
        sardine.setCredentialsListener(new OkHttpSardine.CredentialsListener() {
            @Override
            public void setupBuilder(OkHttpClient.Builder builder) {
                long seconds = AppPreferences.getWebDavServerTimeout(context);
                builder.writeTimeout(seconds, TimeUnit.SECONDS);
                builder.readTimeout(seconds, TimeUnit.SECONDS);
            }
        });

        sardine.setCredentials(username, password, preEmptive);

        // exists starts true and exists_OK starts false, so if the existence check throws,
        // exists_OK stays false and the upload below is skipped, returning false.
        boolean exists = true;
        boolean exists_OK = false;

        try {

            exists = sardine.exists(url + APP_DIRECTORY);
            exists_OK = true;

        }catch (Exception e){
            e.printStackTrace();
            Event.write(context, e);
        }

        // Creates the folder only when the server answered that it is missing; if creation throws,
        // exists stays false and the upload is skipped.
        if(!exists && exists_OK) {
            try {

                sardine.createDirectory(url + APP_DIRECTORY);
                exists = true;
                exists_OK = true;

            } catch (Exception e2){
                e2.printStackTrace();
                Event.write(context, e2);
            }
        }

        if(exists && exists_OK){
            try {
                // Uploads under the file's own name, so a server file with the same name is
                // overwritten.
                sardine.put(url + APP_DIRECTORY + "/" + file.getName(), file, "application/octet-stream");
            } catch (Exception e3){
                e3.printStackTrace();
                isOk = false;
                Event.write(context, e3);
            }
        } else {
            isOk = false;
        }

        return isOk;
    }

    public static List<DavResource> getDavResourceList(final Context context, ResourceFilter resourceFilter) {
        List<DavResource> resourceList = null;

        String url = getServerUrl(context);
        String username = AppPreferences.getWebDAVServerUser(context);
        String password = AppPreferences.getWebDAVServerPassword(context);
        boolean preEmptive = AppPreferences.getWebDAVServerPreemptiveAuthentication(context);

        OkHttpSardine sardine = new OkHttpSardine();
        sardine.setCredentialsListener(new OkHttpSardine.CredentialsListener() {
            @Override
            public void setupBuilder(OkHttpClient.Builder builder) {
                long seconds = AppPreferences.getWebDavServerTimeout(context);
                builder.writeTimeout(seconds, TimeUnit.SECONDS);
                builder.readTimeout(seconds, TimeUnit.SECONDS);
            }
        });

        sardine.setCredentials(username, password, preEmptive);

        try {
            // The listing may include the folder entry itself. With no filter, any entry whose
            // path ends in a slash (a collection) is left out.
            List<DavResource> resources = sardine.list(url + APP_DIRECTORY);

            resourceList = new ArrayList<>();

            for (DavResource res : resources) {

                if(resourceFilter == null) {
                    if (!res.getPath().endsWith("/")) {
                        resourceList.add(res);
                    }
                } else if (resourceFilter.accept(res)) {
                    resourceList.add(res);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            Event.write(context, e);
        }

        // Any failure leaves an empty list, never null, so callers can use size() directly.
        if(resourceList == null){
            resourceList = new ArrayList<>();
        }

        return resourceList;
    }

    /***
     * Получить список файлов
     */
    public static String[] getFileList(final Context context, ResourceFilter resourceFilter) {

        // Names follow the server's listing order; the array is sized to the list, so it is empty
        // on error.
        List<DavResource> resourceList = getDavResourceList(context, resourceFilter);

        String[] files = new String[resourceList.size()];

        int i = 0;
        for (DavResource resource : resourceList){
            files[i] = resource.getName();
            i++;
        }

        return files;
    }

    /***
     * Keeps the first count files with the given prefix (by name, descending) and deletes the rest.
     */
    public static void deleteOldFiles(final Context context, final String prefix, int count){
        // Only names starting with prefix are counted and considered for deletion.
        ResourceFilter resourceFilter = new ResourceFilter() {
            @Override
            public boolean accept(DavResource davResource) {
                return davResource.getName().startsWith(prefix);
            }
        };

        List<DavResource> resourceList = getDavResourceList(context, resourceFilter);

        // Nothing is deleted when there are count or fewer matches; a count of 0 deletes every
        // match.
        if(resourceList.size() > count){

            // Sorts by name in descending order. With names b3, b1 and b2 and a count of 2, the
            // order becomes b3, b2, b1, and only b1 is deleted. When names carry a sortable stamp
            // after the prefix, the newest files are kept.
            Collections.sort(resourceList, new Comparator<DavResource>() {
                @Override
                public int compare(DavResource lhs, DavResource rhs) {
                    int rez = 0;

                    String name1 = lhs.getName();
                    String name2 = rhs.getName();

                    rez = name2.compareTo(name1);

                    return rez;
                }
            });

            for(int j = count; j < resourceList.size(); j++){
                // Each delete uses its own client and logs its own failure, so one failed delete
                // does not stop the rest.
                deleteFile(context, resourceList.get(j));
            }
        }
    }

    /**
     * Удаляет указанный файл с сервера
     */
    private static void deleteFile(final Context context, DavResource resource) {

        String url = getServerUrl(context);
        String username = AppPreferences.getWebDAVServerUser(context);
        String password = AppPreferences.getWebDAVServerPassword(context);
        boolean preEmptive = AppPreferences.getWebDAVServerPreemptiveAuthentication(context);

        OkHttpSardine sardine = new OkHttpSardine();
        sardine.setCredentialsListener(new OkHttpSardine.CredentialsListener() {
            @Override
            public void setupBuilder(OkHttpClient.Builder builder) {
                long seconds = AppPreferences.getWebDavServerTimeout(context);
                builder.writeTimeout(seconds, TimeUnit.SECONDS);
                builder.readTimeout(seconds, TimeUnit.SECONDS);
            }
        });
        sardine.setCredentials(username, password, preEmptive);

        try {

            // Built like the upload URL; getPath() is the server path and already holds any path of
            // the configured URL.
            sardine.delete(url + APP_DIRECTORY + "/" + resource.getName());

        } catch (Exception e) {
            e.printStackTrace();
            Event.write(context, e);
        }
    }

    /**
     * Passed to getDavResourceList; returning true keeps an entry. When a filter is given, it
     * alone decides, so it also sees collection entries.
     */
    public interface ResourceFilter {
        boolean accept(DavResource davResource);
    }
}
