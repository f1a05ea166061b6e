/*
 * Plays video through Android's built-in VideoView, mapping each CMVideo hook onto the matching
 * VideoView call. After preInit, the base class's mView and mWidget point at the same view.
 * initListeners forwards completion, error and prepared events to onVideoComplete, onVideoError
 * and onVideoPrepared. VideoView owns its own MediaPlayer, so createPlayer does nothing.
 */
package com.welvatro.demo.lib.widgets.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import com.welvatro.demo.lib.widgets.CMVideo;

import java.util.HashMap;

public class CMAndroidVideo extends CMVideo {
  private final static String LOG_ID = "CMAndroidVideo";

  public CMAndroidVideo() {
    super(LOG_ID);
  }

  private VideoView mWidget;
  @Override
  public VideoView getView() {
    return mWidget;
  }

  @Override
  protected void preInit() {
    mView = mWidget = new VideoView(mActivity);
    // A null media controller means no built-in playback controls are shown over the video.
    mWidget.setMediaController(null);
  }

  @Override
  protected void initListeners() {
    // Completion is only forwarded when the base class reports a completion handler.
    if (hasOnComplete) {
      mWidget.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          onVideoComplete();
        }
      });
    }
    mWidget.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("what", what);
        extras.put("extra", extra);
        onVideoError(mObj.toString(), extras, null);
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and does not also call the completion listener.
        return true;
      }
    });
    mWidget.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        onVideoPrepared();
      }
    });
  }

  @Override
  protected void createPlayer() {
    // NOTE: not needed
  }

  @Override
  protected boolean isReady() {
    // Only checks that preInit has run; the media itself may not be prepared yet.
    return mWidget != null;
  }

  @Override
  public int getVideoPosition() {
    return mWidget.getCurrentPosition();
  }

  @Override
  public int getVideoDuration() {
    return mWidget.getDuration();
  }

  @Override
  protected void setVideoMedia(Uri uri) {
    mWidget.setVideoURI(uri);
  }

  @Override
  public void setVideoPosition(int seek) {
    mWidget.seekTo(seek);
  }

  @Override
  public void playVideo() {
    mWidget.start();
  }

  @Override
  public void pauseVideo() {
    mWidget.pause();
  }

  @Override
  public void restartVideo() {
    mWidget.seekTo(0);
    mWidget.start();
  }

  @Override
  public void stopVideo() {
    mWidget.stopPlayback();
  }

  @Override
  protected boolean getCanPause() {
    return mWidget.canPause();
  }

  @Override
  protected boolean getCanSeekForward() {
    return mWidget.canSeekForward();
  }

  @Override
  protected boolean getCanSeekBackward() {
    return mWidget.canSeekBackward();
  }
}
