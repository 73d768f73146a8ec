/*
 * Pairs a field key with a visibility flag and stores both in a JSON object, whose keys "mKey" and
 * "mVisible" must match between toJSON and the JSON constructor.
 */
package bme.database.sqlbase;

import org.json.JSONException;
import org.json.JSONObject;

public class BZFieldPreference {
    String mKey;
    boolean mVisible;

    public BZFieldPreference(String key, boolean visible){
        mKey = key;
        mVisible = visible;
    }

    /**
     * Throws JSONException when either key is missing or has the wrong type, so stored data needs
     * both.
     */
    public BZFieldPreference(final JSONObject jsonObject) throws JSONException {
        mKey       = jsonObject.getString("mKey");
        mVisible   = jsonObject.getBoolean("mVisible");
    }

    public JSONObject toJSON() throws JSONException{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mKey", mKey);
        jsonObject.put("mVisible", mVisible);
        return jsonObject;
    }

    public String getKey(){
        return mKey;
    }

    public boolean getVisible(){
        return mVisible;
    }
    public void setVisible(boolean value){
        mVisible = value;
    }
}
