package at.aau.itec.imagesearchapp.arff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import weka.core.Instance;
import weka.core.Instances;

/** Runs the tool as its README does, in a folder (the test's working directory) that holds its input. */
class ArffMergerTest {

	/**
	 * main prints its output, so System.out is swapped to capture it and restored even when main
	 * throws.
	 */
	static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ArffMerger.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	static Instances convert(String rows) throws Exception {
		// Run without arguments, the tool converts merged.arff in the working directory and prints
		// the result.
		Files.writeString(Path.of("merged.arff"), "@relation photos\n@attribute image_title string\n"
				+ "@attribute exif_ExifIFD_FocalLength string\n@attribute exif_ExifIFD_ISO string\n"
				+ "@attribute exif_ExifIFD_ExposureTime string\n@attribute exif_ExifIFD_Flash string\n"
				+ "@attribute exif_ExifIFD_ExposureProgram string\n@attribute exif_ExifIFD_DateTimeOriginal string\n"
				+ "@data\n" + rows);
		return new Instances(new StringReader(run()));
	}

	/** The twelve derived values of a row, in the order convert appends them; NaN where missing. */
	static double[] derived(Instance row) {
		double[] values = new double[12];
		for (int k = 0; k < 12; k++) {
			// The derived attributes follow the seven input attributes, at indices 7 to 18.
			values[k] = row.isMissing(7 + k) ? Double.NaN : row.value(7 + k);
		}
		return values;
	}

	@Test
	void convertAppendsTheTwelveDerivedAttributes() throws Exception {
		Instances data = convert("'Sunset at the lake','18.0 mm',100,1/250,'Flash fired','Aperture priority','2007:04:11 12:10:42'\n"
				+ "IMG_1234,?,?,?,?,?,?\n");
		assertEquals(19, data.numAttributes());
		assertEquals("meta_hasTitle", data.attribute(18).name());
		// focal length, ISO, exposure, fired, auto, red-eye, manual, hour, weekday, month, portrait, title
		assertArrayEquals(new double[] {18, 100, 0.004, 1, 0, 0, 0, 12, 4, 3, 0, 1}, derived(data.instance(0)), 1e-9);
		double n = Double.NaN;
		assertArrayEquals(new double[] {n, n, n, n, n, n, n, n, n, n, n, 0}, derived(data.instance(1)), 1e-9);
	}

	@Test
	void convertRules() throws Exception {
		Instances data = convert("'',5,'100, 200',2,'Auto, Fired, Red-eye reduction','Manual (Portrait)','not a date'\n"
				+ "'Holiday 2007 07 11',5,400,2,Off,'Portrait mode','2007:04:11 12:10:42'\n");
		// an ISO list keeps its first value, manual wins over portrait, a date that does not parse is missing, an empty title counts as none
		double n = Double.NaN;
		// '100, 200' gives ISO 100, and the flash text sets fired, auto and red-eye together.
		assertArrayEquals(new double[] {5, 100, 2, 1, 1, 1, 1, n, n, n, 0, 0}, derived(data.instance(0)), 1e-9);
		// a title with a run of five digits or spaces counts as none
		assertArrayEquals(new double[] {5, 400, 2, 0, 0, 0, 0, 12, 4, 3, 1, 0}, derived(data.instance(1)), 1e-9);
	}

	@Test
	void mergePrintsTheRowsWhoseFileNamesMatch() throws Exception {
		Files.writeString(Path.of("data_tmp.arff"), "@relation lowlevel\n@attribute image_filename_1 string\n"
				+ "@attribute brightness numeric\n@data\nc.jpg,0.3\na.jpg,0.9\nx.jpg,0.5\n");
		Files.writeString(Path.of("attr_selected_filtered.arff"), "@relation selected\n@attribute image_filename string\n"
				+ "@attribute views numeric\n@attribute faves numeric\n@attribute class {good,bad}\n"
				+ "@data\na.jpg,10,1,good\nc.jpg,20,2,bad\n");
		// Rows follow the order of data_tmp.arff: the selected row, then the low-level row. x.jpg
		// has no match and is left out. \r is removed so line endings don't matter.
		assertEquals("c.jpg,20,2,bad,c.jpg,0.3\na.jpg,10,1,good,a.jpg,0.9\n", run("merge").replace("\r", ""));
	}
}
