/*
 * Derives numeric and flag columns from textual image metadata in an ARFF dataset, and separately
 * joins two ARFF files on image filename. With any command-line argument, main runs merge; with
 * none, it loads merged.arff, appends twelve derived attributes through convert and prints the
 * result. convert appends all new columns first and then fills them row by row from the existing
 * EXIF and title columns, so each source attribute it reads by name must already exist in the
 * data.
 */
package at.aau.itec.imagesearchapp.arff;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;

import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.converters.ConverterUtils;

public class ArffMerger {

	public static void main(String[] args) throws Exception {
		// Only the presence of an argument matters; its value is never read.
		if (args.length > 0) {
			merge();
		} else {
			ConverterUtils.DataSource srcA = new ConverterUtils.DataSource("merged.arff");
			Instances instA = srcA.getDataSet();
			convert(instA);
			System.out.println(instA);
		}

	}

	/**
	 * The new attributes are added with the one-argument Attribute constructor, which makes them
	 * numeric; inserting at numAttributes() appends them, so existing attribute indices stay
	 * unchanged.
	 */
	public static void convert(Instances instA) throws Exception {
		instA.insertAttributeAt(new Attribute("exif_ExifIFD_FocalLength_numeric"), instA.numAttributes());
		instA.insertAttributeAt(new Attribute("exif_ExifIFD_ISO_numeric"), instA.numAttributes());
		instA.insertAttributeAt(new Attribute("exif_ExifIFD_ExposureTime_numeric"), instA.numAttributes());
		instA.insertAttributeAt(new Attribute("exif_ExifIFD_Flash_fired_class"), instA.numAttributes());
		instA.insertAttributeAt(new Attribute("exif_ExifIFD_Flash_auto_class"), instA.numAttributes());
		instA.insertAttributeAt(new Attribute("exif_ExifIFD_Flash_redeyereduction_class"), instA.numAttributes());
		instA.insertAttributeAt(new Attribute("exif_ExifIFD_ExposureProgram_Manual"), instA.numAttributes());
		instA.insertAttributeAt(new Attribute("exif_date_hour"), instA.numAttributes());
		instA.insertAttributeAt(new Attribute("exif_date_day_of_week"), instA.numAttributes());
		instA.insertAttributeAt(new Attribute("exif_date_month"), instA.numAttributes());
		instA.insertAttributeAt(new Attribute("exif_ExifIFD_ExposureProgram_Portrait"), instA.numAttributes());
		instA.insertAttributeAt(new Attribute("meta_hasTitle"), instA.numAttributes());

		double fl;
		Enumeration<Instance> iterator = instA.enumerateInstances();
		while (iterator.hasMoreElements()) {
			Instance i = iterator.nextElement();

			if (i.isMissing(instA.attribute("exif_ExifIFD_FocalLength"))) {
				i.setMissing(instA.attribute("exif_ExifIFD_FocalLength_numeric"));
			} else {
				String fl1 = i.stringValue(instA.attribute("exif_ExifIFD_FocalLength"));
				// Focal length is parsed after dropping the unit, e.g. "18.0 mm" becomes 18.0;
				// text that is not a number after this makes parseDouble throw out of convert,
				// since only ParseException is caught below.
				fl1 = fl1.replace(" mm", "");
				fl = Double.parseDouble(fl1);
				i.setValue(instA.attribute("exif_ExifIFD_FocalLength_numeric"), fl);
			}
			// 2007:04:11 12:10:42 yyyy:MM:dd HH:mm:ss
			try {
				if (i.isMissing(instA.attribute("exif_ExifIFD_DateTimeOriginal"))) {
					i.setMissing(instA.attribute("exif_date_hour"));
					i.setMissing(instA.attribute("exif_date_day_of_week"));
					i.setMissing(instA.attribute("exif_date_month"));
				} else {
					String date = i.stringValue(instA.attribute("exif_ExifIFD_DateTimeOriginal"));
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
					Date dateObj = formatter.parse(date);
					Calendar cal = new GregorianCalendar();
					// set the calendar to the passed date
					cal.setTime(dateObj);
					// Calendar.MONTH is zero-based and DAY_OF_WEEK runs from 1 for Sunday to 7 for
					// Saturday, so the example date above yields hour 12, day of week 4
					// (Wednesday) and month 3 (April).
					i.setValue(instA.attribute("exif_date_hour"), cal.get(Calendar.HOUR_OF_DAY));
					i.setValue(instA.attribute("exif_date_day_of_week"), cal.get(Calendar.DAY_OF_WEEK));
					i.setValue(instA.attribute("exif_date_month"), cal.get(Calendar.MONTH));
				}
			} catch (ParseException e) {
				e.printStackTrace();
				System.err.println("i.stringValue(instA.attribute(\"exif_ExifIFD_DateTimeOriginal\")) = "
						+ i.stringValue(instA.attribute("exif_ExifIFD_DateTimeOriginal")));
				i.setMissing(instA.attribute("exif_date_hour"));
				i.setMissing(instA.attribute("exif_date_day_of_week"));
				i.setMissing(instA.attribute("exif_date_month"));
			}

			String tmp = null;
			if (i.isMissing(instA.attribute("exif_ExifIFD_ISO"))) {
				i.setMissing(instA.attribute("exif_ExifIFD_ISO_numeric")); 
			} else {
				tmp = i.stringValue(instA.attribute("exif_ExifIFD_ISO"));
				// Apostrophes become spaces and only the part before the first comma is kept, e.g.
				// "'400,800'" becomes " 400", which parseDouble accepts because it ignores
				// surrounding whitespace.
				tmp = tmp.replace('\'', ' ');
				if (tmp.indexOf(',') > -1) {
					tmp = tmp.substring(0, tmp.indexOf(','));
				}
				i.setValue(instA.attribute("exif_ExifIFD_ISO_numeric"), Double.parseDouble(tmp));
			}

			tmp = i.stringValue(instA.attribute("exif_ExifIFD_ExposureTime"));
			if (i.isMissing(instA.attribute("exif_ExifIFD_ExposureTime"))) {
				i.setMissing(instA.attribute("exif_ExifIFD_ExposureTime_numeric")); 
			} else {
				double ext = 0d;
				// A fraction such as "1/60" becomes 1 divided by 60, about 0.0167; a plain value
				// such as "0.5" is parsed directly.
				if (tmp.indexOf('/') > 0) {
					String[] tmpNumbers = tmp.split("/");
					ext = Double.parseDouble(tmpNumbers[0]) / Double.parseDouble(tmpNumbers[1]);
				} else {
					ext = Double.parseDouble(tmp);
				}
				i.setValue(instA.attribute("exif_ExifIFD_ExposureTime_numeric"), ext);
			}
			boolean flashMissing = false;
			tmp = i.stringValue(instA.attribute("exif_ExifIFD_Flash"));
			if (i.isMissing(instA.attribute("exif_ExifIFD_Flash"))) {
				flashMissing = true;
			}
			double flash = 0;
			double auto = 0;
			double redEye = 0;

			// The three flags are set independently by case-insensitive substring tests, e.g.
			// "Auto, Fired" gives fired 1, auto 1, red-eye 0, while "Did not fire" gives 0 for
			// fired because it lacks "fired".
			if (tmp.toLowerCase().contains("fired")) {
				flash = 1;
			}

			if (tmp.toLowerCase().contains("auto")) {
				auto = 1;
			}

			if (tmp.toLowerCase().contains("red-eye")) {
				redEye = 1;
			}

			if (!flashMissing) {
				i.setValue(instA.attribute("exif_ExifIFD_Flash_fired_class"), flash);
				i.setValue(instA.attribute("exif_ExifIFD_Flash_auto_class"), auto);
				i.setValue(instA.attribute("exif_ExifIFD_Flash_redeyereduction_class"), redEye);
			} else {
				i.setMissing(instA.attribute("exif_ExifIFD_Flash_fired_class"));
				i.setMissing(instA.attribute("exif_ExifIFD_Flash_auto_class"));
				i.setMissing(instA.attribute("exif_ExifIFD_Flash_redeyereduction_class"));
			}

			tmp = i.stringValue(instA.attribute("exif_ExifIFD_ExposureProgram"));
			if (i.isMissing(instA.attribute("exif_ExifIFD_ExposureProgram"))) {
				i.setMissing(instA.attribute("exif_ExifIFD_ExposureProgram_Manual"));
				i.setMissing(instA.attribute("exif_ExifIFD_ExposureProgram_Portrait"));
			} else {
				// "manual" wins over "portrait"; any other program sets both flags to 0.
				if (tmp.toLowerCase().contains("manual")) {
					i.setValue(instA.attribute("exif_ExifIFD_ExposureProgram_Manual"), 1);
					i.setValue(instA.attribute("exif_ExifIFD_ExposureProgram_Portrait"), 0);
				} else if (tmp.toLowerCase().contains("portrait")) {
					i.setValue(instA.attribute("exif_ExifIFD_ExposureProgram_Manual"), 0);
					i.setValue(instA.attribute("exif_ExifIFD_ExposureProgram_Portrait"), 1);
				} else {
					i.setValue(instA.attribute("exif_ExifIFD_ExposureProgram_Manual"), 0);
					i.setValue(instA.attribute("exif_ExifIFD_ExposureProgram_Portrait"), 0);
				}
			}
			tmp = i.stringValue(instA.attribute("image_title"));
			// matches must cover the whole string, so the camera-style patterns catch names like
			// "IMG_1234" or "DSC01234", and the last pattern rejects any title containing a run of
			// five or more digits, spaces or underscores, such as "Trip 2007_01"; meta_hasTitle is
			// always set to 0 or 1, never missing.
			if (i.isMissing(instA.attribute("image_title")) || tmp.trim().length()<1 || tmp.matches(".MG.\\d+") || tmp.matches(".?PIC.\\d+") || tmp.matches(".?DSC.\\d+") || tmp.matches(".*[0-9 _]{5,}.*") ){
				i.setValue(instA.attribute("meta_hasTitle"), 0);
			} else {
				i.setValue(instA.attribute("meta_hasTitle"), 1);
			}
		}

	}

	private static void merge() throws Exception {
		ConverterUtils.DataSource srcLowLevel = new ConverterUtils.DataSource("data_tmp.arff");
				ConverterUtils.DataSource srcB = new ConverterUtils.DataSource("attr_selected_filtered.arff");
						Instances instancesLowLevel = srcLowLevel.getDataSet();
						instancesLowLevel.sort(instancesLowLevel.attribute(0));
				Instances instB = srcB.getDataSet();
				// Maps each filename in the second file to its row; if a filename repeats, the
				// later row replaces the earlier.
				HashMap<String, Instance> files = new HashMap<String, Instance>();
				Enumeration<Instance> iterator = instB.enumerateInstances();
				while (iterator.hasMoreElements()) {
					Instance i = iterator.nextElement();
					files.put(i.stringValue(instB.attribute("image_filename")), i);
				}
				iterator = instancesLowLevel.enumerateInstances();
				Instances instC = new Instances(instancesLowLevel, instB.numInstances());
				// Only low-level rows whose image_filename_1 appears in the map are copied to
				// instC, and each match is printed as the second file's row followed by the
				// low-level row.
				while (iterator.hasMoreElements()) {
					Instance i = iterator.nextElement();
					if (files.containsKey(i.stringValue(instancesLowLevel.attribute("image_filename_1")))) {
						instC.add(i);
						System.out.print(files.get(i.stringValue(instancesLowLevel.attribute("image_filename_1"))) + ",");
						System.out.println(i);
					}
				}
		
				// Deleting from the highest index down keeps the remaining indices valid and
				// leaves only attribute 0, so the later sort by image_filename_1 needs that
				// attribute to be the first one.
				for (int i = instC.numAttributes() - 1; i > 0; i--) {
					if (i != 0) {
						instC.deleteAttributeAt(i);
					}
				}
		
				// Drops the last three attributes, then the loop below removes from the front
				// until one remains; the sort by image_filename needs that survivor to be the
				// image_filename attribute.
				instB.deleteAttributeAt(instB.numAttributes() - 1);
				instB.deleteAttributeAt(instB.numAttributes() - 1);
				instB.deleteAttributeAt(instB.numAttributes() - 1);
		
				while (instB.numAttributes() > 1) {
					instB.deleteAttributeAt(0);
				}
				instC.sort(instC.attribute("image_filename_1"));
				instB.sort(instB.attribute("image_filename"));
		
				// Rows are paired by position after both sets are sorted by filename, so the two
				// sets must hold the same number of rows for the columns to line up.
				Instances.mergeInstances(instB, instC);

	}
}
