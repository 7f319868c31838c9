/*
 * Tests for the CSV viewer: generating a file, opening the viewer window, zooming with the
 * spinners, file parsing rules and colours, and the messages for bad files. Standard output is
 * captured once for the whole class into a shared buffer. await polls that buffer for the text the
 * loading code prints, then drains the Swing event queue so the finished load is applied before
 * anything is asserted. Frames are disposed after each test, so viewer() sees only the window
 * opened by the current test.
 */
package wellalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVPlotterTest {
	/**
	 * Shared capture of System.out; await clears it after each match, so a message from an earlier
	 * load cannot satisfy a later wait.
	 */
	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void captureOutput() {
		// The test files write decimals with '.'; the program parses in the default locale.
		Locale.setDefault(Locale.US);
		// Autoflush is on, so each println reaches the buffer while await is polling.
		System.setOut(new PrintStream(OUT, true));
	}

	@After
	public void closeFrames() {
		// A disposed frame is no longer displayable, and viewer() uses that to skip windows left
		// over from earlier tests.
		for (Frame frame : Frame.getFrames()) {
			frame.dispose();
		}
	}

	@Test
	public void genfileThenViewerWithoutArgument() throws Exception {
		// surefire runs in target/, so test.csv is written and read there
		File csv = new File("test.csv");
		// The file is deleted first, so the row count checks this run's output and not a leftover
		// file.
		csv.delete();
		genfile.main(new String[0]);
		BufferedReader reader = new BufferedReader(new FileReader(csv));
		assertEquals("EEE, d MMM yyyy HH:mm:ss Z;#.###;#;##.##", reader.readLine());
		assertEquals("#c;#FF0000;#00FF00;#0000FF", reader.readLine());
		int rows = 0;
		while (reader.readLine() != null) {
			rows++;
		}
		reader.close();
		// The two header lines were read separately, so only data rows are counted here.
		assertEquals(200000, rows);

		GuiTest.main(new String[0]);
		await("fertig...");
		Frame frame = viewer();
		assertTrue(find(frame, JScrollPane.class).get(0).getViewport().getView() instanceof CSVRenderComponent);
		assertEquals(2, find(frame, JSpinner.class).size());
		assertEquals(new Dimension(200000, 100), find(frame, CSVRenderComponent.class).get(0).getPreferredSize());
	}

	@Test
	public void viewerWithMissingFileExits() throws Exception {
		String missing = new File(tmp.getRoot(), "missing.csv").getPath();
		// The child JVM gets the directory of the compiled test classes as its classpath, so it
		// loads the same viewer classes.
		String classes = new File(GuiTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", classes, "wellalin.GuiTest", missing).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringBuilder output = new StringBuilder();
		for (String line; (line = reader.readLine()) != null;) {
			output.append(line).append('\n');
		}
		// All output is read before waitFor, so the child cannot block on a full pipe; an exit
		// status of 1 is expected.
		assertEquals(1, process.waitFor());
		assertTrue(output.toString(), output.toString().contains("Datei '" + missing + "' existiert nicht!"));
	}

	@Test
	public void spinnersZoomTheGraph() throws Exception {
		File file = write("yyyy-MM-dd;#", "2026-01-01;1", "2026-01-02;2", "2026-01-03;3", "2026-01-04;4", "2026-01-05;5");
		GuiTest.main(new String[] { file.getPath() });
		await("fertig...");
		Frame frame = viewer();
		final List<JSpinner> spinners = find(frame, JSpinner.class);
		final CSVRenderComponent csv = find(frame, CSVRenderComponent.class).get(0);
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				// The spinners are changed on the event thread, as Swing requires; the test
				// expects 5 rows times 3 to give a width of 15 and a height of 200.
				spinners.get(0).setValue(3);
				spinners.get(1).setValue(2);
			}
		});
		assertEquals(new Dimension(15, 200), csv.getPreferredSize());
		// The setters are called directly; zoom X 0 and zoom Y -4 are expected to give 5 by 100.
		csv.setZoomX(0);
		csv.setZoomY(-4);
		assertEquals(new Dimension(5, 100), csv.getPreferredSize());
	}

	@Test
	public void fileRulesAndColours() throws Exception {
		CSVRenderComponent csv = new CSVRenderComponent();
		csv.readData(write("yyyy-MM-dd;#;#.#", "#c;#FF0000;#00FF00", "", "# a comment;x;y",
				"2026-01-01; 10 ; 20", "2026-01-02;10;20", "2026-01-03;10;150.2"));
		await("fertig...");
		// comments and blank lines take no x, and maxY is the ceiling of 150.2
		assertEquals(new Dimension(3, 151), csv.getPreferredSize());
		// At zoom X 10, the pixels at heights 10 and 20 should carry the first row's values in the
		// two colours from the #c line.
		csv.setZoomX(10);
		BufferedImage image = paint(csv);
		assertEquals(Color.RED.getRGB(), image.getRGB(5, 10));
		assertEquals(Color.GREEN.getRGB(), image.getRGB(5, 20));

		// Without a #c line the same point is expected to be drawn in black.
		csv.readData(write("yyyy-MM-dd;#", "2026-01-01;10", "2026-01-02;10"));
		await("fertig...");
		assertEquals(Color.BLACK.getRGB(), paint(csv).getRGB(5, 10));
	}

	@Test
	public void badFilesFailAndKeepShowingLoading() throws Exception {
		// The reference image draws the loading text, so a pixel-exact match shows that nothing
		// else was painted after the failure.
		BufferedImage loading = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = loading.createGraphics();
		g.setColor(Color.RED);
		g.drawString("Lade Daten...", 10, g.getFont().getSize() + 50);
		// The cases are an empty file, a header with one column, and a #c line placed after a data
		// row; each is paired by index with its expected message.
		String[][] files = { {}, { "yyyy-MM-dd" }, { "yyyy-MM-dd;#", "2026-01-01;1", "#c;#FF0000;#00FF00" } };
		String[] errors = { "No data in file!", "Min of 2 colums is required!",
				"Row 2 only contains 3 values 2 values are required because of the header!" };
		for (int i = 0; i < files.length; i++) {
			CSVRenderComponent csv = new CSVRenderComponent();
			csv.readData(write(files[i]));
			await("ExecutionException: java.io.IOException: " + errors[i]);
			BufferedImage image = paint(csv);
			assertArrayEquals(errors[i], loading.getRGB(0, 0, 200, 100, null, 0, 200),
					image.getRGB(0, 0, 200, 100, null, 0, 200));
		}
	}

	private File write(String... lines) throws Exception {
		File file = tmp.newFile();
		FileWriter writer = new FileWriter(file);
		for (String line : lines) {
			writer.write(line + "\n");
		}
		writer.close();
		return file;
	}

	/** Waits until the component has printed text, then until its done() has run on the EDT. */
	private static void await(String text) throws Exception {
		// The wait gives up after two minutes and fails with the captured output, which shows what
		// was printed instead.
		long end = System.currentTimeMillis() + 120000;
		while (!OUT.toString().contains(text)) {
			assertTrue("no '" + text + "' in:\n" + OUT, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		OUT.reset();
		// An empty task run with invokeAndWait returns only after every event queued before it,
		// including the done() callback.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	private static BufferedImage paint(CSVRenderComponent csv) {
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// paintComponent is called directly on a 200 by 100 image, with no visible window.
		g.setClip(0, 0, 200, 100);
		csv.paintComponent(g);
		return image;
	}

	private static Frame viewer() {
		for (Frame frame : Frame.getFrames()) {
			if (frame.isDisplayable() && frame.getTitle().equals("CSV Test")) {
				return frame;
			}
		}
		throw new AssertionError("no CSV Test window");
	}

	/**
	 * The search is depth-first and does not descend into a component that already matches.
	 */
	private static <T> List<T> find(Container parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : parent.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			} else if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}
}
