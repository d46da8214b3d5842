/*
 * Stand-in for a joystick, for machines that have none: a JInput plug-in offering one controller
 * of type STICK. Its state comes from standard input, one line a move, seven values apart by
 * spaces: buttons 0 to 3 (0 or 1), the hat (JInput's POV value, 0 to 1), then X and Y (-1 to 1).
 * Load it with -Djinput.plugins=standin.StickEnvironment -Djinput.useDefaultPlugin=false.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Component.Identifier.Axis;
import net.java.games.input.Component.Identifier.Button;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.Rumbler;

public class StickEnvironment extends ControllerEnvironment {

	// In the order JoystickDCPS reads them: the buttons first, so their indexes are 0 to 3.
	private static final Component.Identifier[] IDENTIFIERS = { Button._0, Button._1, Button._2, Button._3, Axis.POV, Axis.X, Axis.Y };

	private final float[] typed = new float[IDENTIFIERS.length];	// last line read
	private final float[] polled = new float[IDENTIFIERS.length];	// state seen by the last poll
	private final Controller[] controllers;

	public StickEnvironment() {
		Component[] components = new Component[IDENTIFIERS.length];
		for (int i = 0; i < components.length; i++)
			components[i] = new StickComponent(i);
		controllers = new Controller[] { new Stick(components) };

		Thread reader = new Thread(this::readMoves);
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public Controller[] getControllers() {
		return controllers;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	private void readMoves() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] values = line.trim().split("\\s+");
				float[] move = new float[IDENTIFIERS.length];
				try {
					if (values.length != move.length)
						throw new NumberFormatException();
					for (int i = 0; i < move.length; i++)
						move[i] = Float.parseFloat(values[i]);
				} catch (NumberFormatException e) {
					System.err.println("Stand-in stick: expected 7 numbers: b0 b1 b2 b3 hat x y");
					continue;
				}
				synchronized (typed) {
					System.arraycopy(move, 0, typed, 0, move.length);
				}
			}
		} catch (IOException e) {
			System.err.println("Stand-in stick: cannot read standard input: " + e.getMessage());
		}
	}

	private class Stick extends AbstractController {

		Stick(Component[] components) {
			super("Stand-in stick", components, new Controller[0], new Rumbler[0]);
		}

		@Override
		public Type getType() {
			return Type.STICK;
		}

		// One line is taken whole, so a poll never mixes two moves.
		@Override
		protected void pollDevice() {
			synchronized (typed) {
				System.arraycopy(typed, 0, polled, 0, typed.length);
			}
		}

		@Override
		protected boolean getNextDeviceEvent(Event event) {
			// No events are ever reported, so the event queue stays empty. A real JInput
			// controller queues an event for each change, so readers here must poll component
			// values.
			return false;
		}
	}

	private class StickComponent extends AbstractComponent {

		private final int index;

		StickComponent(int i) {
			super(IDENTIFIERS[i].getName(), IDENTIFIERS[i]);
			index = i;
		}

		@Override
		public boolean isRelative() {
			return false;
		}

		@Override
		public boolean isAnalog() {
			return getIdentifier() == Axis.X || getIdentifier() == Axis.Y;
		}

		@Override
		protected float poll() {
			return polled[index];
		}
	}
}
