/*
 * Starts a window that loads a CSV file into a CSVRenderComponent inside a scroll pane, with two
 * spinners below it that set the horizontal and vertical zoom.
 */
package wellalin;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GuiTest {
	public static void main(String[] args) {
		JFrame frame = new JFrame("CSV Test");
		final CSVRenderComponent csv = new CSVRenderComponent();
		// Without arguments it reads test.csv in the working directory, which is the file genfile
		// writes.
		if (args.length == 0) {
			csv.readData(new File("test.csv"));
		} else {
			File file = new File(args[0].trim());
			// A path that does not exist ends the program with status 1 before any window opens.
			if (!file.exists()) {
				System.out.println("Datei '"+file+"' existiert nicht!");
				System.exit(1);
			}
			csv.readData(file);
		}
		
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.setSize(800, 600);
		frame.setLocationRelativeTo(null);
		
		// The scroll range follows the component's preferred size, which grows with the zoom.
		frame.add(new JScrollPane(csv));
		
		frame.add(getButtons(csv), BorderLayout.SOUTH);
		frame.setVisible(true);
	
	}

	private static JComponent getButtons(final CSVRenderComponent csv) {
		Box panel = new Box(BoxLayout.LINE_AXIS);
		// Both spinners hold whole numbers from 1 to 20000, starting at 1.
		final JSpinner spinnerX = new JSpinner(new SpinnerNumberModel(1, 1, 20000, 1));
		final JSpinner spinnerY = new JSpinner(new SpinnerNumberModel(1, 1, 20000, 1));
		panel.add(new JLabel("ZoomX: "));
		panel.add(spinnerX);
		panel.add(new JLabel("ZoomY: "));
		panel.add(spinnerY);

		spinnerY.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// Each change passes the spinner's integer value to the matching zoom setter,
				// which repaints.
				Object number = spinnerY.getValue();
				if (number instanceof Number) {
					csv.setZoomY(((Number) number).intValue());
				}
			}
		});
		spinnerX.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				Object number = spinnerX.getValue();
				if (number instanceof Number) {
					csv.setZoomX(((Number) number).intValue());
				}
			}
		});
		return panel;
	}
}
