package at.aau.itec.imagesearchapp;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Starts the image search program in a desktop window and hands each frame to the current screen.
 */
public class ImageSearchApp implements ApplicationListener {

	private SpriteBatch batch;
	private AssetManager assets;

	public static void main(String[] args) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.title = "Image Search";
		config.width = 1024;
		config.height = 768;
		// The screens draw through GL10.
		config.useGL20 = false;
		new LwjglApplication(new ImageSearchApp(), config);
	}

	@Override
	public void create() {
		batch = new SpriteBatch();
		// AssetManager loads textures, which needs the GL context, and that context exists only
		// from create on.
		assets = new AssetManager();
	}

	@Override
	public void render() {
		// Each screen reads input and switches currentScreen inside its own render.
		assets.currentScreen.render(batch);
	}

	@Override
	public void dispose() {
		assets.dispose();
		batch.dispose();
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

}
