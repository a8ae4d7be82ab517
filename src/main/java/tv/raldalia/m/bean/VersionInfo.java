/*
 * Mutable holder for one version-check answer: update description, current version, minimum
 * version and download address. It only stores strings and does no parsing or comparison.
 */
package tv.raldalia.m.bean;

//版本信息
public class VersionInfo{

	private String summary;//当前版本更新描述
	private String VerCurrent;//当前版本
	private String VerMin;//最小版本
	private String appDownUrl;//最新版本下载地址

	public String getVerCurrent() {
		return VerCurrent;
	}

	public void setVerCurrent(String verCurrent) {
		VerCurrent = verCurrent;
	}

	public String getVerMin() {
		return VerMin;
	}

	public void setVerMin(String verMin) {
		VerMin = verMin;
	}

	public String getAppDownUrl() {
		return appDownUrl;
	}

	public void setAppDownUrl(String appDownUrl) {
		this.appDownUrl = appDownUrl;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
	
}
