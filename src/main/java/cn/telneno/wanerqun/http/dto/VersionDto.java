/*
 * Carries the eight string fields of a version reply's data object. Each field stays null until
 * VersionJsonDao fills it.
 */
package cn.telneno.wanerqun.http.dto;

public class VersionDto {

	 public String versionNo = null;
	 public String useAssets = null;
	 public String copyAssets = null;
	 public String contentsUpdate = null;
	 public String contentsPackageName = null;
	 public String appUpdate = null;
	 public String appDownloadUrl = null;
	 public String packageName = null;
	 
	public VersionDto() {
		
	}
	
}
