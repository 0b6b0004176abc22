/*
 * Collects a typed query and two search options, then starts the search and switches to the wait
 * screen when Enter is pressed. Each frame installs a fresh input processor that edits the shared
 * query field, checks clicks on the two option buttons in the bottom-left corner, and draws the
 * query with a slowly pulsing brightness. Option state lives in AssetManager so it is shared with
 * the search thread setup.
 */
package at.aau.itec.imagesearchapp.screens;

import at.aau.itec.imagesearchapp.AssetManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class SearchScreen extends AbstractScreen {

	

	public SearchScreen(AssetManager assets) {
		super(assets);
	}

	String query = "";
	double count = 0d;
	
	@Override
	public void render(SpriteBatch batch) {
		Gdx.graphics.getGL10().glClear(GL10.GL_COLOR_BUFFER_BIT);
		
		// A new anonymous processor replaces the previous one every frame; all of them edit the
		// same outer query field.
		Gdx.input.setInputProcessor(new InputAdapter() {
			@Override
			public boolean keyTyped(char character) {
				// This processor stays set after the screen is left, so keys count only while it shows.
				if (assets.currentScreen != SearchScreen.this) {
					return false;
				}
				if (character == '\r') {
					
					assets.seThread.setQuery(query);
					assets.seThread.setCreativeCommonsOnly(assets.isCCset);
					// Sort mode 1 selects interestingness ordering, 0 the default.
					assets.seThread.setSortMode(assets.isInterestingnessSet ? 1 : 0);
					// A Java thread can be started only once; this screen is left at once, so no
					// second Enter reaches it.
					assets.seThread.start();
					
					assets.currentQuery = query; //so we can draw the results header
										
					assets.currentScreen = assets.screenWait;
				} else {
					// Backspace removes the last character and does nothing on an empty query;
					// every other character, including other control characters, is appended.
					if (character == '\b') {
						if (query.length() > 0) {
							query = query.substring(0, query.length() - 1);
						}
					} else {
						query += character;
					}
				}
				
				return super.keyTyped(character);
			}
			
		});
		
		// Input y counts from the top, so this band lies 10 to 75 pixels above the bottom edge,
		// where the buttons drawn at y 10 appear.
		if (Gdx.input.justTouched() && Gdx.input.getY() > Gdx.graphics.getHeight() - 75 && Gdx.input.getY() < Gdx.graphics.getHeight() - 10 ){
			if (Gdx.input.getX() > 10 && Gdx.input.getX()<260) {
				assets.isCCset = !assets.isCCset;
			} else if (Gdx.input.getX() > 270 && Gdx.input.getX()<430) {
				assets.isInterestingnessSet = !assets.isInterestingnessSet;
			}
		}
		count += Gdx.graphics.getDeltaTime();
		batch.begin();
		// Brightness swings between 0.8 and 1.0 as |sin| of elapsed seconds, repeating every pi
		// seconds.
		float color = (float)Math.abs(Math.sin(count))/5+0.8f;
		assets.font.setColor(color, color, color, 1);
		assets.font.draw(batch, "Search for: " + query, 100, Gdx.graphics.getHeight()  / 2 + 64);
		
		if(!assets.isCCset) {
			batch.setColor(1, 1, 1, 0.3f);
		} else {
			batch.setColor(1, 1, 1, 1);
		}
		batch.draw(assets.buttons.findRegion("cc-logo"), 10, 10);
		
		if(!assets.isInterestingnessSet) {
			batch.setColor(1, 1, 1, 0.3f);
		} else {
			batch.setColor(1, 1, 1, 1);
		}		
		batch.draw(assets.buttons.findRegion("interest"),270, 10);
		
		batch.end();
	}
	
	

}
