/*
 * Writes test.csv in the format CSVRenderComponent reads, with a header of one date pattern and
 * three number patterns, then a "#c" colour row, then 200000 rows of random values.
 */
package wellalin;

import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class genfile {

	public static void main(String[] args) throws Exception {
		System.out.println("Start gen...");
		DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
		NumberFormat nf1 = new DecimalFormat("#.###");
		NumberFormat nf2 = new DecimalFormat("#");
		NumberFormat nf3 = new DecimalFormat("##.##");
		
		int limit = 200000;
		
		long start = System.currentTimeMillis();
		FileOutputStream fout = new FileOutputStream("test.csv");
		// The colour row has one colour per value column, as the reader's length check requires.
		fout.write("EEE, d MMM yyyy HH:mm:ss Z;#.###;#;##.##\r\n#c;#FF0000;#00FF00;#0000FF\r\n".getBytes());
		Random rand = new Random();
		for (int i=0;i<limit;i++) {
			// start++ gives each row a timestamp one millisecond after the row before it.
			fout.write(df.format(new Date(start++)).getBytes());
			fout.write(';');
			fout.write(nf1.format(rand.nextDouble()).getBytes());
			fout.write(';');
			fout.write(nf2.format(rand.nextDouble()*100).getBytes());
			fout.write(';');
			fout.write(nf3.format(rand.nextDouble()*10).getBytes());
			fout.write('\r');
			fout.write('\n');
		}
		fout.close();
	}
}
