/*
 * Builds and parses TOPICLINKS messages carrying one of three commands and a list of topic names.
 * The header is one byte holding the command's ordinal. The payload is a run of topics, each a
 * two-byte length followed by its bytes. The constructor computes payload and header before the
 * prologue so its length field counts both, while fromInputStream rebuilds both buffers from the
 * stream.
 */
package ethernet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import util.Bin;
import util.Clock;

public class MessageTopicLinks extends Message {

	public enum CommandType{
		ASKTOPICS,SUSCRIBE,UNSUSCRIBE		
	}
	
	private ArrayList<String> topics=null;
	private CommandType  command=null;

	
	public ArrayList<String> getTopics() {
		return topics;
	}

	public CommandType getCommand() {
		return command;
	}
	
	// Contructor por defecto
	public MessageTopicLinks() {
		this(null,null,null);		
	}
	
	public MessageTopicLinks(IPPort srcIPP,CommandType cmd,ArrayList<String>topicList) {

		type=MessageType.TOPICLINKS;
		sourceIPPort=srcIPP;
		topics=topicList;
		command=cmd;
		timeStamp=Clock.currentMicros();
		if(topicList!=null)bufferPayload=computePayLoad();  
		// Header and payload stay null when their inputs are null, and computePrologue then counts
		// them as zero length.
		if(command!=null)bufferHeader=computeHeader();
		bufferPrologue=computePrologue();	
	}
	
	
	@Override
	protected boolean fromInputStream(InputStream is, int size) throws IOException {
		boolean retval=true;
		int nRead=0;
		int countRead=0;
		byte commandBuff[]=new byte[1];
		// Lee comando
		nRead=is.readNBytes(commandBuff, 0, commandBuff.length);  
		if(nRead <commandBuff.length)return false;	
		countRead+=nRead;
		bufferHeader=commandBuff;
		try{
			// The byte indexes the enum's ordinals: 0 to 2 pick a command, while anything else,
			// including a negative byte, becomes an IOException.
			command=CommandType.values()[commandBuff[0]];
		}catch(ArrayIndexOutOfBoundsException e) {throw new IOException();}
		
		// Lee topics
		topics=new ArrayList<String>();
		byte nameSizeBuff []=new byte[2];
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// countRead already includes the command byte, so for size 10 holding topics "ab" and
		// "xyz" the loop reads 1, then 2+2, then 2+3, and stops at 10; size 1 gives an empty list.
		while(countRead<size) {
			// Lee el tamaño del topic actual
			nRead=is.readNBytes(nameSizeBuff, 0, nameSizeBuff.length);  
			if(nRead <nameSizeBuff.length) return false;	
			countRead+=nRead;
			// Each length and name is copied into os so bufferPayload reproduces the received
			// bytes exactly.
			os.write(nameSizeBuff);
			final int nameSize=Bin.wordToInt(nameSizeBuff);
			// Lee el topic actual
			byte nameBuff[]=new byte[nameSize];
			nRead=is.readNBytes(nameBuff, 0, nameBuff.length );
			if(nRead<nameBuff.length)return false;
			countRead+=nRead;
			os.write(nameBuff);
			topics.add(new String(nameBuff));			
		}
		bufferPayload=os.toByteArray();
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
	
	// Calcula el cuerpo del mensaje
	private byte[] computePayLoad() {		
		byte retval[]=null;		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for(int i=0;i<topics.size();i++) {
			byte[]nameBuff=topics.get(i).getBytes();
			// Lengths are written as two-byte words, matching the two bytes read back per topic.
			byte nameSizeBuff[]=Bin.intToWord(nameBuff.length);
			try {
				os.write(nameSizeBuff);
				os.write(nameBuff);				
			} catch (IOException e) {e.printStackTrace();}
		}
		retval=os.toByteArray();	
		return retval;		
	}
		
	// Calcula la cabecera del mensaje
	private byte[] computeHeader(){
		byte retval[]=new byte[1];
		retval[0]=(byte)command.ordinal();						
		return retval;
	}
	
	
}
