package at.aau.itec.imagesearchapp;

/**
 * One photo found by the search thread: its title, its page on the service and its thumbnail image.
 */
public class SearchResult {

	String title;
	String url;
	byte[] thumbnail;

	public SearchResult(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

}
