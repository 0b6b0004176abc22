package at.aau.itec.imagesearchapp;

import at.aau.itec.imagesearchapp.screens.AbstractScreen;
import at.aau.itec.imagesearchapp.screens.ResultsScreen;
import at.aau.itec.imagesearchapp.screens.SearchScreen;
import at.aau.itec.imagesearchapp.screens.WaitScreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import java.util.List;

/**
 * Holds the art, the font, the search settings, the search thread and the screens that all screens
 * share; the program starts on the search screen.
 */
public class AssetManager {

	public TextureAtlas buttons;
	public BitmapFont font;
	public Texture spriteWaiting, gradientTop, gradientBottom;
	public Texture resultSet, resultFilterBad;

	public boolean isGoodFeelingSet = false;
	public boolean isCCset = false;
	public boolean isInterestingnessSet = false;
	public String currentQuery = "";

	public SearchThread seThread = new SearchThread();
	public AbstractScreen currentScreen, screenSearch, screenWait, screenResults;

	public AssetManager() {
		// resultSet is 900 pixels wide, which GL10 textures allow only with this off.
		Texture.setEnforcePotImages(false);
		buttons = new TextureAtlas(Gdx.files.internal("assets/buttons.atlas"));
		font = new BitmapFont();
		spriteWaiting = new Texture(Gdx.files.internal("assets/waiting.png"));
		gradientTop = new Texture(Gdx.files.internal("assets/gradient-top.png"));
		gradientBottom = new Texture(Gdx.files.internal("assets/gradient-bottom.png"));
		screenSearch = new SearchScreen(this);
		screenWait = new WaitScreen(this);
		screenResults = new ResultsScreen(this);
		currentScreen = screenSearch;
	}

	/**
	 * Draws the thumbnails of the results into resultSet: three columns of 300 pixels below a 62
	 * pixel band, result k at row k/3 and column k%3. resultFilterBad, of the same size, darkens the
	 * cells of the results classified bad and leaves the others clear.
	 */
	public void loadResultsTexture() {
		List<SearchResult> results = seThread.getResults();
		// Adding 2 before dividing by 3 rounds up to whole rows. For example, 7 results give 3
		// rows and a height of 62 + 900 = 962; no results give only the 62 pixel band.
		int height = 62 + (results.size() + 2) / 3 * 300;
		Pixmap grid = new Pixmap(900, height, Pixmap.Format.RGBA8888);
		Pixmap filter = new Pixmap(900, height, Pixmap.Format.RGBA8888);
		// With alpha at 0.85, a filled cell still lets a little of the thumbnail show through.
		filter.setColor(0, 0, 0, 0.85f);
		for (int k = 0; k < results.size(); k++) {
			int x = k % 3 * 300, y = 62 + k / 3 * 300;
			byte[] image = results.get(k).thumbnail;
			// Every result holds thumbnail bytes, because SearchThread adds a result only after
			// reading them.
			Pixmap thumbnail = new Pixmap(image, 0, image.length);
			// Scaled to fit its cell, centred.
			float scale = Math.min(300f / thumbnail.getWidth(), 300f / thumbnail.getHeight());
			int width = (int) (thumbnail.getWidth() * scale);
			int heightScaled = (int) (thumbnail.getHeight() * scale);
			grid.drawPixmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(),
					x + (300 - width) / 2, y + (300 - heightScaled) / 2, width, heightScaled);
			thumbnail.dispose();
			if ("bad".equals(results.get(k).feeling)) {
				filter.fillRectangle(x, y, 300, 300);
			}
		}
		// The Texture takes the pixels at construction, so the Pixmaps can be disposed afterwards.
		resultSet = new Texture(grid);
		resultFilterBad = new Texture(filter);
		grid.dispose();
		filter.dispose();
	}

	public void dispose() {
		buttons.dispose();
		font.dispose();
		spriteWaiting.dispose();
		gradientTop.dispose();
		gradientBottom.dispose();
		// resultFilterBad is made together with resultSet, so one check covers both.
		if (resultSet != null) {
			resultSet.dispose();
			resultFilterBad.dispose();
		}
	}

}
