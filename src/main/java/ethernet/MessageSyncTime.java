/*
 * Carries a clock reading as a SYNCTIME message. Built locally, it holds its own creation time in
 * microseconds as an eight-byte payload. When read from a stream, that payload is decoded back
 * into the enclosed time.
 */
package ethernet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.Bin;
import util.Clock;

public class MessageSyncTime extends Message {
	
	private long enclosedTime=0;
	
	public long getEnclosedTime() {
		return enclosedTime;
	}


	// Contructor com parâmetros
	public MessageSyncTime(IPPort srcIPP,byte[] buf) {
		bufferHeader=null;
		bufferPayload=buf;
		sourceIPPort=srcIPP;
		timeStamp=Clock.currentMicros();		
		type=MessageType.SYNCTIME;
		if(buf==null) {
			// With no buffer given, the payload is the creation timestamp itself, encoded as an
			// eight-byte word.
			bufferPayload=Bin.longToQWord(timeStamp);
		}
		// Computed last so that the length field counts the payload just set.
		bufferPrologue=computePrologue();
	}
	
	// Constructor por defecto
	public MessageSyncTime() {
		this(null,null);
	}
	
	@Override
	protected boolean fromInputStream(InputStream is, int size) throws IOException {
		boolean retval=true;
		int nRead=0;
		byte[] data=new byte[size];
		nRead=is.readNBytes(data, 0, data.length);  
		if(nRead <data.length)retval=false;								
		bufferPayload=data;
		bufferHeader=null;
		// Only the receive path fills the enclosed time; messages built by the constructor keep
		// zero.
		enclosedTime=Bin.qWordToLong(data);
		return retval;		
	}

	@Override
	protected void toOutputStream(OutputStream os) throws IOException {		
		// envia el prologo
		if(bufferPrologue!=null) os.write(bufferPrologue,0, bufferPrologue.length); 
		// envia la cabecera 
		if(bufferHeader!=null) os.write(bufferHeader,0,bufferHeader.length);
		// envia elcuerpo
		if(bufferPayload!=null) os.write(bufferPayload,0,bufferPayload.length);								
	}

}
