package at.aau.itec.imagesearchapp;

/**
 * One photo found by the search thread: its title, its page on the service, its thumbnail image and
 * its good-feeling class, good or bad.
 */
public class SearchResult {

	String title;
	String url;
	byte[] thumbnail;
	/**
	 * Stays null if the search fails before it classifies the results.
	 */
	String feeling;

	public SearchResult(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

}
