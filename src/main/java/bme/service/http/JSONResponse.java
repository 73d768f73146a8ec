/*
 * Answers "json" requests with text built by a dataset class found by reflection. The target's
 * first directory names a class in bme.web.models, and its file name picks the operation:
 * "dataset" for a filtered database query, or "fieldsmap" for the field map. It uses the string
 * path of BZResponse, so the result is printed as the body.
 */
package bme.service.http;

import android.content.Context;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.utils.io.BZFileNames;
import bme.web.datasets.JSONDataset;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Request;

public class JSONResponse extends BZResponse {

    private static final String PACKAGE_NAME = "bme.web.models";

    private static final String JSON_DATASET = "dataset";
    private static final String JSON_FILEDSMAP = "fieldsmap";


    public JSONResponse(Context context) {
        super(context);
    }

    @Override
    protected String getResourceString(String target,
                                       Request baseRequest,
                                       HttpServletRequest request) {

        // If BZFileNames.getFirstDir returns "accounts", the class loaded is
        // "bme.web.models.accounts". That class needs an accessible no-argument constructor and
        // must be a JSONDataset.
        String path = PACKAGE_NAME.concat(".").concat(BZFileNames.getFirstDir(target));
        String wishName = BZFileNames.getFileName(target);
        Class clazz = null;
        try {
            clazz = Class.forName(path);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        JSONDataset dataset = null;
        if(clazz != null){
            try {
                 dataset = (JSONDataset) clazz.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        if (dataset != null) {
            String result;
            if (wishName.equals(JSON_DATASET)) {
                // Request parameters become filters, and their conditions feed the select. The
                // database helper is opened for this request and closed after the query.
                BZFilters filters = dataset.createFilters(baseRequest.getParameterMap());
                DatabaseHelper dbHelper = new DatabaseHelper(getContext());
                result = dataset.Select(dbHelper, wishName, filters.getConditions(getContext(), true));
                dbHelper.close();
                return result;
            } else if (wishName.equals(JSON_FILEDSMAP)) {
                return dataset.getFieldsMap(getContext());
            }
        }
        // An unknown class, a failed instantiation or an unmatched name all return an empty string
        // rather than null, so the caller still writes a 200 response containing only a newline.
        return "";
    }

    @Override
    protected boolean isBinaryResponse() {
        return false;
    }

}
