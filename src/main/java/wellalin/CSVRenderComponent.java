/*
 * Loads a semicolon-separated file on a SwingWorker thread into one polyline per value column and
 * paints those lines scaled by integer zoom factors. The header row holds a SimpleDateFormat
 * pattern, then one DecimalFormat pattern per value column; an optional "#c" row gives the
 * colours. Each data row becomes one point per column, with the row index as x and the parsed
 * value as y. The background parse and the paint code share the path, colour and date lists
 * through one lock. getPreferredSize turns the data extent times the zoom into the component size.
 */
package wellalin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingWorker;

public class CSVRenderComponent extends JComponent {
	private static final long serialVersionUID = -11001396837196844L;

	/**
	 * While isLoading is true or hasData is false, paint draws only a status message instead of
	 * the graphs.
	 */
	private boolean isLoading = false;
	private boolean hasData = false;
	private SwingWorker<Object, Object> worker;

	/**
	 * Guards graphs, colors and dates: the loader holds it for the whole parse and paint holds it
	 * while drawing, so paint never sees half-built lists.
	 */
	private Object mutex = new Object();
	/**
	 * One list per value column; each list holds consecutive sub-paths of about 100 rows, so a
	 * paint can skip the ones outside the clip.
	 */
	private List<List<Path2D>> graphs = new ArrayList<List<Path2D>>();
	private List<Color> colors = new ArrayList<Color>();
	private List<Date> dates = new ArrayList<Date>();
	/**
	 * Data-space extent: maxX becomes the data row count and maxY the ceiling of the largest
	 * value, never below 100.
	 */
	private int maxX = 100;
	private int maxY = 100;

	private int zoomX = 1;
	private int zoomY = 1;

	@Override
	protected void paintComponent(Graphics graphics) {
		long pstart = System.currentTimeMillis();
		System.out.println("start paint ");
		if (graphics == null) {
			return;
		}
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.setColor(Color.RED);
			// The clip is in pixels, so dividing by the zoom gives data coordinates; e.g. clip
			// x=200 with zoomX=4 tests from data x=50.
			Rectangle clip = g.getClipBounds();
			Rectangle2D deZoomedClip = new Rectangle2D.Double(clip.getX()
					/ zoomX, clip.getY() / zoomY, clip.getWidth() / zoomX,
					clip.getHeight() / zoomY);

			Dimension size = getSize();
			if (isLoading || !hasData) {
				System.out.println("clip " + clip + " size " + size);
				g.drawString(isLoading ? "Lade Daten..."
						: "Keine Daten vorhanden!", clip.x + 10, clip.y
						+ g.getFont().getSize() + clip.height / 2);
			} else {
				synchronized (mutex) {
					AffineTransform transform = AffineTransform.getScaleInstance(zoomX, zoomY);
					boolean mustTransform = zoomX!=1 || zoomY!=1;
					
					for (int i = 0; i < graphs.size(); i++) {
						// Columns without a matching "#c" colour are drawn black.
						if (i < colors.size()) {
							g.setColor(colors.get(i));
						} else {
							g.setColor(Color.BLACK);
						}
						for (Shape s : graphs.get(i)) {
							if (s.intersects(deZoomedClip)) {
								if (mustTransform) {
									// Scaling a copy keeps the stored path unchanged and keeps the
									// stroke one pixel wide, which scaling the Graphics would not.
									GeneralPath transPath = new GeneralPath(s);
									transPath.transform(transform);
									g.draw(transPath);
								}else{
									g.draw(s);
								}
							}
						}
					}
				}
			}
		} finally {
			g.dispose();
		}
		System.out.println("end paint ("+(System.currentTimeMillis()-pstart)+"ms)\r\n");
	}

	/**
	 * Marks the component as loading at once and cancels a worker that is still running before the
	 * new one starts.
	 */
	public synchronized void readData(final File file) {
		isLoading = true;
		if (worker != null && !worker.isDone()) {
			worker.cancel(true);
		}
		worker = new SwingWorker<Object, Object>() {
			long startTime;
			long endTime;
			@Override
			protected Object doInBackground() throws Exception {
				System.out.println("lade...");
				// Resets the extent and repaints so the loading message shows at the default size.
				maxY = 100;
				maxX = 100;
				updateGraph();
				synchronized (mutex) {
					graphs.clear();
					colors.clear();
					dates.clear();
					FileInputStream fin = new FileInputStream(file);
					try {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(fin));
						{
							String line = reader.readLine();
							if (line == null) {
								throw new IOException("No data in file!");
							}
							String[] header = getCSVData(line);
							if (header.length < 2) {
								throw new IOException(
										"Min of 2 colums is required!");
							}
							startTime = System.currentTimeMillis();
							// Column 0 is parsed with the header's date pattern, and each later
							// column with its own number pattern.
							DateFormat df = new SimpleDateFormat(header[0]);
							NumberFormat[] nfs = new NumberFormat[header.length - 1];
							for (int i = 0; i < nfs.length; i++) {
								nfs[i] = new DecimalFormat(header[i + 1]);
								ArrayList<Path2D> al = new ArrayList<Path2D>();
								// Each column starts with one empty path that the first data row
								// begins with moveTo.
								al.add(new GeneralPath());
								graphs.add(al);
							}
							// read the rest
							int rowcount = 0;
							int realrow = 0;
							boolean first = true;
							boolean hasColor = false;
							int pathLengthLimit = 100;
							while ((line = reader.readLine()) != null) {
								rowcount++;
								// Blank lines are skipped but still counted, so rowcount in the
								// error below is the line number counted from the header's next
								// line.
								if (line.trim().equals("")) {
									continue;
								}
								String[] row = getCSVData(line);
								// Comment rows must also have the header's cell count, so a "#c"
								// row needs one colour per value column.
								if (row.length != header.length) {
									throw new IOException("Row "
											+ rowcount
											+ " only contains "
											+ row.length
											+ " values "
											+ header.length
											+ " values are required because of the header!");
								}
								// Rows starting with "#" are never plotted; only the first "#c"
								// row sets the colours, through Color.decode.
								if (line.startsWith("#")) {
									//comment
									if (row[0].equals("#c") && !hasColor) {
										for (int i = 0; i < row.length - 1; i++) {
											colors.add(Color.decode(row[i + 1]));
										}
										hasColor = true;
									}
								} else {
									dates.add(df.parse(row[0]));
									for (int i = 0; i < graphs.size(); i++) {
										List<Path2D> slist = graphs.get(i);
										Path2D path = slist.get(slist.size() - 1);
										NumberFormat nf = nfs[i];
										// x is the index among data rows, not the parsed date; the
										// dates are only stored in the dates list.
										double x = realrow;
										double y = nf.parse(row[i + 1]).doubleValue();
										if (first) {
											path.moveTo(x, y);
										} else {
											path.lineTo(x, y);
										}
										if (y>maxY) {
											maxY = (int) Math.ceil(y);
										}
										// split into short sub-paths so painting can skip those outside the clip
										if (realrow % pathLengthLimit == 0
												&& realrow > 0) {
											GeneralPath path2 = new GeneralPath();
											path2.moveTo(x, y);
											slist.add(path2);
										}
									}
									realrow++;
									first = false;
								}
							}
							endTime = System.currentTimeMillis();
							maxX = realrow;
						}
					} catch (Exception e) {
						System.out.println(e);
						throw e;
					} finally {
						fin.close();
					}
				}
				return null;
			}

			// String.split drops trailing empty cells, so "a;b;;" gives two cells and fails the
			// length check.
			private String[] getCSVData(String line) {
				String[] splits = line.split(";");
				for (int i = 0; i < splits.length; i++) {
					splits[i] = splits[i].trim();
				}
				return splits;
			}
			@Override
			protected void done() {
				try {
					get();
					if (isCancelled()) {
						throw new InterruptedException("Abgebrochen!");
					}
				} catch (Exception e) {
					System.out.println(e);
					return;
				}
				System.out.println("fertig... ("+(endTime-startTime)+"ms)");
				hasData = true;
				isLoading = false;
				updateGraph();
			}
		};
		worker.execute();
	}

	/**
	 * Values below 1 are raised to 1, so paint never divides by zero.
	 */
	public void setZoomX(int zoomX) {
		if (zoomX < 1) {
			zoomX = 1;
		}
		this.zoomX = zoomX;
		updateGraph();
	}

	/**
	 * revalidate makes an enclosing scroll pane pick up the new preferred size.
	 */
	protected void updateGraph() {
		repaint();
		revalidate();
	}

	public void setZoomY(int zoomY) {
		if (zoomY < 1) {
			zoomY = 1;
		}
		this.zoomY = zoomY;
		invalidate();
		updateGraph();
	}
	@Override
	public Dimension getPreferredSize() {
		// Size in pixels is the data extent times zoom, at most Integer.MAX_VALUE; a JScrollPane
		// uses this to size its scroll range.
		return new Dimension((int) Math.min((long) maxX * zoomX, Integer.MAX_VALUE),
				(int) Math.min((long) maxY * zoomY, Integer.MAX_VALUE));
	}
}
