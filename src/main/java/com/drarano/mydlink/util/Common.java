/*
 * Provides static constants and helpers for the tunnel code: return and state codes, tunnel
 * limits, a level-gated timestamped logger writing through Logers, IP and byte-order conversions,
 * and a flag-selected byte encoder. LOG_LEVEL is a mutable global read on each LOG_ERROR and
 * LOG_DEBUG call. The log methods and emitMessage are synchronized on the class, so one message is
 * formatted and handed on at a time. The conversion helpers differ in byte order, so matched pairs
 * must be used together: BytetoShort with shorttoByte, and intToIp with ipToInt.
 */
package com.drarano.mydlink.util;

import com.drarano.mydlink.controller.IDebugListener;

import java.net.Socket;
import java.util.Calendar;

public class Common {
	
	// Return value
	public static final int SUCCESS 	       = 0;
	public static final int FAILURE 		     = -1;
	
	//Tunnel State
    public static final int TUNNEL_STATE_FREE   = 0;
    public static final int TUNNEL_STATE_USED   = 1;
	
    //Channel state
    public static final long CHANNEL_STATE_INIT = 1;
    public static final long CHANNEL_STATE_DATA = 2;
    public static final long CHANNEL_STATE_EXIT = 3;
 
    //XServer and Relay Server Health
    public static final  int SERVER_STATE_XSERVERFAIL     =  -10;
    public static final  int SERVER_STATE_RELAYFAIL       =  -11;
    
    //Tunnel error code
    public static final int  TUNNEL_ERR_NONE 			  = 0;
    public static final int  TUNNEL_ERR_TUNNELNOTREADY    = 1;
    public static final int  RELAY_ERR_FETCHFAIL          = -20;
    
    //DEBUG Level
    public static final int LOG_LEVEL_NONE  = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_INFO  = 2;
    public static final int LOG_LEVEL_DEBUG = 4;
    /**
     * A message is emitted when its level is at or below this value. The default of 4 lets both
     * LOG_ERROR (1) and LOG_DEBUG (4) through, and 0 silences both.
     */
    public static int LOG_LEVEL = LOG_LEVEL_DEBUG;
   
    public static IDebugListener debugListener = null;
    
    
    //Set the total tunnel number open to use
    public static final int MAX_TUNNEL_NUM = 10;
    public static final int MAX_CHANNEL_NUM = 30;

    public static final int ERR_TUNNEL_FULL = -10;
    public static final int ERR_TUNNEL_STOP = -111;
    public static final int ERR_TUNNEL_STOPRELAY = -112;
    
	// Convert IP address from int to string
	public static String intToIp(int inet) {
		String ipstr = new StringBuilder().append(((inet >> 24) & 0xff)).append(".")
				   						.append(((inet >> 16) & 0xff)).append(".")
				   						.append(((inet >> 8) & 0xff)).append(".")
				   						.append(((inet >> 0) & 0xff)).toString();
		return ipstr;
	}
	
	public static String intToIpNew(int inet) {
		String ipstr = new StringBuilder().append(((inet >> 0) & 0xff)).append(".")
				.append(((inet >> 8) & 0xff)).append(".")
				.append(((inet >> 16) & 0xff)).append(".")
				.append(((inet >> 24) & 0xff)).toString();
		return ipstr;
	}
    
	//Convert ip string to integer
	public static Long ipToInt(String addr) {
      String[] addrArray = addr.split("\\.");
      long num = 0;
      for(int i=0;i<addrArray.length;i++) {
          int power = 3-i;
          num += ((Integer.parseInt(addrArray[i])%256 * Math.pow(256,power)));
      }
      return num;
  } 
	
	public static int htonl(int n) {
		// Swaps the 16-bit halves, then the bytes within each half, which reverses all four bytes
		// whatever the host order: 0x01020304 becomes 0x04030201.
		int i = ((0xffff0000 & n) >>> 16) | (0x0000ffff & n) << 16;
		
		return ((0xff00ff00 & i) >>> 8) | (0x00ff00ff & i) << 8;	
	}
	
	private static synchronized void emitMessage(String message) {
		   // Prefixes a local timestamp of year-month-day and hours:minutes:seconds.
		   String tstamp = String.format("[%1$tY-%1$tm-%1$td %1$tT] ", Calendar.getInstance());
		   Logers.d(tstamp+message);
		
    }
 
	public static void setLogLevel(int logLevel) {
	   LOG_LEVEL = logLevel;
	}
	
	public static synchronized void LOG_ERROR(String classname, String funcname, Exception e) {
		if (LOG_LEVEL_ERROR <= LOG_LEVEL) {
			// Only the top stack frame's line number and method name are logged; a null message
			// prints as "null".
			emitMessage("["+ classname + "][" + funcname + "] Error=" + e.getMessage() +
							", " + e.getStackTrace()[0].getLineNumber() + 
							":"  + e.getStackTrace()[0].getMethodName());
   	   }
	}
 

	public static synchronized void LOG_DEBUG(String classname, String funcname, String debugInfo) {
		
		if (LOG_LEVEL_DEBUG <= LOG_LEVEL) {
			emitMessage("[" + classname + "]" +
					                            "[" + funcname  + "]" + debugInfo);
		}
		
	}
	
	public static int countdownsleep(int sec) {
		// Sleeps in whole-second steps. An interrupt is printed and the loop keeps going, and a
		// sec of 0 or less returns at once.
		for (int i=0; i<sec; i++) 
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
		return 0;
	}
	
	public static void DebugSocket(String str ,Socket s){
		// debug socket connect state
    	try {
    		// Any exception is caught and logged without detail, such as a null socket, or an
    		// unconnected socket whose remote address is null.
    		LOG_DEBUG("DebugSocket",
    			str,
    			s.getLocalSocketAddress().toString() + 
    			"to" + 
    			s.getRemoteSocketAddress().toString() + 
    			" isClosed = " + s.isClosed() );
    	} catch(Exception ex) {		
    		Logers.d( " debug socket error null @@" );
    	}
	}
	
    /*
    * encode random key generator
    * input parameters:
    * 	value : random generated byte (0~255)
    * 	array : encoded output data with initial size of 4
    * 	flag   : encoding method (number 1~8)
    * return : 0 on success, -1 for an unknown flag
    */
	public static int EncodeValue (byte value, byte[] array, int flag) {
    	
    	// Treat the byte as unsigned
    	int temp;
    	// Maps the signed byte to 0..255; -1 becomes 255.
    	if (value < 0)
    		temp = 256 + value;
    	else
    		temp = value;
    	
    	int round = 0;  
    	// Each case fills array[0..3] from a fixed formula on temp, and byteValue keeps only the
    	// low 8 bits. For flag 1 and temp 2, array[0] is (4*1234+2)%256 = 4938%256 = 74.
    	switch(flag) {
    	case 1:
    		array[0] = new Double(((temp*temp)*1234+temp)%256).byteValue();
    		array[1] = new Double(((temp*temp)*5678+temp)%256).byteValue();
    		array[2] = new Double(((temp*temp)*7890+temp)%256).byteValue();
    		array[3] = new Double(((temp*temp)*1357+temp)%256).byteValue();
    		round = 1;
        	break;
        	
    	case 2:
    		array[0] = new Double(((temp*temp)+1234)*3421%256).byteValue();
    		array[1] = new Double(((temp*temp)+5678)*2413%256).byteValue();
    		array[2] = new Double(((temp*temp)+7890)*7893%256).byteValue();
    		array[3] = new Double(((temp*temp)+1357)*7315%256).byteValue();
    		round = 1;
    		break;
    	
    	case 3:
    		// The int products here and in case 6 can exceed the int range and wrap. % of a
    		// negative int is negative, and byteValue keeps its low 8 bits.
    		array[0] = new Integer(new Double(temp*temp).intValue()*65536%255).byteValue();
    		array[1] = new Integer(new Double(temp*temp*temp).intValue()*5536%255).byteValue();
    		array[2] = new Integer(new Double(temp*temp).intValue()*6536%255).byteValue();
    		array[3] = new Integer(new Double(temp*temp*temp).intValue()*60536%255).byteValue();
    		round = 1;
    		break;
    		
    	case 4:
    		array[0] = new Integer(new Double((temp*temp*temp)*7+12345).intValue()%234).byteValue();
    		array[1] = new Integer(new Double((temp*temp*temp)*57+56789).intValue()%222).byteValue();
    		array[2] = new Integer(new Double((temp*temp*temp)*13+1254).intValue()%253).byteValue();
    		array[3] = new Integer(new Double((temp*temp*temp)*27+5566).intValue()%256).byteValue();
    		round = 1;
    		break;
    	
    	case 5:
    		array[0] = new Integer(new Double(3.1415*temp+12345).intValue()%256).byteValue();
    		array[1] = new Integer(new Double(3.1415*temp+65536).intValue()%256).byteValue();
    		array[2] = new Integer(new Double(3.1415*temp+77889).intValue()%255).byteValue();
    	    array[3] = new Integer(new Double(3.1415*temp+98764).intValue()%251).byteValue();
    	    round = 1;
    	    break;
    	    
    	case 6:
    		array[0] = new Integer(new Integer(new Double((temp*temp)).intValue()*65536).intValue()%123).byteValue();
    		array[1] = new Integer(new Integer(new Double((temp*temp)).intValue()*65536).intValue()%89).byteValue();
    		array[2] = new Integer(new Integer(new Double((temp*temp)).intValue()*65536).intValue()%174).byteValue();
    		array[3] = new Integer(new Integer(new Double((temp*temp)).intValue()*65536).intValue()%56).byteValue();
    		round = 1;
    		break;
    	    
    	case 7:
    		array[0] = new Integer(new Double((temp*temp*temp)+123).intValue()%231).byteValue();
    		array[1] = new Integer(new Double((temp*temp*temp)+457).intValue()%220).byteValue();
    		array[2] = new Integer(new Double((temp*temp*temp)+193).intValue()%255).byteValue();
    		array[3] = new Integer(new Double((temp*temp*temp)+102).intValue()%135).byteValue();
    		round = 1;
    		break;
    		
    	case 8:
    		array[0] = new Integer(new Double(3.1415*temp+2567.5).intValue()%134).byteValue();
    		array[1] = new Integer(new Double(5.1415*temp+8932.5).intValue()%255).byteValue();
    		array[2] = new Integer(new Double(7.1415*temp+7812.5).intValue()%230).byteValue();
    		array[3] = new Integer(new Double(9.1415*temp+8764.5).intValue()%255).byteValue();
    		round = 1;
    		break;
    	}
    	
    	// round is set only by a matching case, so an unrecognised flag leaves array untouched.
    	if (round == 1)
    		round = 0;
    	else round = -1;
    	
    	return round;
    }
    
    // Convert 2 bytes to short
    public static short BytetoShort(byte[] b) {   
        // Little-endian: b[0] is the low byte and b[1] the high one, so {0x34, 0x12} gives 0x1234.
        short retVal=(short) (b[1]<<8 | (b[0] & 0xff));   
        return retVal;   
    }

    // Convert 4 bytes to int
    public static int BytetoInt(byte[] b) {   
        int value= 0;   
        for (int i = 0; i < 4; i++) {   
            // Big-endian: b[0] is shifted by 24, so {1,2,3,4} gives 0x01020304. The mask stops
            // sign extension of negative bytes.
            int shift= (4 - 1 - i) * 8;   
            value +=(b[i] & 0x000000FF) << shift;   
        }   
        return value;   
    }
    
    // Convert short to 2 bytes
    public static byte[] shorttoByte(short b)  {   
        byte[] byteShort = new byte[2];
        // Low byte first, the inverse of BytetoShort: 0x1234 gives {0x34, 0x12}.
        byteShort[0] = (byte) b;
        byteShort[1] = (byte) (b >>> 8);
        return byteShort;
    }
   
    
    
}
