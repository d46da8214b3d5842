/*
 * Reads a serial port byte by byte at 9600 baud, 8 data bits, 1 stop bit and no parity, and
 * publishes each complete line on topic "GPS01" through a TopicsScope built on a MultiPeer. Lines
 * whose first comma-separated field is "$GPRMC" are also printed field by field. If the port
 * fails, the exception and the matching device paths are printed.
 */
package test;

import dcps.TopicsScope;

import ethernet.MultiPeer;

import java.io.ByteArrayOutputStream;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

public class ComTest {

    public static void main(String[] args) {
    	
    		
    			MultiPeer multiPeer = new MultiPeer();
            	TopicsScope ts = new TopicsScope(multiPeer);
            	dcps.Topic t1 = ts.lookup("GPS01");
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                
                SerialPort serialPort = new SerialPort("/dev/tty.Rikaline-SPP");
                try {
                    serialPort.openPort();//Open serial port
                    serialPort.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);//Set params.
                    boolean flag = true;
                    while(flag){
                    	// The jssc readBytes(1) call blocks until a byte arrives, so buffer always
                    	// holds exactly one byte.
                    	byte[] buffer = serialPort.readBytes(1);
                    	os.write(buffer[0]);
                    	// a line feed ends one NMEA sentence
                    	if(buffer[0]==10)
                    	{
                    		// The whole line, line feed included, is published before it is
                    		// parsed, so subscribers get every sentence and not only $GPRMC ones.
                    		byte[] msgBuffer = os.toByteArray();
                    		t1.publish(msgBuffer);
                    		String msg = new String(msgBuffer);
                    		String[] msgParts = msg.split(",");
                    		if(msgParts[0].contentEquals("$GPRMC"))
                    		{
                    			for(String part : msgParts)
                    				System.out.println("Part: "+part);
                    		}
                    		// Resetting here makes the next sentence start empty; without it each
                    		// publish would also carry all earlier sentences.
                    		os.reset();
                    	}
                    }
                    serialPort.closePort();//Close serial port
                }
                catch (SerialPortException ex) {
                    System.out.println(ex);
                    System.out.println("Available port names in the system:");
                    String[] portNames = SerialPortList.getPortNames("/dev/", java.util.regex.Pattern.compile("tty."));
					for (int i=0;i<portNames.length;i++){
                      System.out.println(portNames[i]);
                     }
                }
    	}
}
