/*
 * Plays bundled audio for page JavaScript through a single MediaPlayer. currentSource names the
 * loaded asset, and an empty string means nothing is loaded. play loads a new source only when it
 * differs from the current one, then starts playback. pause toggles between pausing and resuming,
 * and stop clears the source. When a track ends, the completion listener clears the source and
 * advances the page through activity.clickNextButton, so activity must be set before playback
 * begins.
 */
package jp.co.quadano.nihongonouryokukenteishiken2014;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;

public class MediaPlayerBridge {
    public MainActivity activity;
    private MediaPlayer player;
    private String currentSource;
    
    public MediaPlayerBridge() {
    	player = new MediaPlayer();
    	currentSource = "";
    	player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				MediaPlayerBridge.this.currentSource = "";
				
				//次のボタンをクリック
				MediaPlayerBridge.this.activity.clickNextButton();
			}
		});
	}
    
    private void prepareSource(String fileString) {
    	loadAsset(fileString);
	}

	private void loadAsset(String fileName) {
    	
    	// reset returns the player to its idle state, so a new data source can be set whatever
    	// state it was in.
    	player.reset();
    	player.setLooping(false);
	    try {
	    	String assetPath = fileName.replaceFirst("file:///android_asset/", "");
	        AssetFileDescriptor    afd = activity.getAssets().openFd(assetPath);
	        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	        afd.close();
	        player.prepare();
	    } catch(Exception e) {
	        e.printStackTrace();
	        // Nothing is loaded, so the next play() tries the file again.
	        currentSource = "";
	    }
    }
    
    public boolean isPlaying() {
    	return player.isPlaying();
    }
    
    @JavascriptInterface
    public void pause() {
    	if (player.isPlaying()) {
    		player.pause();
    	} else if (!currentSource.isEmpty()) {
    		// Only a loaded source resumes; a stopped or finished player has none.
    		player.start();
    	}
    }

    @JavascriptInterface
    public void play(String source) {
    	// Repeating the current source does not reload it, so play("x") after pause resumes where
    	// playback stopped.
    	if (!this.currentSource.equals(source)) {
    		this.currentSource = source;
    		prepareSource(source);
    	}
    	if (!this.currentSource.isEmpty()) {
    		player.start();
    	}
    }
    
    @JavascriptInterface
    public void stop() {
    	// Only a playing player is stopped; a paused one keeps its source so pause() can resume
    	// it.
    	if (player.isPlaying()){
    		player.stop();
    		this.currentSource = "";
    	}
    }
    
}
