/*
 * Stand-in for the photo service's REST API, which can't be reached here: a small HTTP server that
 * answers flickr.photos.search and flickr.photos.getExif in the service's XML form from the sample
 * catalogue in stubs/catalogue.txt, and draws a plain placeholder thumbnail for each photo.
 * Run from the project's root: java stubs/FlickrStandIn.java [port [catalogue]]
 * It prints its REST address, which the program's system property flickr.rest takes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class FlickrStandIn {

	/** Catalogue columns: id|owner|title|tags|licence|interestingness, then the raw values of these EXIF tags. */
	static final String[] EXIF_TAGS = {"FocalLength", "ISO", "ExposureTime", "Flash", "ExposureProgram", "DateTimeOriginal"};
	static final List<String[]> photos = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/catalogue.txt"))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				photos.add(line.split("\\|", -1));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8081), 0);
		server.createContext("/services/rest/", FlickrStandIn::rest);
		server.createContext("/thumbnails/", FlickrStandIn::thumbnail);
		server.start();
		System.out.println("http://localhost:" + server.getAddress().getPort() + "/services/rest/");
	}

	/**
	 * api_key is never checked here, whereas the real service answers an unknown key with an
	 * error.
	 */
	static void rest(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			parameters.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
		}
		String method = parameters.getOrDefault("method", "");
		String answer = method.equals("flickr.photos.search") ? search(parameters, "http://" + exchange.getRequestHeaders().getFirst("Host"))
				: method.equals("flickr.photos.getExif") ? exif(parameters.getOrDefault("photo_id", ""))
				: error(112, "Method \"" + method + "\" not found");
		send(exchange, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" + answer).getBytes(StandardCharsets.UTF_8));
	}

	/** Photos whose title or tags hold every word of the text, in the given licences, sorted, one page. */
	static String search(Map<String, String> parameters, String host) {
		String[] words = parameters.getOrDefault("text", "").toLowerCase().trim().split("\\s+");
		if (words[0].isEmpty()) {
			return error(3, "Parameterless searches have been disabled. Please use flickr.photos.getRecent instead.");
		}
		List<String> licences = Arrays.asList(parameters.getOrDefault("license", "").split(","));
		List<String[]> found = new ArrayList<>();
		for (String[] photo : photos) {
			if (relevance(photo, words) > 0 && (!parameters.containsKey("license") || licences.contains(photo[4]))) {
				found.add(photo);
			}
		}
		found.sort(Comparator.comparingInt((String[] photo) -> parameters.getOrDefault("sort", "relevance").equals("interestingness-desc")
				? Integer.parseInt(photo[5]) : relevance(photo, words)).reversed());
		int perPage = Integer.parseInt(parameters.getOrDefault("per_page", "100"));
		StringBuilder xml = new StringBuilder("<rsp stat=\"ok\">\n<photos page=\"1\" pages=\"" + ((found.size() + perPage - 1) / perPage)
				+ "\" perpage=\"" + perPage + "\" total=\"" + found.size() + "\">\n");
		for (String[] photo : found.subList(0, Math.min(perPage, found.size()))) {
			xml.append("<photo id=\"" + photo[0] + "\" owner=\"" + photo[1] + "\" title=\"" + escape(photo[2]) + "\" license=\"" + photo[4] + "\""
					+ (parameters.getOrDefault("extras", "").contains("url_q") ? " url_q=\"" + host + "/thumbnails/" + photo[0] + ".png\"" : "") + " />\n");
		}
		return xml + "</photos>\n</rsp>\n";
	}

	/** Two points for each word in the title, one for each tag; 0 unless every word is found. */
	static int relevance(String[] photo, String[] words) {
		int relevance = 0;
		for (String word : words) {
			// Only title and tags are matched here, whereas the real search also matches a photo's
			// description.
			int points = (photo[2].toLowerCase().contains(word) ? 2 : 0) + (Arrays.asList(photo[3].split(" ")).contains(word) ? 1 : 0);
			if (points == 0) {
				return 0;
			}
			relevance += points;
		}
		return relevance;
	}

	static String exif(String id) {
		for (String[] photo : photos) {
			if (photo[0].equals(id)) {
				StringBuilder xml = new StringBuilder("<rsp stat=\"ok\">\n<photo id=\"" + id + "\">\n");
				for (int k = 0; k < EXIF_TAGS.length; k++) {
					if (!photo[6 + k].isEmpty()) {
						xml.append("<exif tagspace=\"ExifIFD\" tagspaceid=\"0\" tag=\"" + EXIF_TAGS[k] + "\"><raw>" + escape(photo[6 + k]) + "</raw></exif>\n");
					}
				}
				return xml + "</photo>\n</rsp>\n";
			}
		}
		return error(1, "Photo not found");
	}

	/** A plain square in a colour of the photo's own. */
	static void thumbnail(HttpExchange exchange) throws IOException {
		String id = exchange.getRequestURI().getPath().replaceAll(".*/|\\.png$", "");
		if (photos.stream().noneMatch(photo -> photo[0].equals(id))) {
			send(exchange, null, null);
			return;
		}
		BufferedImage image = new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[150 * 150];
		Arrays.fill(pixels, Color.HSBtoRGB(id.hashCode() % 17 / 17f, 0.5f, 0.8f));
		image.setRGB(0, 0, 150, 150, pixels, 0, 150);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, "image/png", png.toByteArray());
	}

	static String error(int code, String message) {
		return "<rsp stat=\"fail\">\n<err code=\"" + code + "\" msg=\"" + escape(message) + "\" />\n</rsp>\n";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** Sends the body, or a 404 when there is none. */
	static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
