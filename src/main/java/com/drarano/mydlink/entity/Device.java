/*
 * Mutable holder for one device's account, network and capability data, read and written through
 * plain getters and setters. A few accessors do more: getDeviceInfo lazily fills a four-entry port
 * array with defaults, getInfoMaskString renders the info mask as padded hex, and isSupportHttps
 * tests a bit of cap. Two SystemConfig slots are held in a fixed-size array.
 */
package com.drarano.mydlink.entity;

import com.drarano.mydlink.util.SystemConfig;

public class Device {

	private int mydlinkno;
	private String deviceName;
	private String devicePassword;
	private String site;
	private String localIP;
	private int cap;
	private String mac;
	private boolean online;
	private String upnpIP;
	private int upnpPort;
	private String rip;
	private String lastAccessTime;	
	private String mInterface;
	private String deviceModel;
	private String tempAccount;
	private String tempPassword;
	private int index;
	
	private int localPort;
	private String[] deviceInfo;
	/**
	 * Defaults to 0x200 until setServcType replaces it.
	 */
	private int servcType = 0x200;
	private int infoMask;
	private int upview = 0;
	private int upplay = 0;
	private int[] shareport;
	private int[] liveView;
	private int[] spc;
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Exactly two slots. setSystemConfig and getSystemConfig throw ArrayIndexOutOfBoundsException
	 * for an index outside 0..1, and getSystemConfigSize always reports 2, however many slots have
	 * been filled.
	 */
	private SystemConfig[] systemConfigs = new SystemConfig[2];
	
	public String getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(String lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	/**
	 * Stores the caller's array itself rather than a copy, so later changes to it show through
	 * getSharePort; setLiveView and setSpc behave the same way.
	 */
	public void setSharePort(int[] port)
	{
		this.shareport = port;
	}
	
	public int[] getSharePort()
	{
		return shareport;
	}
	
	public void setRip(String string)
	{
		this.rip = string;
	}
	public String getRip()
	{
		return rip;
	}
	
	
	public void setUpview(int view)
	{
		this.upview = view;
	}
	
	public int getUpview()
	{
		return upview;
	}

	public void setUpplay(int play)
	{
		this.upplay = play;
	}
	
	public int getUpplay()
	{
		return upplay;
	}
		
	public void setServcType(int servc)
	{
		this.servcType = servc;
	}
	
	public int getServcType()
	{
		return servcType;
	}
	
	
	/**
	 * Uppercase hex, left-padded with zeros to three digits: 0xA gives "00A" and 0x1F gives "01F",
	 * while 0x1234 stays "1234" and a negative mask yields eight digits.
	 */
	public String getInfoMaskString()
	{
		String temp = Integer.toHexString(this.infoMask).toUpperCase();
		if(temp.length() == 1)
		{
			temp = "00" + temp;
		}
		else if (temp.length() == 2)
		{
			temp = "0" + temp;
		}
		
		return temp;
	}
	
	public void setInfoMask(int info)
	{
		this.infoMask = info;
	}
	
	public int getInfoMask()
	{
		return infoMask;
	}
	
	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public int getCap() {
		return cap;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDevicePassword() {
		return devicePassword;
	}

	public String getInterface() {
		return mInterface;
	}

	public String getLocalIP() {
		return localIP;
	}

	public int getLocalPort() {
		return localPort;
	}

	public String getMac() {
		return mac;
	}

	public int getMydlinkno() {
		return mydlinkno;
	}
	
	public boolean getOnline() {
		return online;
	}

	public String getSite() {
		return site;
	}

	public String getUpnpIP() {
		return upnpIP;
	}

	public int getUpnpPort() {
		return upnpPort;
	}

	/**
	 * Missing or empty entries are filled in place as 80, 443, 80 and 443, so the stored array,
	 * including one passed to setDeviceInfo, is changed and returned rather than copied.
	 * TsaController.tsa_get_result parses index 0 as the destination port. An array shorter than
	 * four entries makes this throw ArrayIndexOutOfBoundsException.
	 */
	public String[] getDeviceInfo() {

		if (deviceInfo == null) {
			deviceInfo = new String[4];
		}
		if (deviceInfo[0] == null || deviceInfo[0].equals("")) {
			deviceInfo[0] = "80";
		}
		if (deviceInfo[1] == null || deviceInfo[1].equals("")) {
			deviceInfo[1] = "443";
		}
		if (deviceInfo[2] == null || deviceInfo[2].equals("")) {
			deviceInfo[2] = "80";
		}
		if (deviceInfo[3] == null || deviceInfo[3].equals("")) {
			deviceInfo[3] = "443";
		}

		return deviceInfo;
	}

	public void setCap(int cap) {
		this.cap = cap;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDevicePassword(String devicePassword) {
		this.devicePassword = devicePassword;
	}

	public void setInterface(String _interface) {
		this.mInterface = _interface;
	}

	public void setLocalIP(String localIp) {
		localIP = localIp;
	}

	public void setLocalPort(int _local_port) {
		localPort = _local_port;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getTempAccount() {
		return tempAccount;
	}

	public String getTempPassword() {
		return tempPassword;
	}

	public void setMydlinkno(int mydlinkno) {
		this.mydlinkno = mydlinkno;
	}

	/**
	 * The Boolean is unboxed into a primitive, so passing null throws NullPointerException.
	 */
	public void setOnline(Boolean online) {
		this.online = online;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setUpnpIP(String upnpIp) {
		upnpIP = upnpIp;
	}

	public void setUpnpPort(int upnpPort) {
		this.upnpPort = upnpPort;
	}

	public void setDeviceInfo(String[] deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setSystemConfig(SystemConfig sc, int index) {
		systemConfigs[index] = sc;
	}

	public SystemConfig getSystemConfig(int index) {
		return systemConfigs[index];
	}

	public int getSystemConfigSize() {
		return systemConfigs.length;
	}

	public void setTempAccount(String tempAccount) {
		this.tempAccount = tempAccount;
	}

	public void setTempPassword(String tempPassword) {
		this.tempPassword = tempPassword;
	}

	public int[] getLiveView()
	{
		return liveView;
	}
	
	public void setLiveView(int[] port)
	{
		this.liveView = port;
	}
	
	public int[] getSpc()
	{
		return spc;
	}
	
	public void setSpc(int[] port)
	{
		this.spc = port;
	}
	
	public boolean isSupportHttps(  ) {
		// bit 1 of the capabilities flags HTTPS support
		return ( getCap() & 2 ) != 0;
	}
	
}
