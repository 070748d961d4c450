/*
 * Plays a campaign's background audio through one MediaPlayer. The constructor sets up the player
 * only when the campaign has an audio URL, is not disabled and has no VIDEO element in its element
 * tree; otherwise sourceUrl stays null and play() returns at once. play() sets the source,
 * prepares the player synchronously and starts it. stop() resets the player to idle so that a
 * later play() can set the source again. The completion listener calls stop(), and release() frees
 * the player for good.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.FlowElement;

public class AudioPlayer {

    /**
     * Guards against starting twice and lets stop() skip players that never started.
     */
    public boolean playing = false;
    public MediaPlayer mediaPlayer;

    public String sourceUrl;

    public AudioPlayer(Context context, Campaign campaign) {
        if (campaign.audioUrl.isEmpty() || campaign.isDisabled || hasVideo(campaign.root)) {
            return;
        }

        sourceUrl = FlowUtils.resolveUrl(context, campaign.audioUrl);
        mediaPlayer = new MediaPlayer();

        if (campaign.looping) {
            // In looping mode MediaPlayer does not call the completion listener, so the audio
            // keeps playing until stop() or release().
            mediaPlayer.setLooping(true);
        }

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Routing completion through stop() resets the player and clears playing, so the
                // same campaign can be played again.
                AudioPlayer.this.stop();
            }
        });
    }

    public void play() {
        if (sourceUrl == null || sourceUrl.isEmpty()) {
            return;
        }
        if (playing) {
            return;
        }

        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // setDataSource is valid only in the idle state, which is why both stop() and the
            // IOException path reset the player.
            mediaPlayer.setDataSource(sourceUrl);
            // prepare() blocks the calling thread until the source is ready, including while a
            // remote URL is fetched.
            mediaPlayer.prepare();
            mediaPlayer.start();
            playing = true;
        } catch (IOException e) {
            // A failed source or preparation leaves the player set up; reset lets a later play()
            // set the data source again.
            mediaPlayer.reset();
            e.printStackTrace();
        }
    }

    public void stop() {
        if (playing) {
            mediaPlayer.stop();
            mediaPlayer.reset();

            playing = false;
        }
    }

    /**
     * Stops playback and frees the native player once the campaign is done; play() is then a
     * no-op.
     */
    public void release() {
        stop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            sourceUrl = null;
        }
    }

    /**
     * Depth-first search of the element tree that returns true at the first element typed VIDEO.
     */
    public final Boolean hasVideo(FlowElement element) {
        if (element == null) {
            return false;
        }
        if (element.type.equals("VIDEO")) {
            return true;
        }

        for (FlowElement child : element.children) {
            if (hasVideo(child)) {
                return true;
            }
        }

        return false;
    }
}
