/*
 * Polls the first joystick-like game controller found through JInput and publishes its state on a
 * topic as text. The constructor filters the controllers and starts SamplingThread only if one was
 * found. Every 50 ms the thread fills a fresh JoystickData from the controller's buttons, hat and
 * X/Y axes. It publishes the toString form only when that text differs from the previous one. main
 * wires this to topic T01 through a MultiPeer-backed TopicsScope.
 */
package joystick;

import dcps.Topic;
import dcps.TopicsScope;

import ethernet.MultiPeer;

import java.util.ArrayList;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

public class JoystickDCPS
{
	private ArrayList<Controller> foundControllers;
	private Topic topic = null;
	
	public JoystickDCPS(Topic to){
	        this.topic = to;
	        
	       foundControllers = new ArrayList<Controller>();
	       // The list must be filled before the thread starts, because the thread reads index 0
	       // and would fail on an empty list.
	       this.searchForControllers();

	        if (!foundControllers.isEmpty())
	        {
	        	new SamplingThread().start();
	        }
	        else
	        {
	        	System.out.println("No controller found!");
	        }
	}

	private void searchForControllers()
	{
	    Controller[] controllers = ControllerEnvironment.getDefaultEnvironment().getControllers();
	 
	    for (int i = 0; i < controllers.length; i++)
	    {
	        Controller controller = controllers[i];
	
	        if (controller.getType() == Controller.Type.STICK || 
	            controller.getType() == Controller.Type.GAMEPAD || 
	            controller.getType() == Controller.Type.WHEEL || 
	            controller.getType() == Controller.Type.FINGERSTICK )
	        {
	            // Add new controller to the list of all controllers.
	        	foundControllers.add(controller);
	 
	            // Print something
	            System.out.println(controller.getName() + " - " + controller.getType().toString() + " type");
	        }
	    }
	}

	
	// Sampler thread - polls the joystick and publishes its data
	private class SamplingThread extends Thread
	{
		public void run()
		{
			String msg="";
			String prevMsg="";
			int count=0;
			
			// isAlive is always true for the running thread itself, so the loop ends only when
			// poll fails.
			while (Thread.currentThread().isAlive())
			{
				// A new JoystickData on each pass means any button or axis the controller lacks
				// reads as false or 0, not as a stale value.
				JoystickData joyData = new JoystickData();
				
				// Use the first controller found
				int selectedControllerIndex = 0;
				Controller controller = foundControllers.get(selectedControllerIndex);
				
				// Pull (poll) the controller for current data
				if (!controller.poll())
				{
					// Controller disconnected...
					break;
				}
				else
				{
					int xAxisPercentage = 0;
					int yAxisPercentage = 0;

					// Anything else, read controller data
					Component[] components = controller.getComponents();
					for (int i=0; i < components.length; i++)
					{
						Component component = components[i];
						Component.Identifier componentIdentifier = component.getIdentifier();
						
						// Button or axis?
						if (componentIdentifier.getName().matches("^[0-9]*$"))
						{
							// button
							boolean isItPressed = true;
							if (component.getPollData() == 0.0f)
								isItPressed = false;
							
							// Buttons are mapped by their position i in the component array, not
							// by the digits in their name, so only components at positions 0 to 3
							// are recorded.
							if ( i== 0) {
								joyData.setButton0(isItPressed);
							}
							if ( i== 1) {
								joyData.setButton1(isItPressed);
							}
							if ( i== 2) {
								joyData.setButton2(isItPressed);
							}
							if ( i== 3) {
								joyData.setButton3(isItPressed);
							}
						}
						else
						{
							// axis
							if (componentIdentifier == Component.Identifier.Axis.POV)
							{
								float hatSwitchPosition = component.getPollData();
								joyData.setHat(hatSwitchPosition);
							}
							else if (component.isAnalog())
							{
								float axisValue = component.getPollData();
								int axisValuePercentage = getAxisValue(axisValue);
								
								if (componentIdentifier == Component.Identifier.Axis.X)
								{
									xAxisPercentage = axisValuePercentage;
								}
								else if (componentIdentifier == Component.Identifier.Axis.Y)
								{
									yAxisPercentage = axisValuePercentage;
								}
							}
						}
					}
					
					// Generate representation (x,y)
					joyData.setStickPosX(xAxisPercentage);
					joyData.setStickPosY(yAxisPercentage);
					
					msg=joyData.toString();
					
					// Verify if there is a change in the message
					if(!msg.contentEquals(prevMsg))
					{
						// Send joystick data
						count = (count +1) % 80;
						if(count!=0)
							System.out.print(".");
						else
							System.out.println(".");
						topic.publish(msg.getBytes());
					}
					prevMsg=msg;
				}
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	

	// Maps the axis value from [-1, 1] to [0, 1000]
	public static int getAxisValue(float axisValue)
	{
		// This simplifies to (1 + axisValue) * 500: -1 gives 0, 0 gives 500, 0.5 gives 750 and 1
		// gives 1000; the cast truncates toward zero.
		return (int)((((2 - (1 - axisValue)) * 1000)) / 2);
	}
	
	
	public static void main(String[] args) {
		MultiPeer multiPeer = new MultiPeer();
		TopicsScope ts = new TopicsScope(multiPeer);
		Topic t1 = ts.lookup("T01");

		// The sampling thread is not a daemon, so it keeps the process running after main returns;
		// if no controller is found, the program just ends.
		new JoystickDCPS(t1);
	}
	

}
