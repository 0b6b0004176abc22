/*
 * Shows a spinning sprite and the search thread's recent log lines until the thread reports it has
 * finished, then loads the results texture and switches to the results screen. The newest log line
 * is tracked in lastLine; when it changes, the older lines slide down one 32-pixel slot over half
 * a second before the new line appears at the top, with opacity falling for older lines.
 */
package at.aau.itec.imagesearchapp.screens;

import at.aau.itec.imagesearchapp.AssetManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.List;

public class WaitScreen extends AbstractScreen  {
	
	/**
	 * Grows 400 per second; the drawn angle is -(rotate - rotate%30), so the sprite turns in
	 * 30-degree steps, e.g. rotate 75 draws at -60.
	 */
	private float rotate = 0;
	/**
	 * Opacity per line, newest first; its ten entries cap how many log lines are shown.
	 */
	private float alphaValues[] = new float[] {0.8f, 0.7f, .6f,.5f,.4f,.3f,.2f, .1f,0.05f,0.03f};
	private float offset = 0;
	private boolean isAnim = false;
	String lastLine = null;
	
	public WaitScreen(AssetManager assets) {
		super(assets);
	}

	@Override
	public void render(SpriteBatch batch) {
		Gdx.graphics.getGL10().glClear(GL10.GL_COLOR_BUFFER_BIT);
		
		assets.font.setScale(1, 1);
		assets.font.setColor(1, 1, 1, 1);
			
		rotate +=Gdx.graphics.getDeltaTime() * 400;
		batch.begin();
		// Origin 128,128 is the centre of the 256 by 256 region, so it rotates in place.
		batch.draw(assets.spriteWaiting, Gdx.graphics.getWidth()/2 - 128, Gdx.graphics.getHeight()/2 - 60, 128,128, 256, 256, 1, 1, -rotate + rotate%30, 0,0,256,256,false, false);
		
		String status = "Searching for \"" + assets.currentQuery+"\"";
		BitmapFont.TextBounds bounds = assets.font.getBounds(status);
		
		
		
		if (!assets.seThread.isFinished()) {
			float x = (Gdx.graphics.getWidth() / 2-bounds.width/2f);
			assets.font.draw(batch, status, x, Gdx.graphics.getHeight()-80);
			assets.font.setScale(0.4f, 0.4f);
			List<String> log = assets.seThread.getLog();
			int maxElements = Math.min(log.size(), 10);
			// The first line seen is recorded without animating; later, any change in the last
			// entry starts the slide.
			if (lastLine  == null) {
				if (log.size() > 0) {
					lastLine = log.get(log.size()-1);
				} 
				
			} else {
				if (!log.get(log.size() - 1).equals(lastLine)) {
					isAnim = true;
					lastLine = log.get(log.size() - 1);
				} 
			}
			
			
			// The offset advances once per frame, before the first line is drawn.
			if (isAnim){
				// 64 pixels per second reaching 32 makes the slide last half a second before the
				// offset resets.
				offset += 64*Gdx.graphics.getDeltaTime();
				if (offset>=32) {
					isAnim = false;
					offset = 0;
				}
			}
			
			// While sliding, the newest line is skipped and line i moves from slot i-1 toward slot
			// i as offset rises, so when the slide ends the new line takes the top slot.
			for (int i = 1; i <= maxElements; i++) {
				assets.font.setColor(1, 1,1,alphaValues[i-1]);
				bounds =  assets.font.getBounds(log.get(log.size() - i));
				if (!isAnim) {
					assets.font.draw(batch, 
							log.get(log.size() - i), (Gdx.graphics.getWidth() / 2-bounds.width/2f), 320-32*i-offset);
				} else if (i>1){
					assets.font.draw(batch, 
							log.get(log.size() - i), (Gdx.graphics.getWidth() / 2-bounds.width/2f), 320-32*(i-1)-offset);
				
				}
				
								
			}
		} else {
			// This branch still runs between begin and end of the batch, and the results screen
			// takes over from the next frame.
			assets.loadResultsTexture();
			assets.currentScreen = assets.screenResults;
		}
		
		batch.end();
	}

	
}
