package ethernet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.Bin;
import util.Clock;

/*	  * Estructura del mensaje MessageType.TOPICDATA
	 *   		totalPayLoadSize unDWord-4 entero positivo largo de «payload» y cabecera del mensaje
	 *   		messageType cByte
	 *   		source IP  4Bytes 255.255.255.255  ffffffff
	 *   		source Port   2Bytes 65535  ffff
	 *   		
	 *   		«cabecera»
	 *   		timeStamp qWord micros
	 *   		topicSize lWord  longitud en bytes del topic
	 *   		topic String de bytes para localizar el Topic
	 *   		
	 *   		«pay load»  resto del mensaje
	 *   		payload Bytes crudos  con datos del sensor.
*/
public class MessageTopicData extends Message {
	
	private String topicName=null;

	public String getTopicName() {
		return topicName;
	}
	
	// Construye un mensaje conociendo el origen la informaciòn y el payload en bruto
	public MessageTopicData(IPPort srcIPP,String nam, byte[]bufPay) {
		
		type=MessageType.TOPICDATA;
		sourceIPPort=srcIPP;
		topicName=nam;
		timeStamp=Clock.currentMicros();
		bufferPayload=bufPay;
		// The header is built from timeStamp and topicName, so both are set first. The prologue
		// comes last because its size includes header and payload.
		bufferHeader=computeHeader();
		bufferPrologue=computePrologue();
		
		
	}
	
	// Constructor por defecto del mensaje
	public MessageTopicData() {
		this(null,null,null);
	}
		
	@Override
	protected boolean fromInputStream(InputStream is, int size) throws IOException {		
		boolean retval=true;
		int nRead=0;
		byte nameSizeBuff []=new byte[2];		
		byte timeStampBuff []=new byte [8];
		// lee tiempo de envío
		nRead=is.readNBytes(timeStampBuff, 0,timeStampBuff.length);  
		if(nRead <timeStampBuff.length)return false;		
		timeStamp=Bin.qWordToLong(timeStampBuff);
		// Lee tamaño de identificador global
		nRead=is.readNBytes(nameSizeBuff, 0, nameSizeBuff.length);  
		if(nRead <nameSizeBuff.length) return false;				
		final int nameSize=Bin.wordToInt(nameSizeBuff); 
		// Lee identificador
		byte nameBuff []=new byte[nameSize]; 
		nRead=is.readNBytes(nameBuff, 0, nameBuff.length);  							
		if(nRead <nameBuff.length)return false;				
		// The name is decoded with the platform default charset, the same one getBytes uses when
		// sending, so both ends must agree on it.
		topicName=new String(nameBuff);
		// cálculo de la cabecera
		bufferHeader=Bin.concatBuffers(timeStampBuff,nameSizeBuff,nameBuff);
		//cálculo del cuerpo
		int payloadLength=size-nameSizeBuff.length-nameSize-timeStampBuff.length;
		if(payloadLength<0)return false;
		final byte [] payLoadData=new byte[payloadLength];
		nRead=is.readNBytes(payLoadData, 0, payLoadData.length);
		if(nRead<payLoadData.length)return false;
		bufferPayload=payLoadData;
		// The prologue is rebuilt from the parsed buffers and the source set by the caller,
		// replacing the received one. Its size field comes out equal to size.
		bufferPrologue=computePrologue();		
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
	
	// Calcula la cabecera del mensaje
	private byte[] computeHeader(){
		byte retval[]=null;
		byte[] timeStampBuff=Bin.longToQWord(timeStamp);
		// Without a topic, the header is only the 8-byte timestamp, with no length field.
		if(topicName!=null) {
			byte[]nameBuff=topicName.getBytes();
			final int nameSize=nameBuff.length;
			retval=Bin.concatBuffers(timeStampBuff,Bin.intToWord(nameSize),nameBuff);
		}
		else{
			retval=timeStampBuff;
		}
		return retval;
	}
}
