/*
 * Base for the app's screens: holds the shared AssetManager given at construction and requires a
 * per-frame render.
 */
package at.aau.itec.imagesearchapp.screens;

import at.aau.itec.imagesearchapp.AssetManager;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public abstract class AbstractScreen {
	
	protected AssetManager assets;
	
	protected AbstractScreen(AssetManager assets) {
		this.assets = assets;
	}
	
	public abstract void render(SpriteBatch batch);
	
}
