/*
 * Asks the server for version information and maps the reply into a VersionDto. getVersionInfo
 * sets the url and POST parameters on inherited state, calls doRequest, and then parses returnStr.
 */
package cn.telneno.wanerqun.http.dao;

import android.content.Context;
import android.util.Log;

import cn.telneno.common.http.BaseHttpDao;
import cn.telneno.wanerqun.http.dto.VersionDto;

import org.json.JSONObject;

/**
 * 版本信息访问
 * 
 *
 */

public class VersionJsonDao extends BaseHttpDao{
	
	public VersionJsonDao(Context context){
		super(context);
	}
	
	public VersionDto getVersionInfo(String softVer,String sqliteVer,String p,String a ){
		VersionDto versionDto = null;
		//产生访问的URL。
		url = HTTP_BASE_URL+"/index.php?r=version/version";
		
		//添加请求的参数                                     
		addParam("p", "1");										
		addParam("a", a);										
		// The sent version joins a fixed "1.0.0" with softVer and sqliteVer. For example, softVer
		// "2" and sqliteVer "5" give "1.0.0-2-5".
		addParam("v", "1.0.0"+"-"+softVer+"-"+sqliteVer);
											                         
		reqType=HTTP_REQ_POST;									
		//执行访问操作                                             
		doRequest();
		Log.e("test", url);
		
		//解析返回的JSON格式数据	
		try {												
			JSONObject json = new JSONObject(returnStr);	
			int error = json.getInt("error");
			if(error == 0){
				JSONObject versionObject = json.getJSONObject("data");
				versionDto = new VersionDto();
				versionDto.versionNo = versionObject.getString("versionNo");
				versionDto.useAssets = versionObject.getString("useAssets");
				versionDto.copyAssets = versionObject.getString("copyAssets");
				versionDto.contentsUpdate = versionObject.getString("contentsUpdate");
				versionDto.contentsPackageName = versionObject.getString("contentsPackageName");
				versionDto.appUpdate = versionObject.getString("appUpdate");
				versionDto.appDownloadUrl = versionObject.getString("appDownloadUrl");
				versionDto.packageName = versionObject.getString("packageName");
			}                                       					
		} catch (Exception e) {							
			// Any missing data field makes getString throw. The catch then discards the partly
			// filled object, so the method returns null on any missing field, on a non-zero error
			// or on unparsable text.
			versionDto = null;
		}

		return versionDto;		
	}
}
