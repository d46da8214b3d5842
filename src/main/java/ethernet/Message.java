package ethernet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import util.Bin;

/**
 * Base of all framed messages. On the wire each one starts with a 13-byte prologue: 2 flag bytes,
 * a 4-byte size, 1 type byte, a 4-byte IPv4 source and a 2-byte source port. Header and payload
 * follow, and their combined length is the size field.
 */
public abstract class Message {
	public IPPort getSourceIPPort() {
		return sourceIPPort;
	}
	
	
	public byte[] getBufferPayload() {
	return bufferPayload;
}

public byte[] getBufferHeader() {
	return bufferHeader;
}

public byte[] getBufferPrologue() {
	return bufferPrologue;
}	
	


	public long getTimeStamp() {
	return timeStamp;
}

	public MessageType getType() {
	return type;
}


	/**
	 * The ordinal of each constant is the type code on the wire, so reordering or inserting
	 * constants changes the protocol. New types go at the end.
	 */
	public enum MessageType{
		PLAIN,TOPICDATA,TOPICLINKS,SYNCTIME,PROXYWRAPPER		
	}
	
	// Datos que contendrá un mensaje
	
	protected static byte[]msgFlag={0xF,0x1};		// Flag que preceden a todos los mensajes
	/**
	 * The cap is 16 MiB (16777216 bytes). It is checked before any buffer of the declared size is
	 * allocated.
	 */
	private static final int MAX_MESSAGE_SIZE = 16 * 1024 * 1024;	// Longitud máxima aceptada del resto del mensaje
	
	protected byte[] bufferPrologue=null;				// Datos para enviar por la red ajenos al mensaje:
														// 			flag de mensaje,
														//			longitud del mensaje
														//			origen del mensaje
														//			tipo de mensaje
	
	protected byte[] bufferHeader=null; 				// Cabecera del mensaje para enviar por la red
	
	protected  byte[] bufferPayload=null;				// Datos propiamente dichos del mensaje.
														// Se utilizan en bruto para grabar cuando se reciba.
														// Se pueden utilizar para volcar cuando se envie.
	
	protected long timeStamp=0;							// Tiempo de creación del mensaje.
	protected  MessageType type=MessageType.PLAIN;	
	protected IPPort sourceIPPort=null;					//Origen del mensaje
	
	/**
	 * Manejadores de mensaje
	 */
	
	// Envia a través de un Stream el mensaje
	// Este método es el que hay que redefinir para crear un nuevo tipo de mensaje
	
	protected abstract void toOutputStream(OutputStream os) throws IOException ;
	
	// Recibe a través de un Stream el mensaje a partir del cuerpo
	// Este método es el que hay que redefinir para crear un nuevo tipo de mensaje
	
	protected abstract boolean fromInputStream(InputStream is, int size) throws IOException;
	
	/**
	 * Métodos de clase
	 * @throws IOException 
	 */
	
	// Recibimos un mensaje desde un inputStream
	public static Message fromInputStream(InputStream is) throws IOException{
		int nRead=0;		
		byte flagBuff []=new byte[2];
		byte totalSizeBuff []=new byte[4];		
		byte typeCodeBuff []=new byte[1];
		byte sourceIPBuff []=new byte[4];
		byte sourcePortBuff []=new byte[2];
		Message m=null;
		// Recibe los datos en bruto
		nRead=is.readNBytes(flagBuff, 0, flagBuff.length);  						// flag del mensaje
		if(nRead <flagBuff.length)throw new IOException();
		if(flagBuff[0]!=msgFlag[0] || flagBuff[1]!=msgFlag[1])throw new IOException();
		
		nRead=is.readNBytes(totalSizeBuff, 0, totalSizeBuff.length);						// longitud del mensaje
		if(nRead <totalSizeBuff.length)throw new IOException();		
		nRead=is.readNBytes(typeCodeBuff, 0, typeCodeBuff.length);  					// tipo de mensaje
		if(nRead <typeCodeBuff.length)throw new IOException();		
		nRead=is.readNBytes(sourceIPBuff, 0, sourceIPBuff.length);  					// ip origen
		if(nRead <sourceIPBuff.length)throw new IOException();		
		nRead=is.readNBytes(sourcePortBuff, 0, sourcePortBuff.length);  					// puerto origen
		if(nRead <sourcePortBuff.length)throw new IOException();
		
		// Prepara los datos
		
		int size=Bin.dWordToInt(totalSizeBuff);		// Calcula la dimension del resto el mensaje
		// This check must stay before the subclass read, which allocates size bytes.
		if(size<0 || size>MAX_MESSAGE_SIZE)throw new IOException();
		MessageType type=null;							// Decodifica el tipo de mensaje.
		try {
			// A type byte above 127 is negative as a Java byte. Both out-of-range cases land in
			// the catch and become an IOException.
			type=MessageType.values()[typeCodeBuff[0]];
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IOException();
		}
		
		// getByAddress with 4 bytes yields an IPv4 address, so only IPv4 sources fit this field.
		InetAddress sourceIP=InetAddress.getByAddress(sourceIPBuff);
		int sourcePort=Bin.wordToInt(sourcePortBuff);
		
		// Every constant has a case, so m is never null below. A new MessageType needs a case
		// here.
		switch(type) {
			case PLAIN: 		m=new MessagePlain();				break;
			case TOPICDATA: 	m=new MessageTopicData();			break; 
			case TOPICLINKS:  	m=new MessageTopicLinks();			break; 
			case SYNCTIME:   	m=new MessageSyncTime();			break; 
			case PROXYWRAPPER:  m=new MessageProxyWrapper(); 		break; 
		}		
		
		 // This is set before the body is read because some subclasses recompute the prologue from
		 // it while parsing.
		 m.sourceIPPort =new IPPort(sourceIP,sourcePort);
		
		// Guarda las cabeceras y prologo del mensaje
		
		m.bufferPrologue=Bin.concatBuffers(flagBuff,totalSizeBuff,typeCodeBuff,sourceIPBuff,sourcePortBuff);
		// Rellena el cuerpo del mensaje
		boolean success=m.fromInputStream(is,size);
		if(!success)throw new IOException();
		return m;
	}

	//	Calcula el prologo del mensaje con todos los campos necesarios para
	//	procesar y transmitir mensajes
	
	public byte[]  computePrologue(){
		// Lleyendo el cuerpo y la cabecera, prepararemos return valor
		byte[]payLoad=getBufferPayload();
		byte[]header=getBufferHeader();
		// An absent header or payload counts as zero length. Example: no header and a 10-byte
		// payload give a size field of 10.
		int payLoadSize=payLoad!=null?payLoad.length:0;
		int headerSize=header!=null ? header.length:0;
		int totalSize=headerSize+payLoadSize;
		// Cálculo de longitud
		byte[] totalSizeBuff=Bin.intToDWord(totalSize);
		// Cálculo de tipo de mensaje.
		MessageType type=getType();
		byte[] typeCodeBuff=new byte[1];
		typeCodeBuff[0]=(byte)type.ordinal();
		// Cálculo de ip de origen
		byte[]  sourceIPBuff=sourceIPPort!=null? sourceIPPort.getAddress().getAddress() :new byte[0];		
		// Cálculo de puerto de origen
		byte[]  sourcePortBuff=sourceIPPort!=null? Bin.intToWord(sourceIPPort.getPort()) :new byte[0];
		
		return Bin.concatBuffers(msgFlag,totalSizeBuff,typeCodeBuff,sourceIPBuff,sourcePortBuff);		
	}

}
