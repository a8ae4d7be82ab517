/*
 * Plain mutable holder for a device's identity strings: device id, OS type and version, app
 * version and IMEI. It only stores and returns values and checks none of them, so every field
 * stays null until its setter is called.
 */
package tv.raldalia.m.bean;

//设备信息表
public class DeviceInfoBean {

	private String UDID;// 设备id
	private String OSType;// 设备类型
	private String AppVersion;// 应用版本号
	private String OSVersion;// 系统版本号
	private String IMEI;

	public String getUDID() {
		return UDID;
	}

	public void setUDID(String uDID) {
		UDID = uDID;
	}

	public String getOSType() {
		return OSType;
	}

	public void setOSType(String oSType) {
		OSType = oSType;
	}

	public String getAppVersion() {
		return AppVersion;
	}

	public void setAppVersion(String appVersion) {
		AppVersion = appVersion;
	}

	public String getOSVersion() {
		return OSVersion;
	}

	public void setOSVersion(String oSVersion) {
		OSVersion = oSVersion;
	}

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}

}
