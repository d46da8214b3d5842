package ethernet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.Bin;
import util.Clock;

/**
 * 
 * Mensajes que se reciben en el proxy-Server y se envian en bruto sin preocuparse por decodificarlos.
 * La función del proxy-server es construir y deconstruir este tipo de mensajes.  Un mensaje proxy-wrapped
 * enviará datos en bruto al cliente que lo recibe.
 * Para construir un mensaje de este tipo se necesita un mensaje orignal , así como
 * la lista de puertos de destino 
 * 
 *  * MessageType.PROXYWRAPPER
	 * Estructura del mensaje
	 *   		totalPayLoadSize unDWord-4 entero positivo largo de «payload» y cabecera del mensaje
	 *   		messageType cByte
	 *   		source IP  4Bytes 255.255.255.255  ffffffff
	 *   		source Port   2Bytes 65535  ffff
	 *   		
	 *   		«Headers»  longitud en càlculo
	 *   
	 *   		targetNumber lWord Número de puertos destino a los que se enviará la trama  65535 ffff
	 *   		targetPort Datos hasta targetNumber lwords con los puertos destino
	 *   		
	 *   		«pay load»  mensaje original completo (prólogo, cabecera y cuerpo)
	*/

public class MessageProxyWrapper extends Message {

	// parametros
	Message originalMessage=null;   	// Mensaje original
	int destPortsList []=null;					// lista de puertos destino

	public Message getOriginalMessage() {
		return originalMessage;
	}

	public int[] getDestPortsList() {
		return destPortsList;
	}

	/**
	 * The header must be computed before the prologue, since the prologue's size field includes
	 * the header length. computePrologue needs a non-null source whenever msg is non-null.
	 */
	public MessageProxyWrapper(IPPort srcIPP,Message msg,int []destPortsLst) {
		type=MessageType.PROXYWRAPPER;
		sourceIPPort=srcIPP;
		originalMessage=msg;
		destPortsList=destPortsLst;
		
		timeStamp=Clock.currentMicros();
		bufferPayload=null;
		if(destPortsList!=null)bufferHeader=computeHeader();
		if(originalMessage!=null)bufferPrologue=computePrologue();
		
		
	}
	
	/**
	 * With all nulls, neither header nor prologue is built here; fromInputStream fills them.
	 */
	public MessageProxyWrapper() {
		this(null,null,null);
	}
	
	
	// Operaciones sobre mensajes
	
	@Override
	public boolean fromInputStream(InputStream is, int size) throws IOException {
		boolean retval=true;
		int nRead=0;
		byte destPortsLengthBuff []=new byte[2];
		byte currentDestPortBuff[]=new byte[2];
		ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
		// Lee tamaño de la lista de puertos de destino
		nRead=is.readNBytes(destPortsLengthBuff, 0, destPortsLengthBuff.length);  
		if(nRead <destPortsLengthBuff.length)return false;
		// The port count is a 2-byte word, so there are at most 65535 entries. The header is 2
		// bytes plus 2 per port.
		final int destPortsLength=Bin.wordToInt(destPortsLengthBuff); 
		headerStream.write(destPortsLengthBuff);
		// Lee la lista de puertos de destino
		destPortsList=new int[destPortsLength];
		for(int i=0;i<destPortsLength;i++) {
			nRead=is.readNBytes(currentDestPortBuff, 0, currentDestPortBuff.length);  
			if(nRead <currentDestPortBuff.length)return false;
			this.destPortsList[i]=Bin.wordToInt(currentDestPortBuff);
			headerStream.write(currentDestPortBuff);			
		}
		bufferHeader=headerStream.toByteArray();
		bufferPayload=null;
		// recibe el mensaje original
		originalMessage=Message.fromInputStream(is);
		return retval;
	}

	@Override
	protected void toOutputStream(OutputStream os) throws IOException {
		// envia el prologo
		if(bufferPrologue!=null) os.write(bufferPrologue,0, bufferPrologue.length);
		// envia la cabecera 
		if(bufferHeader!=null) os.write(bufferHeader,0,bufferHeader.length);
		// envia elcuerpo
		if(originalMessage!=null) originalMessage.toOutputStream(os);		
	}
	
	private byte[] computeHeader() {
		byte retval[]=null;
		ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
		// eescribe tamaño de la lista de puertos de destino
		byte[]destLengthBuff=Bin.intToWord(destPortsList.length);
		headerStream.write(destLengthBuff,0,destLengthBuff.length);
		// escribe la lista de puertos de destino
		for(int i=0;i<destPortsList.length;i++) {
			byte[]currentDestPortBuff=Bin.intToWord(destPortsList[i]);
			headerStream.write(currentDestPortBuff,0,currentDestPortBuff.length);

		}
		retval= headerStream.toByteArray();
		return retval;
		
	}
	
	/**
	 * The size counts this header plus the whole original message. Example: 2 ports give a 6-byte
	 * header, and wrapping a plain message with a 13-byte prologue and a 10-byte payload adds 23,
	 * so the size field is 29.
	 */
	@Override
	public byte[] computePrologue() {
		
		// Lleyendo el cuerpo y la cabecera, prepararemos return valor
		byte[]header=getBufferHeader();
		int headerSize=header!=null ? header.length:0;
		int payLoadSize=0;
		if(originalMessage!=null) {
			if(originalMessage.getBufferPayload()!=null)payLoadSize+=originalMessage.getBufferPayload().length;
			if(originalMessage.getBufferHeader()!=null)payLoadSize+=originalMessage.getBufferHeader().length;
			if(originalMessage.getBufferPrologue()!=null)payLoadSize+=originalMessage.getBufferPrologue().length;		
		}		
		int totalSize=headerSize+payLoadSize;
		// Cálculo de longitud
		byte[] totalSizeBuff=Bin.intToDWord(totalSize);
		// Cálculo de tipo de mensaje.
		MessageType type=getType();
		byte[] typeCodeBuff=new byte[1];
		typeCodeBuff[0]=(byte)type.ordinal();
		// Cálculo de ip de origen
		byte[]  sourceIPBuff=sourceIPPort.getAddress().getAddress();		
		// Cálculo de puerto de origen
		byte[]  sourcePortBuff=Bin.intToWord(sourceIPPort.getPort());
		
		return Bin.concatBuffers(msgFlag,totalSizeBuff,typeCodeBuff,sourceIPBuff,sourcePortBuff);		
	}

	
}
