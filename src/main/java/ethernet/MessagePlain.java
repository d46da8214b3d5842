package ethernet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.Clock;

/**
 * Mensaje no interpretable unicamente sirve para ser enviado a través de la red
 *
 */
public class MessagePlain extends Message {

	// Constructor con parametros.
	public MessagePlain(IPPort srcIPP,byte[] buf ) {
		// The whole body is payload and no header is ever produced, so the size field equals the
		// payload length.
		bufferHeader=null;
		bufferPayload=buf;
		timeStamp=Clock.currentMicros();
		type=MessageType.PLAIN;
		sourceIPPort=srcIPP;
		bufferPrologue=computePrologue();
	}

	// Constructor por defecto.
	public MessagePlain() {
		this(null,null);
	}
	
	
	@Override
	protected boolean fromInputStream(InputStream is, int size) throws IOException {
		boolean retval=true;
		int nRead=0;
		// The caller has already bounded size, so this allocation is at most 16 MiB. A short read
		// returns false and the caller throws an IOException.
		byte[] data=new byte[size];
		nRead=is.readNBytes(data, 0, data.length);  
		if(nRead <data.length)retval=false;											
		bufferPayload=data;
		bufferHeader=null;
		return retval;		
	}

	@Override
	protected void toOutputStream(OutputStream os) throws IOException {
		// envia el prologo
		if(bufferPrologue!=null) os.write(bufferPrologue,0, bufferPrologue.length);
		// envia el cuerpo
		if(bufferPayload!=null) os.write(bufferPayload,0, bufferPayload.length);	
	}
}
