/*
 * Shows the rendered result sheet as a vertically scrolling image, turning arrow keys into scroll
 * speed and clicks into either a toggle of the good-feeling filter or opening a result's URL in
 * the system browser. Results sit three to a row in 300-pixel columns around the screen centre and
 * 300-pixel rows starting 62 pixels below the top, and clicks are mapped onto that grid using the
 * current scroll offset.
 */
package at.aau.itec.imagesearchapp.screens;

import at.aau.itec.imagesearchapp.AssetManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class ResultsScreen extends AbstractScreen  {
	
	/**
	 * offset is how far the sheet is scrolled up in pixels; move is the scroll speed in pixels per
	 * second.
	 */
	private float offset = 0;
	private float move = 0;
	private final int acceleration = 15;
	
	int x, y;
	int colClicked;
	int rowClicked;
	Desktop desktop;
	
	public ResultsScreen(AssetManager assetManager) {
		super(assetManager);
		desktop = Desktop.getDesktop();
	}

	@Override
	public void render(SpriteBatch batch) {
		if (Gdx.input.isKeyPressed(Keys.DOWN)) {
			move+=acceleration;
		} else if (Gdx.input.isKeyPressed(Keys.UP)) {
			move-=acceleration;
		} else {
			// Without a key, speed steps toward zero by 15 each frame and snaps to 0 once within
			// 15, e.g. 40, 25, 10, 0.
			move -= Math.signum(move)*acceleration;
			if (move<acceleration && move >-acceleration) {
				move = 0;
			}
		} 


		if (Gdx.input.justTouched()){ 
			x = Gdx.input.getX();
			y = Gdx.input.getY();
			// Input y counts from the top, so this tests the button drawn in the top-right corner.
			if (y<assets.buttons.findRegion("good-feeling").getRegionHeight() && x>Gdx.graphics.getWidth()-24-assets.buttons.findRegion("good-feeling").getRegionWidth()) {
				assets.isGoodFeelingSet = !assets.isGoodFeelingSet;
				colClicked = -1;
			} else if (x>Gdx.graphics.getWidth()/2  - 150  && x<Gdx.graphics.getWidth()/2 + 150 ) {
				colClicked = 1;
			} else if (x>Gdx.graphics.getWidth()/2  - 450  && x<Gdx.graphics.getWidth()/2 - 150 ) {
				colClicked = 0;
			} else if (x>Gdx.graphics.getWidth()/2  + 150  && x<Gdx.graphics.getWidth()/2 + 450 ) {
				colClicked = 2;
			} else {
				colClicked = -1;
			}
			// Row from the click's position on the sheet, e.g. y 400 with offset 500 gives
			// (400-62+500)/300 = 2, so the middle column opens result 2*3+1 = 7.
			rowClicked = (int)((y-62+offset)/300);
			
			// Clicks in the header band or below the last result open nothing.
			if (colClicked>-1 && y-62+offset>=0 && rowClicked*3+colClicked<assets.seThread.getResults().size()) {
				URI uri = null;
				try {
					uri = new URI(assets.seThread.getResults().get(rowClicked*3+colClicked).getUrl());
					desktop.browse(uri);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			
		}
		
		// Past either scroll limit while still moving outward, the speed reverses at a quarter,
		// e.g. -200 becomes 50, giving a bounce.
		if (offset <0 && move <0) {
			move = -move/4;
		}
		if (offset > assets.resultSet.getHeight()-Gdx.graphics.getHeight() && move > 0) {
			move = -move/4;
		}
		offset +=move*Gdx.graphics.getDeltaTime();
		
		Gdx.graphics.getGL10().glClear(GL10.GL_COLOR_BUFFER_BIT);
		batch.begin();
		batch.setColor(1, 1, 1, 1);
		// Drawing coordinates count from the bottom, so at offset 0 the sheet's top edge meets the
		// screen's top, and larger offsets lift it to show lower rows.
		batch.draw(assets.resultSet,Gdx.graphics.getWidth()/2 - assets.resultSet.getWidth()/2 , -assets.resultSet.getHeight()+Gdx.graphics.getHeight()+offset);
		
		if(assets.isGoodFeelingSet) {
			batch.draw(assets.resultFilterBad,Gdx.graphics.getWidth()/2 - assets.resultSet.getWidth()/2 , -assets.resultSet.getHeight()+Gdx.graphics.getHeight()+offset);
		}
		
		
		batch.draw(assets.gradientBottom, 0, 0,Gdx.graphics.getWidth(), assets.gradientBottom.getHeight() );
		batch.draw(assets.gradientTop, 0, Gdx.graphics.getHeight()-assets.gradientTop.getHeight() ,Gdx.graphics.getWidth(), assets.gradientTop.getHeight() );
		
		assets.font.setColor(1,1,1,1);
		assets.font.setScale(1.0f);
		assets.font.draw(batch, "Results for \"" + assets.currentQuery + "\"", 12, 76);
		
		if(!assets.isGoodFeelingSet) {
			// The button is drawn at 30% opacity while the filter is off.
			batch.setColor(1, 1, 1, 0.3f);
		} else {
			batch.setColor(1, 1, 1, 1);
		}		
		batch.draw(assets.buttons.findRegion("good-feeling"),Gdx.graphics.getWidth() - assets.buttons.findRegion("good-feeling").getRegionWidth()-12 , Gdx.graphics.getHeight()- assets.buttons.findRegion("good-feeling").getRegionHeight() -12);
		
		
		batch.end();
	
	}

	
}
