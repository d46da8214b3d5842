/*
 * Displays joystick state received over a publish/subscribe topic in a small Swing window. main
 * builds the frame on the Swing event thread. JoyPanel subscribes itself to the topic named in its
 * text field. As listener it decodes each message payload into a shared JoystickData, records the
 * message delay and requests a repaint. DrawingPanel then paints that JoystickData with the delay
 * and clock-error figures. Start and Stop change the subscription and leave enabled only the
 * controls that fit the new state.
 */
package joystick;

import dcps.Topic;
import dcps.TopicListener;
import dcps.TopicsScope;

import ethernet.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import util.Clock;

public class JoystickClient {
	
	public static void main(String[] args) {
		// Frame construction runs on the Swing event dispatch thread, where Swing components are
		// meant to be created.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}
	
	private static void createAndShowGUI() {
		System.out.println("Welcome Joystick DCPS Client.");

		// Create and set up the window.
		JFrame f = new JFrame("Joystick DCPS Client");

		// Look&Feel
		updateLookAndFeel();

		// Closing is left to the listener below, so the window stays open unless the user
		// confirms; a No answer leaves both the frame and the process running.
		f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// ask confirmation to user
				int confirmed = JOptionPane.showConfirmDialog(null,
						"Are you sure you want to exit?", "User Confirmation",
						JOptionPane.YES_NO_OPTION);
				if (confirmed == JOptionPane.YES_OPTION) {
					f.dispose();
					System.exit(0);
				}
			}
		});
		final JPanel myPanel = new JoyPanel(f);
		f.add(myPanel);

		// Display the window.
		f.pack();
		// The fixed 320x250 size overrides the packed size, and the centring below reuses the same
		// numbers: on a 1920x1080 screen the window goes to (800, 415).
		f.setSize(320, 250);

		// centra finestra
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension dimScreen = tk.getScreenSize();
		int posX = (dimScreen.width - 320) / 2;
		int posY = (dimScreen.height - 250) / 2;
		f.setLocation(posX, posY);

		f.setVisible(true);
	}

	private static void updateLookAndFeel() {
		// Any failure to switch is ignored, leaving the current look and feel in place.
		try {
			UIManager.setLookAndFeel(UIManager
					.getCrossPlatformLookAndFeelClassName());
		} catch (Exception ex) {
		}
	}

	/**
	 * delay and clockError are written by onMessage and read by DrawingPanel when it paints; both
	 * are in microseconds.
	 */
	public static class JoyPanel extends JPanel implements TopicListener
	{
		private static final long serialVersionUID = 1L;
		JoystickData joyData = new JoystickData();
		long delay = 0;
		long clockError = 0;
		JTextField topicName = null;
		JButton startButton= null;
		JButton stopButton= null;
		TopicsScope ts = new TopicsScope();

		public JoyPanel(JFrame frame) {
			super(new BorderLayout());

			//create drawing panel
			JPanel drwPan = new DrawingPanel();
			drwPan.setBounds(0, 50, 500, 640);
			this.add(drwPan);

			//create topic name panel
			JPanel panelDlg = new JPanel();
			panelDlg.setBounds(0, 0, 500, 40);
			add(panelDlg);
			
			//--topic selection
			topicName = new JTextField("T01");
			panelDlg.add(this.topicName, BorderLayout.CENTER);
			topicName.setPreferredSize(new Dimension(60, 25));
			// The field and Start begin disabled because the constructor ends already subscribed
			// to this default topic, so Stop is the only enabled control.
			topicName.setEnabled(false);
			
   	        startButton = new JButton("Start");
   	        startButton.setEnabled(false);
   	        startButton.addActionListener(new ActionListener() {
   	            public void actionPerformed(ActionEvent e) {
   	        				String topicName=JoyPanel.this.topicName.getText();
   	        				// subscribe to receive messages from the selected topic
	        				try{
	        					// If lookup or addListener throws, only an error is printed and
	        					// the controls keep their current states.
	        					Topic t1 = ts.lookup(topicName);
	        					t1.addListener(JoyPanel.this);
   	        					JoyPanel.this.topicName.setEnabled(false);
	        					startButton.setEnabled(false);
	        					stopButton.setEnabled(true);
	        				}
	        				catch(Exception ex){
	        					System.err.println("Joy: Error start.");
	        				}
   	        			}
   	        		});
			startButton.setPreferredSize(new Dimension(80, 25));	
   	        panelDlg.add(startButton, BorderLayout.CENTER);

   	        stopButton = new JButton("Stop");
   	        stopButton.setEnabled(true);
   	        stopButton.addActionListener(new ActionListener() {
   	            public void actionPerformed(ActionEvent e) {
	        				try{
	        					// The topic to drop is read from the text field, which stays
	        					// disabled while subscribed, so it still names the topic that was
	        					// subscribed.
	        					ts.unSuscribe(JoyPanel.this.topicName.getText());
	        					JoyPanel.this.topicName.setEnabled(true);
	        					startButton.setEnabled(true);
	        					stopButton.setEnabled(false);
	        				}
	        				catch(Exception ex){
	        					System.err.println("Joy: Error stop.");
	        				}
   	        			}
   	        		});
			stopButton.setPreferredSize(new Dimension(80, 25));	
   	        panelDlg.add(stopButton, BorderLayout.CENTER);

   	        //subscribe to the default topic
			Topic t1 = ts.lookup(this.topicName.getText());
			t1.addListener(this);

			//force draw joy
			joyData.setStickPosX(500);
			joyData.setStickPosY(500);
		}

		public class DrawingPanel extends JPanel
		{
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g) 
			{
				super.paintComponent(g);
				Graphics2D g2d = (Graphics2D) g;
				g2d.clipRect(-1 * this.getX(), -1 * this.getY(), this.getWidth(), this.getHeight());
				// Added antialiasing and anti aliased text. Optional.
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				// The joystick drawing is centred at (90, 90) in panel coordinates, and the status
				// text sits to its right at x 190.
				int posX=90;
				int posY=90;
				joyData.paint(g2d, posX, posY);

				g2d.setColor(Color.BLACK);
				g2d.drawString("Msg. delay: " + delay + "us", 190, 15);
				g2d.drawString("Clock error: " + clockError + "us", 190, 30);
			}
		}

		public void onMessage(Topic t, Message m) {
			this.joyData.fromString(new String(m.getBufferPayload()));
			// Delay is the current Clock reading minus the timestamp carried by the message;
			// repaint only schedules a redraw, and paintComponent reads these updated fields
			// later.
			this.delay = Clock.currentMicros() - m.getTimeStamp();
			this.clockError = Clock.getError();
			this.repaint();
		}
	}
}
