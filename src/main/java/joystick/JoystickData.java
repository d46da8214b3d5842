/*
 * Holds one joystick sample: four buttons, a hat value, and stick X/Y on a 0 to 1000 scale. It
 * converts the sample to and from a colon-separated text message. toString and fromString must
 * keep the same field order, because the publisher sends toString output and the client parses it
 * back with fromString before paint draws it.
 */
package joystick;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Locale;

public class JoystickData
{
	private boolean button0=false;
	private boolean button1=false;
	private boolean button2=false;
	private boolean button3=false;
	private int stickPosX=0;
	private int stickPosY=0;
	private float hat=0;
	
	
	
	public boolean isButton0() {
		return this.button0;
	}
	public void setButton0(boolean button0) {
		this.button0 = button0;
	}
	public boolean isButton1() {
		return this.button1;
	}
	public void setButton1(boolean button1) {
		this.button1 = button1;
	}
	public boolean isButton2() {
		return this.button2;
	}
	public void setButton2(boolean button2) {
		this.button2 = button2;
	}
	public boolean isButton3() {
		return this.button3;
	}
	public void setButton3(boolean button3) {
		this.button3 = button3;
	}
	public int getStickPosX() {
		return this.stickPosX;
	}
	public void setStickPosX(int stickPosX) {
		this.stickPosX = stickPosX;
	}
	public int getStickPosY() {
		return this.stickPosY;
	}
	public void setStickPosY(int stickPosY) {
		this.stickPosY = stickPosY;
	}
	public float getHat() {
		return this.hat;
	}
	public void setHat(float hat) {
		this.hat = hat;
	}
	
	JoystickData(){
	}

	/**
	 * Produces button0:button1:button2:button3:hat:x:y, for example
	 * false:true:false:false:0.25:500:750.
	 */
	public String toString(){
		String retval="";
		
		retval+=this.button0;
		retval+=":";
		retval+=this.button1;
		retval+=":";
		retval+=this.button2;
		retval+=":";
		retval+=this.button3;
		retval+=":";
		// The English locale forces a dot as decimal separator, so Double.parseDouble in
		// fromString can read the value back whatever the default locale is.
		retval+=String.format(Locale.ENGLISH, "%.2f",this.hat);
		retval+=":";
		retval+=this.stickPosX;
		retval+=":";
		retval+=this.stickPosY;
		
		return retval;
	}
	
	public void fromString(String msg){
		String[] tokens=msg.split(":");
		
		// A message with fewer than seven fields leaves every field unchanged, and extra fields
		// are ignored. A non-numeric hat or stick field throws NumberFormatException after the
		// buttons have already been set. Boolean.parseBoolean reads anything other than true, in
		// any case, as false.
		if(tokens.length < 7)
			return;
		
		this.setButton0(Boolean.parseBoolean(tokens[0]));
		this.setButton1(Boolean.parseBoolean(tokens[1]));
		this.setButton2(Boolean.parseBoolean(tokens[2]));
		this.setButton3(Boolean.parseBoolean(tokens[3]));
		this.setHat((float) Double.parseDouble(tokens[4]));
		this.setStickPosX(Integer.parseInt(tokens[5]));
		this.setStickPosY(Integer.parseInt(tokens[6]));
	}
	
	/**
	 * Draws the stick as a line from the centre of a circle of radius 80 around (posX, posY). Then
	 * it draws four button squares, red when pressed, and eight hat squares.
	 */
	public void paint(Graphics2D g2d, int posX, int posY) {
		g2d.setColor(Color.BLACK);
		g2d.drawOval(posX - 2, posY - 2, 4, 4);

		int diameter=80; 
		g2d.drawOval(posX - diameter, posY - diameter, 2 * diameter, 2 * diameter);

		// module is the stick's distance from the centre (500, 500); a distance of 0 becomes 1 so
		// the divisions below never divide by zero.
		double module=Math.sqrt(Math.pow(this.getStickPosX()-500, 2)+Math.pow(this.getStickPosY()-500, 2));
		module=module!=0?module:1;
		double cosAlpha=(Math.max(Math.abs(this.getStickPosX()-500), Math.abs(this.getStickPosY()-500)))/module;
		// 500/cosAlpha is the distance to the edge of the square range in the stick's direction,
		// so dividing by it maps the square onto the circle. At (1000, 1000) module is about 707,
		// cosAlpha is 0.707, the line reaches 80 pixels and it ends at offset (56, 56).
		double realModuleMax=cosAlpha!=0?(500/cosAlpha):500;
		double inCircleModule=((diameter*module)/realModuleMax);
		int cordX = (int)((inCircleModule*(this.getStickPosX()-500))/module);
		int cordY = (int)((inCircleModule*(this.getStickPosY()-500))/module);
		// Screen y grows downward, so a larger stickPosY draws the line lower.
		g2d.drawLine(posX, posY, posX+cordX, posY+cordY);

		if(this.isButton0())
			g2d.setColor(Color.RED);
		else
			g2d.setColor(Color.GREEN);
		g2d.fillRect(posX - 85, posY - 85, 10, 5);

		if(this.isButton1())
			g2d.setColor(Color.RED);
		else
			g2d.setColor(Color.GREEN);
		g2d.fillRect(posX - 85, posY - 75, 10, 5);

		if(this.isButton2())
			g2d.setColor(Color.RED);
		else
			g2d.setColor(Color.GREEN);
		g2d.fillRect(posX - 85, posY - 65, 10, 5);

		if(this.isButton3())
			g2d.setColor(Color.RED);
		else
			g2d.setColor(Color.GREEN);
		g2d.fillRect(posX - 85, posY - 55, 10, 5);

		// The eight hat squares sit on a ring of radius 10 around (posX + 70, posY - 75); the
		// diagonals use 10*2/3, which integer division makes 6.
		int hatX=posX+70;
		int hatY=posY-75;
		int hatSize=10;
		
		// Each square lights when the hat value is within 0.1 of its target, with targets spaced
		// about 0.125 apart from 0.13 to 1; a hat of 0 lights none.
		if(Math.abs(this.getHat() - 1) < 0.1) //left
			g2d.setColor(Color.RED);
		else
			g2d.setColor(Color.GREEN);
		g2d.fillRect(hatX - hatSize, hatY, 5, 5);

		if(Math.abs(this.getHat() - 0.13) < 0.1) 
			g2d.setColor(Color.RED);
		else
			g2d.setColor(Color.GREEN);
		g2d.fillRect(hatX - hatSize*2/3, hatY - hatSize*2/3, 5, 5);
		
		if(Math.abs(this.getHat() - 0.25) < 0.1) //up
			g2d.setColor(Color.RED);
		else
			g2d.setColor(Color.GREEN);
		g2d.fillRect(hatX, hatY - hatSize, 5, 5);

		if(Math.abs(this.getHat() - 0.38) < 0.1)
			g2d.setColor(Color.RED);
		else
			g2d.setColor(Color.GREEN);
		g2d.fillRect(hatX + hatSize*2/3, hatY - hatSize*2/3, 5, 5);

		if(Math.abs(this.getHat() - 0.5) < 0.1) //right
			g2d.setColor(Color.RED);
		else
			g2d.setColor(Color.GREEN);
		g2d.fillRect(hatX + hatSize, hatY, 5, 5);

		if(Math.abs(this.getHat() - 0.63) < 0.1)
			g2d.setColor(Color.RED);
		else
			g2d.setColor(Color.GREEN);
		g2d.fillRect(hatX + hatSize*2/3, hatY + hatSize*2/3, 5, 5);

		if(Math.abs(this.getHat() - 0.75) < 0.1) //down
			g2d.setColor(Color.RED);
		else
			g2d.setColor(Color.GREEN);
		g2d.fillRect(hatX, hatY + hatSize, 5, 5);

		if(Math.abs(this.getHat() - 0.88) < 0.1)
			g2d.setColor(Color.RED);
		else
			g2d.setColor(Color.GREEN);
		g2d.fillRect(hatX - hatSize*2/3, hatY + hatSize*2/3, 5, 5);
	}

}
