/*
 * Parses a JSON array of plugin objects into Plugin instances. Each gets eleven required string
 * fields, progress set to -1, the given user id and the native flag. All parsing sits in one try,
 * so the first bad element or invalid text stops the loop. The list built so far is then returned,
 * possibly empty but never null.
 */
package cn.net.melrevik.portal.mobile.parser;

import cn.net.melrevik.portal.mobile.activity.YLApplication;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.entity.Plugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginListParser {
    public static List<Plugin> parser(String jsonString, boolean isNativePlugin, String userId, YLApplication application) {
        List<Plugin> result = new ArrayList<Plugin>();

        try {
            // The regex removes each backslash followed by a double quote before parsing.
            JSONArray jArray = new JSONArray(jsonString.replaceAll("\\\\\"", ""));
            for (int i = 0; i < jArray.length(); i++) {
                Plugin p = new Plugin();
                JSONObject jo = jArray.getJSONObject(i);
                p.setColor(jo.getString("color"));
                p.setIcon(jo.getString("icon"));
                p.setPluginId(jo.getString("id"));
                p.setTitle(jo.getString("title"));
                p.setIntro(jo.getString("intro"));
                p.setVersion(jo.getString("version"));
                p.setData(jo.getString("data"));
                p.setType(jo.getString("type"));
                p.setRefresh(jo.getString("refresh"));
                p.setIsPrivate(jo.getString("private"));
                p.setSize(jo.getString("size"));
                p.setProgress(-1);
                p.setUserId(userId);
                try {
                    // A missing or non-numeric serial gives null instead of dropping the plugin.
                    p.setSerial(Integer.valueOf(jo.getString("serial")));
                } catch (Exception e) {
                    p.setSerial(null);
                }
                try {
                    // Without a role key, the role falls back to Constants.getCustomUserRole.
                    p.setRole(jo.getString("role"));
                } catch (Exception e) {
                    p.setRole(Constants.getCustomUserRole(application));
                }
                if (isNativePlugin) {
                    p.setIsNativePlugin("1");
                } else {
                    p.setIsNativePlugin("0");
                }
                result.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
