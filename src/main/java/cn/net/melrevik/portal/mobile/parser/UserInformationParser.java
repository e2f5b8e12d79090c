/*
 * Reads JSON objects. parser fills a User from six required keys, including the token under
 * "c_s_t", and returns null if the text is not an object or any key is missing. parserRy_Token
 * returns the "token" value, or an empty string on any failure.
 */
package cn.net.melrevik.portal.mobile.parser;

import cn.net.melrevik.portal.mobile.entity.User;

import org.json.JSONObject;

public class UserInformationParser {
    public static User parser(String jsonString) {
        User u = null;
        try {
            JSONObject jo = new JSONObject(jsonString);
            u = new User();
            u.setUserId(jo.getString("userid"));
            u.setUserName(jo.getString("username"));
            u.setToken(jo.getString("c_s_t"));
            u.setRole(jo.getString("role"));
            u.setPrimaryRole(jo.getString("primary"));
            u.setStyle(jo.getString("style"));
        } catch (Exception e) {
            e.printStackTrace();
            u = null;
        }
        return u;
    }
//--  添加融云服务的token的解析
    public static String parserRy_Token(String result){
    	String info = "";
    	
    	 try {
			JSONObject jo = new JSONObject(result);
			info = jo.getString("token");
		} catch (Exception e) {
			e.printStackTrace();
		}
    	 
		return info;
    }
}
