/*
 * Starts the server in stubs once for the whole class and points flickr.rest at it. Then it runs
 * real SearchThreads against it and checks the titles and their order, the page URLs, the
 * thumbnails, the log lines, the good or bad classes, and how an error answer is logged. Each
 * search runs to its end before any assertion.
 */
package at.aau.itec.imagesearchapp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Searches against the stand-in service, started as the README starts it, on a free port. */
class SearchThreadTest {

	static Process standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		String root = System.getProperty("basedir");
		// Port 0 lets the system pick a free port. The server's first line of output is the REST
		// address it actually bound.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", root + "/stubs/FlickrStandIn.java", "0",
				root + "/stubs/catalogue.txt").start();
		// readLine blocks until the process prints its address. The property must be set before
		// any SearchThread is built, because its service field reads flickr.rest at construction.
		System.setProperty("flickr.rest", new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine());
	}

	@AfterAll
	static void stopStandIn() {
		standIn.destroy();
	}

	static SearchThread search(String query, boolean creativeCommonsOnly, int sortMode) throws InterruptedException {
		SearchThread thread = new SearchThread();
		thread.setQuery(query);
		thread.setCreativeCommonsOnly(creativeCommonsOnly);
		thread.setSortMode(sortMode);
		thread.start();
		thread.join(60000);
		// run sets finished even after an error, so this fails only when the thread is still
		// running after the 60 second join.
		assertTrue(thread.isFinished());
		return thread;
	}

	static List<String> titles(SearchThread thread) {
		return thread.getResults().stream().map(result -> result.title).collect(Collectors.toList());
	}

	@Test
	void searchReturnsTheMatchingPhotosWithTheirThumbnails() throws Exception {
		SearchThread thread = search("lake", false, 0);
		assertEquals(List.of("Sunset over the lake", "Morning mist on the lake", "Lake party at night", "Boats by the lake",
				"Mountains and lake", "Kayaks on the lake", "Frozen lake in winter", "Lake house at dusk", "IMG_2041", "P1010023"),
				titles(thread));
		assertEquals("https://www.flickr.com/photos/12345678@N01/5001", thread.getResults().get(0).getUrl());
		for (SearchResult result : thread.getResults()) {
			// Each downloaded thumbnail must start with the PNG file signature.
			assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(result.thumbnail, 4));
		}
		assertEquals("Found 10 photos", thread.getLog().get(1));
		// Log entries 0 and 1 are the request and the count. Thumbnail k+1 is logged at index k+2,
		// so thumbnail 10 is at index 11.
		assertEquals("Loading thumbnail 10 of 10: P1010023", thread.getLog().get(11));
	}

	@Test
	void eachResultGetsTheClassThatItsExifDataAndTitleGive() throws Exception {
		SearchThread thread = search("lake", false, 0);
		// Flash fired (Lake party, Lake house) or no title (IMG_2041, P1010023) is bad; Boats by the lake has no EXIF data.
		assertEquals(List.of("good", "good", "bad", "good", "good", "good", "good", "bad", "bad", "bad"),
				thread.getResults().stream().map(result -> result.feeling).collect(Collectors.toList()));
		assertTrue(thread.getLog().contains("Lake party at night: bad"));
	}

	@Test
	void creativeCommonsOnlyAndSortByInterestingness() throws Exception {
		// With licences 1 to 6 only, two of the ten lake photos drop out, and the remaining eight
		// come in interestingness order.
		assertEquals(List.of("Sunset over the lake", "Lake party at night", "Frozen lake in winter", "Mountains and lake",
				"Kayaks on the lake", "Boats by the lake", "Lake house at dusk", "IMG_2041"), titles(search("lake", true, 1)));
	}

	@Test
	void anErrorAnswerEndsTheSearchWithTheErrorLogged() throws Exception {
		// An empty query makes the service answer with code 3. call throws, run logs the message
		// as its last entry, and no result is added.
		SearchThread thread = search("", false, 0);
		assertTrue(thread.getResults().isEmpty());
		assertEquals("Error: flickr.photos.search failed: Parameterless searches have been disabled. "
				+ "Please use flickr.photos.getRecent instead. (code 3)", thread.getLog().get(thread.getLog().size() - 1));
	}
}
