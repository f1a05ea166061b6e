/*
 * Plays video with LibVLC, drawing into a SurfaceView that is scaled to keep the video's aspect
 * ratio. preInit takes the shared LibVLC instance and creates the view. createPlayer then builds a
 * MediaPlayer attached to that view; initListeners and setVideoMedia dereference mMediaPlayer, so
 * they need createPlayer to have run first. VLC layout callbacks feed setSize, and player events
 * and hardware-acceleration errors go to the base class's completion and error hooks.
 */
package com.welvatro.demo.lib.widgets.video;

import android.content.res.Configuration;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.welvatro.demo.lib.VLCUtils;
import com.welvatro.demo.lib.widgets.CMVideo;
import com.welvatro.util.Log;

import java.util.HashMap;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class CMVLCVideo extends CMVideo implements IVLCVout.Callback, LibVLC.HardwareAccelerationError {
  private final static String LOG_ID = "CMVLCVideo";

  /**
   * Last reported video size in pixels; reset to 0 whenever the player is released.
   */
  private int videoWidth;
  private int videoHeight;

  public CMVLCVideo() {
    super(LOG_ID);
  }

  private LibVLC libvlc;
  private SurfaceView surfaceView;
  private SurfaceHolder holder;
  private MediaPlayer mMediaPlayer;

  @Override
  public SurfaceView getView() {
    return surfaceView;
  }

  @Override
  public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
    // A zero width or height means VLC has no frame size yet, so the layout is left as it is.
    if (width * height == 0) {
      return;
    }

    // store video size
    videoWidth = width;
    videoHeight = height;
    setSize(videoWidth, videoHeight);
  }

  @Override
  public void onSurfacesCreated(IVLCVout vlcVout) {
  }

  @Override
  public void onSurfacesDestroyed(IVLCVout vlcVout) {
  }

  @Override
  protected void preInit() {
    libvlc = VLCUtils.getLibVLC();
    mView = surfaceView = new SurfaceView(mActivity);
  }

  @Override
  protected void initListeners() {
    mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {
      @Override
      public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
          case MediaPlayer.Event.EndReached:
            if (hasOnComplete) {
              onVideoComplete();
            }
            break;
          case MediaPlayer.Event.EncounteredError:
            onVideoError("VLC error", new HashMap<String, Object>(), null);
            break;
        }
      }
    });
  }

  @Override
  protected boolean isReady() {
    return mMediaPlayer != null && !mMediaPlayer.isReleased();
  }

  private void setSize(int width, int height) {
    videoWidth = width;
    videoHeight = height;
    // A product of 0 or 1 means there is no usable frame size, so nothing is resized.
    if (videoWidth * videoHeight <= 1) return;

    if(holder == null || surfaceView == null) return;

    // get screen size
    int w = mActivity.getWindow().getDecorView().getWidth();

    // get screen height
    int h = mActivity.getWindow().getDecorView().getHeight();
    boolean isPortrait = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    // If the decor view's shape disagrees with the reported orientation, w and h are swapped so
    // that w is the width for that orientation.
    if (w > h && isPortrait || w < h && !isPortrait) {
      int i = w;
      w = h;
      h = i;
    }

    float videoAR = (float) videoWidth / (float) videoHeight;
    float screenAR = (float) w / (float) h;

    // Fits the video inside the screen. For example, a 1080x1920 portrait screen (ratio 0.5625)
    // with a 1920x1080 video (ratio 1.78) takes the first branch, giving h = 1080 / 1.78 = 607, so
    // the view becomes 1080x607.
    if (screenAR < videoAR)
      h = (int) (w / videoAR);
    else
      w = (int) (h * videoAR);

    // force surface buffer size
    holder.setFixedSize(videoWidth, videoHeight);

    // set display size
    ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
    lp.width = w;
    lp.height = h;
    surfaceView.setLayoutParams(lp);
    surfaceView.invalidate();
  }

  @Override
  protected void createPlayer() {
    // Any earlier player is torn down first, so only one MediaPlayer is attached to the surface.
    releasePlayer();
    try {
      libvlc.setOnHardwareAccelerationError(this);
      holder = surfaceView.getHolder();
      mMediaPlayer = new MediaPlayer(libvlc);
      final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
      vlcVout.setVideoView(surfaceView);
      vlcVout.addCallback(this);
      vlcVout.attachViews();
    }
    catch (Exception e) {
      HashMap<String, Object> extras = new HashMap<>();
      extras.put("exception", e);
      onVideoError("Error creating player", extras, e);
    }
  }

  private void releasePlayer() {
    // holder is set by createPlayer and cleared here, so it marks whether a player is attached; a
    // second call returns at once.
    if (holder == null)
      return;
    // Callbacks are removed and views detached before release, so VLC stops drawing to the
    // surface.
    mMediaPlayer.stop();
    final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
    vlcVout.removeCallback(this);
    vlcVout.detachViews();
    holder = null;
    // The player is released; the LibVLC instance is shared (VLCUtils) and stays.
    mMediaPlayer.release();
    mMediaPlayer = null;
    videoWidth = 0;
    videoHeight = 0;
  }

  @Override
  public void destroy() {
    super.destroy();
    releasePlayer();
  }

  @Override
  public void eventHardwareAccelerationError() {
    Log.e(LOG_ID, "Error with hardware acceleration");
    HashMap<String, Object> extras = new HashMap<>();
    // The player state is read before releasePlayer clears mMediaPlayer.
    extras.put("playerState", mMediaPlayer.getPlayerState());
    onVideoError("Hardware acceleration error", extras, null);
    this.releasePlayer();
  }

  /**
   * Time and length are VLC milliseconds truncated to int, and 0 when no player is ready.
   */
  @Override
  public int getVideoPosition() {
    // time in milliseconds, matching setVideoPosition
    return isReady() ? (int) mMediaPlayer.getTime() : 0;
  }

  @Override
  public int getVideoDuration() {
    return isReady() ? (int) mMediaPlayer.getLength() : 0;
  }

  @Override
  protected void setVideoMedia(Uri uri) {
    // A null uri clears the player's media.
    Media media = uri != null ? new Media(libvlc, uri) : null;
    mMediaPlayer.setMedia(media);
    // NOTE: wait for media player to be ready
    mView.postDelayed(new Runnable() {
      @Override
      public void run() {
        onVideoPrepared();
      }
    }, 50);
  }

  @Override
  public void setVideoPosition(int seek) {
    if (isReady())
      mMediaPlayer.setTime(seek);
    else
      Log.w(LOG_ID, "Trying to set video position when not ready!");
  }

  @Override
  public void playVideo() {
    if (isReady())
      mMediaPlayer.play();
    else
      Log.w(LOG_ID, "Trying to play video when not ready!");
  }

  @Override
  public void pauseVideo() {
    if (isReady())
      mMediaPlayer.pause();
    else
      Log.w(LOG_ID, "Trying to pause video when not ready!");
  }

  @Override
  public void restartVideo() {
    if (isReady()) {
      // Stops, rewinds to position 0 (a fraction of the length), then plays again from the start.
      mMediaPlayer.stop();
      mMediaPlayer.setPosition(0);
      mMediaPlayer.play();
    }
    else
      Log.w(LOG_ID, "Trying to restart video when not ready!");
  }

  @Override
  public void stopVideo() {
    if (isReady())
      mMediaPlayer.stop();
  }

  /**
   * Capabilities are always reported as available, without asking VLC.
   */
  @Override
  protected boolean getCanPause() {
    return true;
  }

  @Override
  protected boolean getCanSeekForward() {
    return true;
  }

  @Override
  protected boolean getCanSeekBackward() {
    return true;
  }
}
