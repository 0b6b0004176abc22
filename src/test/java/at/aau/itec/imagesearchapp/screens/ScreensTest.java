/*
 * Drives the search, wait and results screens with mocked window, input, font, atlas, asset holder
 * and search thread, so no natives are loaded. A click is one rendered frame in which justTouched
 * is true at the given window position. The tests check screen changes by identity on
 * assets.currentScreen and check what reaches the thread, the batch and the desktop browser.
 */
package at.aau.itec.imagesearchapp.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import at.aau.itec.imagesearchapp.AssetManager;
import at.aau.itec.imagesearchapp.SearchResult;
import at.aau.itec.imagesearchapp.SearchThread;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

/** The screens on a mocked 1024x768 window, without natives. */
class ScreensTest {

	Input input = mock(Input.class);
	SpriteBatch batch = mock(SpriteBatch.class);
	/**
	 * Mockito builds this mock without running the constructor. Its fields start as null or false,
	 * and setUp fills in the ones the screens read.
	 */
	AssetManager assets = mock(AssetManager.class);
	SearchThread thread = mock(SearchThread.class);

	@BeforeEach
	void setUp() {
		Gdx.input = input;
		Gdx.graphics = mock(Graphics.class);
		when(Gdx.graphics.getGL10()).thenReturn(mock(GL10.class));
		when(Gdx.graphics.getWidth()).thenReturn(1024);
		when(Gdx.graphics.getHeight()).thenReturn(768);
		assets.font = mock(BitmapFont.class);
		// Empty bounds give every measured text a width and height of 0.
		when(assets.font.getBounds(anyString())).thenReturn(new BitmapFont.TextBounds());
		assets.buttons = mock(TextureAtlas.class);
		AtlasRegion button = mock(AtlasRegion.class);
		// Every button region is 160 by 50 pixels.
		when(button.getRegionWidth()).thenReturn(160);
		when(button.getRegionHeight()).thenReturn(50);
		when(assets.buttons.findRegion(anyString())).thenReturn(button);
		assets.seThread = thread;
		// The wait and results screens are mocks, so a switch to them can be checked with
		// assertSame.
		assets.screenWait = mock(AbstractScreen.class);
		assets.screenResults = mock(AbstractScreen.class);
	}

	/**
	 * Window coordinates, with y counted down from the top. Resetting justTouched afterwards keeps
	 * later frames from counting as clicks.
	 */
	void click(AbstractScreen screen, int x, int y) {
		when(input.justTouched()).thenReturn(true);
		when(input.getX()).thenReturn(x);
		when(input.getY()).thenReturn(y);
		screen.render(batch);
		when(input.justTouched()).thenReturn(false);
	}

	@Test
	void enterStartsTheSearchWithTheQueryTheCcFlagAndTheSortMode() {
		SearchScreen screen = new SearchScreen(assets);
		assets.currentScreen = screen;
		// These two clicks in the bottom band turn on the Creative Commons option and the
		// interestingness option.
		click(screen, 100, 740);
		click(screen, 300, 740);
		ArgumentCaptor<InputProcessor> processor = ArgumentCaptor.forClass(InputProcessor.class);
		// The captured value is the last processor the screen registered, which is the one
		// receiving the typed keys.
		verify(input, atLeastOnce()).setInputProcessor(processor.capture());
		// Backspace on the empty query does nothing, then deletes the x; the second Enter comes
		// after the screen is left.
		for (char typed : "\blakx\be\r\r".toCharArray()) {
			processor.getValue().keyTyped(typed);
		}
		// The query typed as "\blakx\be" arrives as "lake".
		verify(thread).setQuery("lake");
		verify(thread).setCreativeCommonsOnly(true);
		verify(thread).setSortMode(1);
		verify(thread).start();
		assertEquals("lake", assets.currentQuery);
		assertSame(assets.screenWait, assets.currentScreen);
	}

	@Test
	void onlyClicksInTheBottomBandToggleTheSearchOptions() {
		SearchScreen screen = new SearchScreen(assets);
		// Clicks at y 690, at y 760, and at x 265 hit neither option.
		click(screen, 100, 690);
		click(screen, 300, 760);
		click(screen, 265, 740);
		assertFalse(assets.isCCset || assets.isInterestingnessSet);
		// Two clicks at x 100 turn the Creative Commons option on and off again. The click at x
		// 300 turns interestingness on.
		click(screen, 100, 740);
		click(screen, 100, 740);
		click(screen, 300, 740);
		assertFalse(assets.isCCset);
		assertTrue(assets.isInterestingnessSet);
	}

	@Test
	void waitScreenShowsTheLogUntilTheThreadIsFinished() {
		WaitScreen screen = new WaitScreen(assets);
		// The mocked thread reports false from isFinished until it is stubbed otherwise.
		when(thread.getLog()).thenReturn(List.of("Asking the service", "Found 6 photos"));
		screen.render(batch);
		verify(assets.font).draw(eq(batch), eq("Found 6 photos"), anyFloat(), anyFloat());
		verify(assets, never()).loadResultsTexture();
		// In the first frame after the thread finishes, the screen builds the results texture and
		// moves on to the results screen.
		when(thread.isFinished()).thenReturn(true);
		screen.render(batch);
		verify(assets).loadResultsTexture();
		assertSame(assets.screenResults, assets.currentScreen);
	}

	@Test
	void resultsScreenOpensTheClickedResultAndScrolls() throws Exception {
		// Static Desktop is mocked only inside this try, so browse records the URI instead of
		// opening a browser.
		try (MockedStatic<Desktop> desktops = mockStatic(Desktop.class)) {
			Desktop desktop = mock(Desktop.class);
			desktops.when(Desktop::getDesktop).thenReturn(desktop);
			ResultsScreen screen = new ResultsScreen(assets);
			List<SearchResult> results = new ArrayList<SearchResult>();
			for (int k = 0; k < 9; k++) {
				// Nine results make three full rows. The height of 962 is 62 plus 3 times 300, as
				// loadResultsTexture gives.
				results.add(new SearchResult("photo " + k, "https://photos.example/" + k));
			}
			when(thread.getResults()).thenReturn(results);
			assets.resultSet = mock(Texture.class);
			when(assets.resultSet.getWidth()).thenReturn(900);
			when(assets.resultSet.getHeight()).thenReturn(962);
			assets.gradientTop = mock(Texture.class);
			assets.gradientBottom = mock(Texture.class);

			// The middle column of the second row is result 4.
			click(screen, 600, 400);
			verify(desktop).browse(new URI("https://photos.example/4"));
			// Left of the grid, the header band and the good-feeling button open nothing; the button
			// toggles the filter.
			click(screen, 40, 400);
			click(screen, 600, 30);
			click(screen, 900, 30);
			assertTrue(assets.isGoodFeelingSet);
			// browse has run only once in total, so the three clicks before this opened nothing.
			verify(desktop).browse(any(URI.class));

			// DOWN moves the grid up by 15 pixels per second for each frame it is held.
			when(input.isKeyPressed(Keys.DOWN)).thenReturn(true);
			// 20 seconds times 15 pixels per second is 300 pixels. The grid's bottom therefore
			// moves from 768 - 962 = -194 to 106.
			when(Gdx.graphics.getDeltaTime()).thenReturn(20f);
			screen.render(batch);
			verify(batch).draw(assets.resultSet, 62f, 768 - 962 + 300f);
			// With the good-feeling filter on, the filter texture is drawn at the same place as
			// the grid.
			verify(batch).draw(assets.resultFilterBad, 62f, 768 - 962 + 300f);
			when(input.isKeyPressed(Keys.DOWN)).thenReturn(false);
			click(screen, 200, 100);
			// After the 300 pixel scroll, a click in the first column near the top lands on the
			// second row's first cell, which is result 3.
			verify(desktop).browse(new URI("https://photos.example/3"));
			// Below the last result: row 3 is empty.
			click(screen, 600, 700);
		}
	}
}
