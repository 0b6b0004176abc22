package at.aau.itec.imagesearchapp;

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
 * Searches the photo service in the background and downloads each result's thumbnail, logging each
 * step for the wait screen. The service's REST address and API key are the system properties
 * flickr.rest and flickr.key.
 */
public class SearchThread extends Thread {

	private final String service = System.getProperty("flickr.rest", "https://api.flickr.com/services/rest/");
	private final String apiKey = System.getProperty("flickr.key", "");

	private String query = "";
	private boolean creativeCommonsOnly;
	private int sortMode;
	private volatile boolean finished = false;
	// The wait screen reads the log while this thread appends to it.
	private final List<String> log = new CopyOnWriteArrayList<String>();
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
			log.add("Asking the service for \"" + query + "\"");
			// Licences 1 to 6 are the Creative Commons ones.
			NodeList photos = call("flickr.photos.search", "text=" + URLEncoder.encode(query, "UTF-8") + "&per_page=30&extras=url_q&sort="
					+ (sortMode == 1 ? "interestingness-desc" : "relevance") + (creativeCommonsOnly ? "&license=1,2,3,4,5,6" : ""))
					.getElementsByTagName("photo");
			log.add("Found " + photos.getLength() + " photos");
			for (int k = 0; k < photos.getLength(); k++) {
				Element photo = (Element) photos.item(k);
				SearchResult result = new SearchResult(photo.getAttribute("title"),
						"https://www.flickr.com/photos/" + photo.getAttribute("owner") + "/" + photo.getAttribute("id"));
				log.add("Loading thumbnail " + (k + 1) + " of " + photos.getLength() + ": " + result.title);
				InputStream in = new URL(photo.getAttribute("url_q")).openStream();
				result.thumbnail = in.readAllBytes();
				in.close();
				results.add(result);
			}
		} catch (Exception e) {
			log.add("Error: " + e.getMessage());
		}
		finished = true;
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
