/*
 * Cordova plugin with a single action, "get", which returns to JavaScript the string stored under
 * the type name given as the first argument; any other action returns false.
 */
package com.fenbenix.inditraveler;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Keystore  extends CordovaPlugin{


    @Override
    public boolean execute(
        String action,
        JSONArray args,
        final CallbackContext callbackContext
        ) throws JSONException {

        if(action.equals("get")){
            String type = args.getString(0);
            String ret = null;
            final HashMap map = new HashMap();
            map.put("","");
            map.put("indimobile", "");
            map.put("smartid", "");
            // A type that is not a key yields null, which is still passed to success.
            ret = (String)map.get(type);
            callbackContext.success(ret);
            return true;
                        
        } else {
            return false;
        }
    } 
}
