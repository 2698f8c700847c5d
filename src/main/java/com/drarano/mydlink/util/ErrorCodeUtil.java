/*
 * Defines the integer codes the app uses to report failures, and builds a printable error tag from
 * them. The event codes come in groups for login, camera, NVR, router and tunnel. Device-property
 * and tunnel-type values are single bits, controller values are plain numbers, and sub codes
 * refine an event code. getErrorCode joins one value from each kind into a hex tag. LastErrorCode
 * and LastSubErrorCode are static fields that hold the most recent code pair for any caller to
 * read.
 */
package com.drarano.mydlink.util;

public class ErrorCodeUtil {

	/**
	 * Login events are numbered 1 to 11. Each of the groups below also starts at 1, so an event
	 * number alone does not tell which group it came from; the group has to be known from context.
	 */
	public static final int EC_MSI_EVENT_LOGIN_EMPTY_IDPASS = 1;
	public static final int EC_MSI_EVENT_LOGIN_NETWORK_NOT_READY = 2;
	public static final int EC_MSI_EVENT_LOGIN_SUCCESS = 3;
	public static final int EC_MSI_EVENT_LOGIN_NO_DEVICE = 4;
	public static final int EC_MSI_EVENT_LOGIN_BAD_HTTP_RESPONSE = 5;
	public static final int EC_MSI_EVENT_LOGIN_AUTH_FAIL = 6;
	public static final int EC_MSI_EVENT_LOGIN_API_ERROR = 7;
	public static final int EC_MSI_EVENT_LOGIN_MESSAGE = 8;
	public static final int EC_MSI_EVENT_LOGIN_FAIL = 9;
	public static final int EC_MSI_EVENT_LOGIN_NEW_VERSION_APP = 10;
	public static final int EC_MSI_EVENT_LOGIN_PARAM_READY = 11;

	/**
	 * Video, audio and config each use the same five states in the same order, offset by 0, 5 and
	 * 10. For example, timeout is 4 for video, 9 for audio and 14 for config.
	 */
	public static final int EC_MSI_EVENT_CAM_VIDEO_DISCONNECTED = 1;
	public static final int EC_MSI_EVENT_CAM_VIDEO_CONNECTING = 2;
	public static final int EC_MSI_EVENT_CAM_VIDEO_CONNECTED = 3;
	public static final int EC_MSI_EVENT_CAM_VIDEO_TIMEOUT = 4;
	public static final int EC_MSI_EVENT_CAM_VIDEO_ERROR = 5;
	public static final int EC_MSI_EVENT_CAM_AUDIO_DISCONNECTED = 6;
	public static final int EC_MSI_EVENT_CAM_AUDIO_CONNECTING = 7;
	public static final int EC_MSI_EVENT_CAM_AUDIO_CONNECTED = 8;
	public static final int EC_MSI_EVENT_CAM_AUDIO_TIMEOUT = 9;
	public static final int EC_MSI_EVENT_CAM_AUDIO_ERROR = 10;
	public static final int EC_MSI_EVENT_CAM_CONFIG_DISCONNECTED = 11;
	public static final int EC_MSI_EVENT_CAM_CONFIG_CONNECTING = 12;
	public static final int EC_MSI_EVENT_CAM_CONFIG_CONNECTED = 13;
	public static final int EC_MSI_EVENT_CAM_CONFIG_TIMEOUT = 14;
	public static final int EC_MSI_EVENT_CAM_CONFIG_ERROR = 15;
	public static final int EC_MSI_EVENT_CAM_ERROR_PARAMETER = 16;
	public static final int EC_MSI_EVENT_CAM_NOTIFY = 17;

	/**
	 * NVR events are numbered 1 to 10 and overlap the numbers of the login and camera groups.
	 */
	public static final int EC_MSI_EVENT_NVR_LOGIN_OK = 1;
	public static final int EC_MSI_EVENT_NVR_VERSION_NOT_SUPPORT = 2;
	public static final int EC_MSI_EVENT_NVR_GET_DEVICE_STATUS_FAIL = 3;
	public static final int EC_MSI_EVENT_NVR_TIMEOUT = 4;
	public static final int EC_MSI_EVENT_NVR_LOGIN_FAIL = 5;
	public static final int EC_MSI_EVENT_NVR_PLAY_FAIL = 6;
	public static final int EC_MSI_EVENT_NVR_STOP_FAIL = 7;
	public static final int EC_MSI_EVENT_NVR_CONTROL_SESSION_ERROR = 8;
	public static final int EC_MSI_EVENT_NVR_STREAM_SESSION_ERROR = 9;
	public static final int EC_MSI_EVENT_NVR_UNEXPECTED_ERROR = 10;

	/**
	 * Router events are numbered 1 to 7.
	 */
	public static final int EC_MSI_EVENT_ROUTER_CONNECTING = 1;
	public static final int EC_MSI_EVENT_ROUTER_CONNECTED = 2;
	public static final int EC_MSI_EVENT_ROUTER_TIMEOUT = 3;
	public static final int EC_MSI_EVENT_ROUTER_ERROR = 4;
	public static final int EC_MSI_EVENT_ROUTER_DISCONNECTED = 5;
	public static final int EC_MSI_EVENT_ROUTER_ERROR_PARAMETER = 6;
	public static final int EC_MSI_EVENT_ROUTER_TEST_EMAIL_FINISH = 7;

	/**
	 * Tunnel events are numbered 1 to 10; READY is the highest value, not 1.
	 */
	public static final int EC_MSI_EVENT_TUNNEL_UNEXPECTED_ERROR = 1;
	public static final int EC_MSI_EVENT_TUNNEL_ADD_DEVICE_FAIL = 2;
	public static final int EC_MSI_EVENT_TUNNEL_TIMEOUT = 3;
	public static final int EC_MSI_EVENT_TUNNEL_EXCEED_MAX_CONNS = 4;
	public static final int EC_MSI_EVENT_TUNNEL_RELAY_OVERLOAD = 5;
	public static final int EC_MSI_EVENT_TUNNEL_DEVICE_MISS_TSA = 6;
	public static final int EC_MSI_EVENT_TUNNEL_SIGNALING_CONN_ERROR = 7;
	public static final int EC_MSI_EVENT_TUNNEL_RELAY_CONN_ERROR = 8;
	public static final int EC_MSI_EVENT_TUNNEL_RELAY_EXPIRED = 9;
	public static final int EC_MSI_EVENT_TUNNEL_READY = 10;

	/**
	 * This is a single static slot shared by every caller, so each set overwrites the previous
	 * value. Because the field is public, it can also be written without going through the setter.
	 */
	public static int LastErrorCode;
	/**
	 * This pairs with LastErrorCode but is set separately, so both need to be set for the pair to
	 * match.
	 */
	public static int LastSubErrorCode;

	// Version
	public static final int CURRENT_VERSION = 0x01;
	// Device Property
	public static final int DP_NONE = 0x00;
	/**
	 * Each device property is one distinct bit, from 0x01 up to 0x800, so several can be ORed
	 * together. For example, DP_MAC | DP_LOCAL_IP = 0x14, which getErrorCode prints as "14".
	 */
	public static final int DP_MYDLINK_NO = 0x01;
	public static final int DP_AUTH_KEY = 0x02;
	public static final int DP_MAC = 0x04;
	public static final int DP_CAPABILITY = 0x08;
	public static final int DP_LOCAL_IP = 0x10;
	public static final int DP_LOCAL_HTTP_PORT = 0x20;
	public static final int DP_LOCAL_HTTPS_PORT = 0x40;
	public static final int DP_EXTERNAL_IP = 0x80;
	public static final int DP_EXTERNAL_HTTP_PORT = 0x100;
	public static final int DP_EXTERNAL_HTTPS_PORT = 0x200;
	public static final int DP_EXTERNAL_LIVEVIEW_PORT = 0x400;
	public static final int DP_EXTERNAL_PLAYBACK_PORT = 0x800;

	// Tunnel type
	public static final int TT_LOCAL = 0x01;
	/**
	 * Tunnel types are also one-bit values (1, 2 and 4), like the device-property flags.
	 */
	public static final int TT_UPNP = 0x02;
	public static final int TT_RELAY = 0x04;

	// Controller
	public static final int LOGIN_CONTROLLER = 0x01;
	/**
	 * Controllers are numbered 1 to 5 in sequence, not as bits, so ORing two of them gives another
	 * controller's value. For example, 1 | 2 equals NVR_CONTROLLER.
	 */
	public static final int TUNNEL_CONTROLLER = 0x02;
	public static final int NVR_CONTROLLER = 0x03;
	public static final int ROUTER_CONTROLLER = 0x04;
	public static final int IPCAM_CONTROLLER = 0x05;

	// Sub error code
	public static final int SUB_NONE = 0x00;
	/**
	 * These are the general sub codes; 0 means there is no sub code.
	 */
	public static final int SUB_READ_TIMEOUT = 0x01;
	public static final int SUB_WRITE_TIMEOUT = 0x02;
	public static final int SUB_OTHER_ERROR = 0x03;

	// Sub error code for login
	public static final int SUB_WRONG_ACCOUNT_OR_PASSWORD = 0x01;
	/**
	 * The login sub codes reuse the values 1 and 2 from the general set, so a sub code is read
	 * against its event code.
	 */
	public static final int SUB_CANNOT_GETCAMERA_PROFILE_LOGIN = 0x02;

	// Sub error code for ModelName
	public static final int SUB_MODEL_NAME = 0x02;

	// Sub error code for Online status
	public static final int SUB_ONLINE_STATUS = 0x01;

	// Sub error code for NVR
	public static final int SUB_REQUEST_SESSION_READ_TIMEOUT = 0x01;
	/**
	 * Request-session and streaming-session failures use values 1 to 3 and 4 to 6, each in the
	 * order read timeout, write timeout, other.
	 */
	public static final int SUB_REQUEST_SESSION_WRITE_TIMEOUT = 0x02;
	public static final int SUB_REQUEST_SESSION_OTHER_ERROR = 0x03;
	public static final int SUB_STREAMING_SESSION_READ_TIMEOUT = 0x04;
	public static final int SUB_STREAMING_SESSION_WRITE_TIMEOUT = 0x05;
	public static final int SUB_STREAMING_SESSION_OTHER_ERROR = 0x06;
	/**
	 * The describe, setup and play profile failures reuse 1 to 3, which are the same numbers as
	 * the request-session sub codes above.
	 */
	public static final int SUB_DESCRIBE_THE_PROFILE_OF_DEVICE_FAIL = 0x01;
	public static final int SUB_SETUP_THE_PROFILE_OF_DEVICE_FAIL = 0x02;
	public static final int SUB_PLAY_THE_PROFILE_OF_DEVICE_FAIL = 0x03;

	// Sub error code for Tunnel
	public static final int SUB_TSA_LIBRARY_CANNOT_CREATE = 0x01;
	/**
	 * Several tunnel sub codes share a value; for example, 0x02 is both
	 * FAIL_TO_CONNECT_TO_RELAY_SERVER and TUNNEL_ESTABLISHMENT_TIMEOUT. A printed sub code
	 * therefore cannot be mapped back to a single constant by its value alone.
	 */
	public static final int SUB_FAIL_TO_CONNECT_TO_RELAY_SERVER = 0x02;
	public static final int SUB_TUNNEL_ESTABLISHMENT_TIMEOUT = 0x02;
	public static final int SUB_GOT_FAIL_RESPONSE_FROM_SIGNALING_SERVER = 0x05;
	public static final int SUB_DONNOT_SEND_TSA_TRIGGER_TO_SIGNALING_SERVER = 0x01;
	public static final int SUB_DEVICE_NOT_READY_FOR_RELAY = 0x01;
	public static final int SUB_FAIL_IN_RELAY_AUTH_REQ = 0x03;
	public static final int SUB_FAIL_IN_RELAY_AUTH_RES = 0x04;
	public static final int SUB_FAIL_IN_RELAY_FETCH_REQ = 0x05;
	public static final int SUB_FAIL_IN_RELAY_FETCH_RES = 0x06;
	public static final int SUB_FAIL_IN_RELAY_TUNNEL_KEY_REQ = 0x08;
	public static final int SUB_FAIL_IN_RELAY_TUNNEL_KEY_RES = 0x09;
	public static final int SUB_INVALID_BROWSER_ID_RETURNED_FROM_SERVER = 0x03;
	public static final int SUB_INVALID_DEVICE_ID_RETURNED_FROM_SERVER = 0x04;
	
	// Sub error code for Tunnel
		public static final int SUB_INVALID_RELAY_IP_RETURNED_FROM_SERVER = 0x02;
		/**
		 * The relay failure steps continue from TUNNEL_KEY_RES (0x09) up to 0x11, and ADOPT_CH
		 * fills the unused 0x07.
		 */
		public static final int SUB_FAIL_IN_RELAY_V_CHANNELS_MAX_NUMBER = 0x0a;
		public static final int SUB_FAIL_IN_RELAY_TUNNEL_INIT = 0x0b;
		public static final int SUB_FAIL_IN_RELAY_HTTP_TUNNEL_INIT = 0x0c;
		public static final int SUB_FAIL_IN_RELAY_HTTP_TUNNEL_AUTH = 0x0d;
		public static final int SUB_FAIL_IN_RELAY_HTTP_TUNNEL_PAIR = 0x0e;
		public static final int SUB_FAIL_IN_RELAY_HTTP_TUNNEL_KEY_REQ = 0x0f;
		public static final int SUB_FAIL_IN_RELAY_HTTP_TUNNEL_KEY_RES = 0x10;
		public static final int SUB_FAIL_IN_RELAY_TUNNEL_DATA = 0x11;
		public static final int SUB_FAIL_IN_RELAY_ADOPT_CH = 0x07;

	// Sub error code for Router
	public static final int SUB_FAIL_TO_CONNECT_TO_SIGNALING_SERVER = 0x06;

	/**
	 * Each argument is printed as uppercase hex without padding, in the order given, after a
	 * leading space and inside parentheses. For example, getErrorCode(1, TT_RELAY,
	 * TUNNEL_CONTROLLER, EC_MSI_EVENT_TUNNEL_TIMEOUT, 2, DP_AUTH_KEY | DP_MAC) returns "
	 * (1_4_2_3_2_6)", and 0x400 would print as "400".
	 */
	public static String getErrorCode(int version, int Tunnel_Type,
			int Module, int error_Code, int SubError_Code, int Device_Property) {
		return String.format(" (%X_%X_%X_%X_%X_%X)", version, Tunnel_Type,
				Module, error_Code, SubError_Code, Device_Property);
	}

	public static int getLastSubErrorCode() {
		return LastSubErrorCode;
	}

	public static void setLastSubErrorCode(int lastSubErrorCode) {
		LastSubErrorCode = lastSubErrorCode;
	}

	public static int getLastErrorCode() {
		return LastErrorCode;
	}

	/**
	 * This is the only shown setter for the error code; nothing resets it between errors.
	 */
	public static void setLastErrorCode(int lastErrorCode) {
		LastErrorCode = lastErrorCode;
	}

}
