package net.vallara.land.launch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One launch of the app: its running number and the app and OS versions it ran with.
 */
public class LaunchInfo {
    public int launchId;
    public int appVersionCode;
    public String appVersion;
    public String osVersion;

    /**
     * The JSON the launch info manager stores and parses back.
     */
    @Override
    public String toString() {
        String ret = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("launchId", launchId);
            jsonObject.put("appVersionCode", appVersionCode);
            jsonObject.put("appVersion", appVersion);
            jsonObject.put("osVersion", osVersion);
            ret = jsonObject.toString();
        } catch (JSONException e) {
        }
        return ret;
    }
}
