package at.aau.itec.imagesearchapp;

import at.aau.itec.imagesearchapp.arff.ArffMerger;

import weka.classifiers.trees.J48;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.converters.ConverterUtils;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.RemoveType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Searches the photo service in the background, downloads each result's thumbnail and EXIF data and
 * classifies each result as good or bad feeling, logging each step for the wait screen. The
 * service's REST address and API key are the system properties flickr.rest and flickr.key.
 */
public class SearchThread extends Thread {

	private final String service = System.getProperty("flickr.rest", "https://api.flickr.com/services/rest/");
	private final String apiKey = System.getProperty("flickr.key", "");

	private String query = "";
	private boolean creativeCommonsOnly;
	private int sortMode;
	/**
	 * This is volatile so the render thread sees the flag set here.
	 */
	private volatile boolean finished = false;
	// The wait screen reads the log while this thread appends to it.
	private final List<String> log = new CopyOnWriteArrayList<String>();
	/**
	 * The list is written only by this thread. The volatile finished is set after the last write,
	 * so a reader that has seen isFinished true sees every result.
	 */
	private final List<SearchResult> results = new ArrayList<SearchResult>();

	public void setQuery(String query) {
		this.query = query;
	}

	public void setCreativeCommonsOnly(boolean creativeCommonsOnly) {
		this.creativeCommonsOnly = creativeCommonsOnly;
	}

	/** 1 sorts by interestingness, anything else by relevance. */
	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}

	public boolean isFinished() {
		return finished;
	}

	public List<String> getLog() {
		return log;
	}

	public List<SearchResult> getResults() {
		return results;
	}

	@Override
	public void run() {
		try {
			// The results' titles and EXIF values go into a data set with the training data's header.
			Instances training = new ConverterUtils.DataSource(SearchThread.class.getResourceAsStream("/good-feeling.arff")).getDataSet();
			// Has the same attributes as the training data, with room for 30 rows, the page size
			// asked for below.
			Instances found = new Instances(training, 30);
			log.add("Asking the service for \"" + query + "\"");
			// Licences 1 to 6 are the Creative Commons ones.
			NodeList photos = call("flickr.photos.search", "text=" + URLEncoder.encode(query, "UTF-8") + "&per_page=30&extras=url_q&sort="
					+ (sortMode == 1 ? "interestingness-desc" : "relevance") + (creativeCommonsOnly ? "&license=1,2,3,4,5,6" : ""))
					.getElementsByTagName("photo");
			// The tests read this as log entry 1 and the thumbnail lines as entries 2 onward, so
			// keep this order of entries.
			log.add("Found " + photos.getLength() + " photos");
			for (int k = 0; k < photos.getLength(); k++) {
				Element photo = (Element) photos.item(k);
				SearchResult result = new SearchResult(photo.getAttribute("title"),
						"https://www.flickr.com/photos/" + photo.getAttribute("owner") + "/" + photo.getAttribute("id"));
				log.add("Loading thumbnail " + (k + 1) + " of " + photos.getLength() + ": " + result.title);
				InputStream in = new URL(photo.getAttribute("url_q")).openStream();
				result.thumbnail = in.readAllBytes();
				in.close();
				// A new DenseInstance starts with every value missing; attributes that are never
				// set stay missing.
				Instance values = new DenseInstance(found.numAttributes());
				values.setDataset(found);
				values.setValue(found.attribute("image_title"), result.title);
				NodeList exif = call("flickr.photos.getExif", "photo_id=" + photo.getAttribute("id")).getElementsByTagName("exif");
				for (int e = 0; e < exif.getLength(); e++) {
					Element tag = (Element) exif.item(e);
					// EXIF tags with no matching attribute in the training header are dropped.
					Attribute attribute = found.attribute("exif_" + tag.getAttribute("tagspace") + "_" + tag.getAttribute("tag"));
					if (attribute != null) {
						values.setValue(attribute, tag.getElementsByTagName("raw").item(0).getTextContent());
					}
				}
				found.add(values);
				// Added only after its row joins found, so results and found keep the same
				// indices, which classify relies on.
				results.add(result);
			}
			classify(training, found);
		} catch (Exception e) {
			log.add("Error: " + e.getMessage());
		}
		// Set after success and failure alike, so the wait screen always moves on.
		finished = true;
	}

	/**
	 * Derives the features of both data sets as ArffMerger does, leaves out the string attributes and
	 * classifies each result with a decision tree learnt from the training data.
	 */
	private void classify(Instances training, Instances found) throws Exception {
		ArffMerger.convert(training);
		ArffMerger.convert(found);
		RemoveType strings = new RemoveType();
		// The filter is set up on the training format and then also applied to found, which works
		// only because both share one header.
		strings.setInputFormat(training);
		training = Filter.useFilter(training, strings);
		found = Filter.useFilter(found, strings);
		training.setClass(training.attribute("class"));
		// The class value of found is missing; the tree predicts it.
		found.setClassIndex(training.classIndex());
		J48 tree = new J48();
		tree.buildClassifier(training);
		log.add("Classifying " + results.size() + " photos");
		for (int k = 0; k < results.size(); k++) {
			// classifyInstance gives the index of a nominal value as a double.
			results.get(k).feeling = training.classAttribute().value((int) tree.classifyInstance(found.instance(k)));
			log.add(results.get(k).title + ": " + results.get(k).feeling);
		}
	}

	/** Calls a method of the service; an error answer throws with the service's message. */
	private Element call(String method, String parameters) throws Exception {
		Element answer = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(service + "?method=" + method + "&api_key=" + apiKey + "&" + parameters).getDocumentElement();
		if (!"ok".equals(answer.getAttribute("stat"))) {
			Element error = (Element) answer.getElementsByTagName("err").item(0);
			throw new IOException(method + " failed: " + error.getAttribute("msg") + " (code " + error.getAttribute("code") + ")");
		}
		return answer;
	}

}
