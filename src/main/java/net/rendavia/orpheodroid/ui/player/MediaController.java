/*
 * A FrameLayout of playback controls driven by a MediaPlayerControl. show() attaches it to the
 * anchor view at the bottom, refreshes button visibility and starts a Handler loop: SHOW_PROGRESS
 * updates the seek bar and time labels and reposts itself near the next whole second while
 * playing. FADE_OUT hides it after the timeout. hide() removes it, either at once or after a
 * slide-down, with mShowing and mIsHidding tracking those phases. The seek bar maps 0..1000 onto
 * the duration, and mDragging stops progress updates from fighting a user drag. Callers set the
 * anchor and player first, then attach listeners for the optional buttons.
 */
package net.rendavia.orpheodroid.ui.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import net.rendavia.orpheodroid.R;

/**
 * A view containing controls for a MediaPlayer. Typically contains the
 * buttons like "Pause/Play", "Rewind", "Fast Forward" and a progress slider. It takes
 * care of synchronizing the controls with the state of the MediaPlayer. 
 * <p>
 * The controls are added to the anchor view when shown.
 */
public class MediaController extends FrameLayout {

    /**
     * Null until setMediaPlayer; updateStates and setProgress test for that, but the click and key
     * paths assume it is set.
     */
    private MediaPlayerControl  mPlayer;
    /**
     * True from being added in show until removal completes; during a slide-out it stays true
     * while mIsHidding is also true.
     */
    private boolean             mShowing;
    /**
     * Set only while the user moves the thumb; setProgress returns early and the progress loop
     * stops while it is set.
     */
    private boolean             mDragging;
    /**
     * Default auto-hide delay in milliseconds, used by show() and after any interaction.
     */
    private final int           sDefaultTimeout   = 3000;
    /**
     * Message codes handled by mHandler.
     */
    private final int           FADE_OUT          = 1;
    private final int           SHOW_PROGRESS     = 2;
    private StringBuilder       mFormatBuilder;
    private Formatter           mFormatter;
    private ImageButton         mBookmarkButton;
    private ImageButton         mForwardButton;
    private ImageButton         mBackwardButton;
    private ImageButton         mInfoButton;
    private ImageButton         mTextButton;
    private ImageButton         mPlayButton;
    private SeekBar             mProgress;
    private TextView            mEndTime;
    private TextView            mCurrentTime;
    
    private View                mAnchor;
    private RelativeLayout      mRoot;

    /**
     * Last SHOW_PROGRESS message reposted by the handler; remove() uses its code to cancel pending
     * progress ticks.
     */
    Message                     mProgressMessage;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Log.v("Mediacontroller", "Handle Message");
            int pos;

            switch (msg.what) {
                case FADE_OUT:
                    hide(true);
                    break;
                case SHOW_PROGRESS:
                    pos = setProgress();
                    // The loop continues only while visible, not dragging and playing; a later
                    // show() call restarts it.
                    if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
                    	Log.v("Mediacontroller", "Send Progress Message");
                        mProgressMessage = obtainMessage(SHOW_PROGRESS); 
                        // Aligns ticks to whole seconds: at position 12345 ms the delay is 1000 -
                        // 345 = 655 ms, so the next tick falls at 13000 ms.
                        sendMessageDelayed(mProgressMessage, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    public MediaController(Context context, Window window) {
        super(context);
        // Makes the hardware volume keys adjust the music stream while this window has focus.
        window.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        makeControllerView();
        // Declared further down with isShowing and hide, which read it.
        mIsHidding = false;
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
       	// Refreshes the buttons immediately, so they match the new player without waiting for
       	// show().
       	updateStates();
    }
    
    public void updateStates(){
        // An exception from any player query ends the remaining updates of this pass and is
        // ignored.
        if(mPlayer != null) {
            try {
                updatePausePlay();
                updateBackwardForward();
                updateInfo();
                updateBookmark();
                updateText();
            } catch(Exception exception) {
            }
        }
    }

    /**
     * Create the view that holds the widgets that control playback.
     * Derived classes can override this to create their own.
     * @return The controller view.
     */
    protected View makeControllerView() {
        LayoutInflater inflate = (LayoutInflater) getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, then added to this frame below with wrap_content size.
        mRoot = (RelativeLayout) inflate.inflate(R.layout.mediacontroller, null);
        initControllerView(mRoot);
        
        // Add to frame
        addView(mRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        return mRoot;
    }
    
    public void onFinishInflate(){
        // Rebinds the widgets if the root view already exists when inflation finishes.
        if(mRoot != null)
            initControllerView(mRoot);
    }
    
    private void initControllerView(View v) {
    	
    	mPlayButton = (ImageButton) v.findViewById(R.id.mediacontroller_playButton);
        if (mPlayButton != null) {
            // Focus goes to the play button so key events reach the controller.
            mPlayButton.requestFocus();
            mPlayButton.setOnClickListener(mPauseListener);
        }

        mForwardButton = (ImageButton) v.findViewById(R.id.mediacontroller_forwardButton);
      
        mBackwardButton = (ImageButton) v.findViewById(R.id.mediacontroller_backwardButton);

        mBookmarkButton = (ImageButton) v.findViewById(R.id.mediacontroller_bookmarkButton);

        mTextButton = (ImageButton) v.findViewById(R.id.mediacontroller_textButton);
        
        mInfoButton = (ImageButton) v.findViewById(R.id.mediacontroller_infoButton);

        mProgress = (SeekBar) v.findViewById(R.id.mediacontroller_timelineSeekBar);
        if (mProgress != null) {
            mProgress.setOnSeekBarChangeListener(mSeekListener);
            // A maximum of 1000 gives per-mille resolution; setProgress and mSeekListener both
            // assume this scale.
            mProgress.setMax(1000);
        }

        mEndTime = (TextView) v.findViewById(R.id.mediacontroller_lengthTextView);
        mCurrentTime = (TextView) v.findViewById(R.id.mediacontroller_currentTimeTextView);
        mFormatBuilder = new StringBuilder();
        // One builder is shared by every format call; stringForTime clears it before each use.
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    }
        
    /**
     * Set the view that acts as the anchor for the control view.
     * This can for example be a VideoView, or your Activity's main view.
     * @param view The view to which to anchor the controller when it is visible.
     */
    public void setAnchorView(View view) {
        // show() casts this view to ViewGroup and adds the controller with RelativeLayout
        // parameters, so the bottom alignment applies only inside a RelativeLayout.
        mAnchor = view;
    }

    public void remove(){
    	// Only pending SHOW_PROGRESS ticks are cancelled, and only after the handler has reposted
    	// one, because mProgressMessage is set there.
    	if (mHandler != null && mProgressMessage != null)
    		mHandler.removeMessages(mProgressMessage.what);
    }
    
    /**
     * Show the controller on screen. It will go away
     * automatically after 3 seconds of inactivity.
     */
    public void show() {
        show(sDefaultTimeout);
    }

    /**
     * Show the controller on screen. It will go away
     * automatically after 'timeout' milliseconds of inactivity.
     * @param timeout The timeout in milliseconds. Use 0 to show
     * the controller until hide() is called.
     */
    public void show(int timeout) {
        // The view is added only on the first call while hidden; later calls just refresh the
        // buttons, progress and timer.
        if (!mShowing && mAnchor != null) {
            setProgress();
            mShowing = true;
            mIsHidding = false;
            
            RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, 
                LayoutParams.WRAP_CONTENT 
            );
            // Full width and pinned to the bottom edge of the anchor.
            frameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            frameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            frameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            if(mIsHidding){
                ViewGroup v = (ViewGroup) this.getParent();
                v.removeView(this);
            }
            ViewGroup v = (ViewGroup) mAnchor;
            v.addView(this, frameParams);
        }
        // Runs on every call, so each touch or key press also refreshes button visibility.
        updateStates();

        Log.v("MediaController", "Empty Progress Message");
        
        // Starts a progress tick right away; the handler decides whether to keep repeating it.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        
        Message msg = mHandler.obtainMessage(FADE_OUT);
        
        // A nonzero timeout replaces any pending FADE_OUT with one at the new delay; the seek
        // listener passes 3600000 so the controls stay up during a drag.
        if (timeout != 0) {
        	mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public boolean isShowing() {
        // Reports false during a slide-out, even though the view is still attached.
        return (mShowing && !mIsHidding);
    }
    
    private boolean mIsHidding;

    /**
     * Remove the controller from the screen.
     */
    public void hide(boolean animation) {    	
        // Without an anchor, show() never added the view, so there is nothing to remove.
        if (mAnchor == null)
            return;

        // Cancels the auto-hide so it cannot fire a second hide.
        mHandler.removeMessages(FADE_OUT);

        if (mShowing && !mIsHidding) {
            // On the animated path, removal and the reset of both flags happen only in
            // onAnimationEnd, so mShowing stays true until the slide has finished.
            if (animation)
            {
                try {
                    AnimationSet animationSet = new AnimationSet(true);
                    // Moves from its own position down by one parent height over 500 ms.
                    Animation slideDown = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_PARENT, 1.0f);
                    slideDown.setDuration(500);
                    animationSet.addAnimation(slideDown);
                    animationSet.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                            // Once set, isShowing returns false and a repeated hide skips this
                            // block.
                            mIsHidding = true;
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }
                 
                        public void onAnimationEnd(Animation animation) {
                            // Stops the progress loop before detaching, so no tick updates a
                            // removed view.
                            mHandler.removeMessages(SHOW_PROGRESS);
                            ViewGroup v = (ViewGroup) MediaController.this.getParent();
                            v.removeView(MediaController.this);
                            mShowing = false;
                            mIsHidding = false;
                        }
                    });
                    LayoutAnimationController controller = new LayoutAnimationController(animationSet, 0f);
                    setLayoutAnimation(controller);
                }
                catch(IllegalArgumentException e)
                {
                	// An IllegalArgumentException while building the animation is logged and the
                	// controller stays attached.
                	Log.w("MediaController", "already removed");
                }
            }
            else
            {
            	// Immediate path: stops ticks, detaches and resets both flags in one step.
            	mHandler.removeMessages(SHOW_PROGRESS);
                ViewGroup v = (ViewGroup) this.getParent();
                v.removeView(this);
                mShowing = false;
                mIsHidding = false;
            }
        }
    }

    private int setProgress() {
    	Log.v("MediaController", "SetProgress");
        // Returns 0 when there is no player or a drag is running, -1 if getCurrentPosition throws,
        // and otherwise the position in milliseconds.
        int position = -1;
        
        if (mPlayer == null || mDragging) {
            return 0;
        }
        try {
        	
	        position = mPlayer.getCurrentPosition();
	        int duration = mPlayer.getDuration();
	        if (mProgress != null) {
	            // A duration of zero or less, as for an unknown length, leaves the main progress
	            // unchanged.
	            if (duration > 0) {
	                // Use long to avoid overflow
	                long pos = 1000L * position / duration;
	                mProgress.setProgress( (int) pos);
	            }
	            int percent = mPlayer.getBufferPercentage();
	            // Buffer percentage 0..100 is multiplied by 10 to match the 0..1000 scale.
	            mProgress.setSecondaryProgress(percent * 10);
	        }
	
	        if (mEndTime != null)
	        	mEndTime.setText(stringForTime(duration));
	        if (mCurrentTime != null)
	            mCurrentTime.setText(stringForTime(position));
	
        } catch (Exception e) {
		}

        return position;
    }

    private String stringForTime(int timeMs) {
        // 3725000 ms gives 3725 s, that is 1 h 2 min 5 s, shown as "1:02:05"; 65000 ms gives
        // "01:05" with no hours field.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // The Formatter appends to the shared builder, so it must be emptied first.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Each update method looks its button up under mRoot and calls mPlayer without a null test,
     * relying on updateStates to check the player first.
     */
    private void updateText(){
        if(mRoot != null) {
            ImageButton view = (ImageButton) mRoot.findViewById(R.id.mediacontroller_textButton);
            if(view != null)
                view.setVisibility(mPlayer.canText() ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePausePlay() {
        if (mRoot == null)
            return;

        ImageButton button = (ImageButton) mRoot.findViewById(R.id.mediacontroller_playButton);
        if (button == null)
            return;

        // The icon shows the action a tap will take: pause while playing, play otherwise.
        if (mPlayer.isPlaying())
            button.setImageResource(R.drawable.pause_black);
        else
            button.setImageResource(R.drawable.play_black);
    }
    
    public void updateBookmark(){
    	if(mRoot != null) {
    		ImageButton view = (ImageButton) mRoot.findViewById(R.id.mediacontroller_bookmarkButton);
    		if(view != null){
    			Log.v("AudioPlayer","Show bookmark :"+mPlayer.canBookmark());
    			// The bookmark button takes no space at all when the player cannot bookmark.
    			view.setVisibility(mPlayer.canBookmark() ? View.VISIBLE : View.GONE);
    		}
    	}
    }
    
    private void updateInfo(){
        if(mRoot != null) {
        	ImageButton view = (ImageButton) mRoot.findViewById(R.id.mediacontroller_infoButton);
            if(view != null)
                view.setVisibility(mPlayer.hasInfo() ? VISIBLE : GONE);
        }
    }

    private void updateBackwardForward(){
        if (mRoot != null) {
        	
        	ImageButton view = (ImageButton) mRoot.findViewById(R.id.mediacontroller_backwardButton);
            if(view !=null) {
                // Forward is updated only when the layout contains a backward button.
                view.setVisibility(mPlayer.canBackward() ? VISIBLE : GONE);
            
                view = (ImageButton) mRoot.findViewById(R.id.mediacontroller_forwardButton);
                if(view != null)
                    view.setVisibility(mPlayer.canForward() ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Requires a player; the icon is refreshed after toggling so it matches the new state.
     */
    private void doPauseResume() {
        if (mPlayer.isPlaying())
            mPlayer.pause();
        else
            mPlayer.start();

        updatePausePlay();
    }

    // When the user drags the seekbar's thumb, onStartTrackingTouch is called followed by
    // a number of onProgressChanged notifications, concluded by onStopTrackingTouch.
    // The field "mDragging" is set while the user changes the position, to avoid
    // jumps in the position in case of ongoing playback.
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        // Player duration in milliseconds, read at touch start and again on every user change.
        long duration;
    	
    	public void onStartTrackingTouch(SeekBar bar) {
            // A one-hour timeout keeps the controls up for the whole drag; onStopTrackingTouch
            // restores the default.
            show(3600000);

            duration = mPlayer.getDuration();
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                return;
            }

            // The flag is raised on the first user change, not at touch start.
            mDragging = true;
            duration = mPlayer.getDuration();

            // Maps per-mille to milliseconds: with a duration of 200000 ms, progress 300 seeks to
            // 60000 ms. Playback seeks live throughout the drag.
            long newposition = (duration * progress) / 1000L;
            mPlayer.seekTo( (int) newposition);
            if (mCurrentTime != null)
                mCurrentTime.setText(stringForTime( (int) newposition));
        }

        public void onStopTrackingTouch(SeekBar bar) {
            // Must be cleared before setProgress, which otherwise returns without updating.
            mDragging = false;

            setProgress();
            updatePausePlay();
            // Also restarts the progress loop, which stopped while mDragging was set.
            show(sDefaultTimeout);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch resets the auto-hide timer, and the event is consumed.
        show(sDefaultTimeout);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(sDefaultTimeout);
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean handled = true;
        
        // Only the first down event counts, so a held key does not toggle play and pause
        // repeatedly.
        final boolean uniqueDown = event.getRepeatCount() == 0
                        && event.getAction() == KeyEvent.ACTION_DOWN;
        
        if (uniqueDown
                        && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                                        || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE)) {
                doPauseResume();
                show(sDefaultTimeout);
                
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                // Stop only pauses and is reported as handled for both down and up events.
                if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                        this.updatePausePlay();
                }

        } else if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
        		&& keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
                // Back and Menu start the animated hide and are consumed, so the activity does not
                // receive them.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        || keyCode == KeyEvent.KEYCODE_MENU
                        ) {
                    hide(true);
                    handled = true;
                    
                } else {
                        // Any other key keeps the controls visible and is passed on.
                        show(sDefaultTimeout);
                        handled = super.dispatchKeyEvent(event);
                }
        } else {
                // Volume keys pass through without resetting the auto-hide timer.
                handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Toggles playback and resets the auto-hide timer.
            doPauseResume();
            show(sDefaultTimeout);
        }
    };

    @Override
    public void setEnabled(boolean enabled) {
        // Each button is skipped if the layout lacks it; the frame itself is updated last.
        if (mPlayButton != null) {
            mPlayButton.setEnabled(enabled);
        }
        if (mForwardButton != null) {
            mForwardButton.setEnabled(enabled);
        }
        if (mBackwardButton != null) {
            mBackwardButton.setEnabled(enabled);
        }
        if (mBookmarkButton != null) {
            mBookmarkButton.setEnabled(enabled);
        }
        if (mTextButton != null) {
            mTextButton.setEnabled(enabled);
        }
        if (mInfoButton != null) {
            mInfoButton.setEnabled(enabled);
        }
        if (mProgress != null) {
            mProgress.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    /**
     * Positions and durations are treated as milliseconds, and the buffer level as a percentage
     * from 0 to 100.
     */
    public interface MediaPlayerControl {
        void    start();
        void    pause();
        int     getDuration();
        int     getCurrentPosition();
        void    seekTo(int pos);
        boolean isPlaying();
        int     getBufferPercentage();
        boolean canPause();
        boolean canForward();
        boolean canBackward();
        boolean canBookmark();
        boolean canText();
        boolean hasInfo();
    }
    
    public void setForwardListener(View.OnClickListener l) {
    	// The optional buttons have no default action; each listener is attached only if the
    	// layout contains that button.
    	if(mForwardButton != null)
    		mForwardButton.setOnClickListener(l);
    }
    
    public void setBackwardListener(View.OnClickListener l) {
    	if(mBackwardButton != null)
    		mBackwardButton.setOnClickListener(l);
    }
   
    public void setBookmarkListener(View.OnClickListener l) {
    	if(mBookmarkButton != null) 
    		mBookmarkButton.setOnClickListener(l);
    }
    
    public void setInfoListener(View.OnClickListener l) {
    	if(mInfoButton != null) 
    		mInfoButton.setOnClickListener(l);
    }
    
    public void setTextListener(View.OnClickListener l) {
    	if(mTextButton != null)
    		mTextButton.setOnClickListener(l);
    }
}
