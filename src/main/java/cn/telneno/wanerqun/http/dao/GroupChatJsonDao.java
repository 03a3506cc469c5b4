/*
 * Creates a chat group on a remote server. Its single method fills the inherited url and parameter
 * list, posts them, and then reads the inherited returnStr as JSON right after doRequest()
 * returns.
 */
package cn.telneno.wanerqun.http.dao;

import android.content.Context;
import android.util.Log;

import cn.telneno.common.http.BaseHttpDao;

import org.json.JSONObject;

public class GroupChatJsonDao extends BaseHttpDao {
					 										
	public GroupChatJsonDao(Context context) {					 									
		super(context);					 									
	}   
							 	
	public String CreatGroup(String group_id,String patient,String doctor, String nurse,
							 String a, String p, String u, String v, String t) {	
							
		String result = null;					 
		url = "http://chat.example/index.php?r=chat/create"; 
						 						 
		addParam("group_id", group_id);										
		addParam("patient", patient);
		addParam("doctor", doctor);
		addParam("nurse", nurse);							
		addParam("a", a);	
		addParam("p", p);
		addParam("u", u);
		addParam("v", v);
		addParam("t", t);
												
		reqType=HTTP_REQ_POST;									
		doRequest();
		Log.e("test", url);
		
		// Returns "0" only when the reply parses as JSON with an integer error of 0. A non-zero
		// error, a missing key or text that does not parse all leave result null.
		try {
			JSONObject json = new JSONObject(returnStr);	
			if(json.getInt("error") == 0){
				result = "0";
			}
		} catch (Exception e) {							
		}
		return result;										
	}					 										
}
