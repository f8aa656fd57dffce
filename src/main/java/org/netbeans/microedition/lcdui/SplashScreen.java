package org.netbeans.microedition.lcdui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

import unnamed.ScreenCompat;

/**
 * Splash screen, which shows for determined period of time or until key or
 * pointer is pressed.
 */
public class SplashScreen extends ScreenCompat {

    /** Command that is sent to command listener after splash screen dismissal. */
    public static final Command DISMISS_COMMAND = new Command("Dismiss", Command.OK, 0);

    /** Amount of time in milliseconds, after which screen is dismissed. */
    public int delayMillis = 5000;

    /** true if pressing a key or the pointer dismisses the screen */
    private boolean dismissable = true;

    /** Count of shows and hides, read by the timer thread. */
    private volatile long showCount;


    /**
     * Creates a new instance of SplashScreen.
     *
     * @param display display that will own the splash screen.
     */
    public SplashScreen(Display display)
        throws IllegalArgumentException {

    	super(display);
    }

	@Override
    /** dismiss screen when key is pressed */
	public void keyPressed( int keyCode ) {
		if (dismissable) {
			dismissScreen();
		}
	}

    /** dismiss screen when pointer is pressed */
	@Override
	public void pointerPressed(int x, int y) {
		if (dismissable) {
			dismissScreen();
		}
	}

    /** show screen and optionally remove it after given delay */
	@Override
    public void showNotify() {
        super.showNotify();
        // The count is a generation token: every show and hide raises it, and a timer thread
        // dismisses only if its captured copy still matches.
        showCount++;

        if (delayMillis > 0) {
        	// Copied into finals for the anonymous thread; changing delayMillis later does not
        	// affect a timer already running.
        	final int delay = this.delayMillis;
        	final long token = showCount;
        	
        	// One timer thread per show. An interrupted sleep still falls through to the token
        	// check.
        	Thread t = new Thread() {
        		public final void run() {
        			try {
        				Thread.sleep(delay);
        			} catch (InterruptedException e) {
        				// ignore
        			}
        			
        			// dismiss only if the screen was not shown or hidden again meanwhile
        			if (token == showCount) {
        				// Runs on the timer thread, not on the key or pointer event thread.
        				dismissScreen();
        			}
        		}
        	};
        	
        	t.start();
        }
    }
    
    @Override
    public void hideNotify() {
        super.hideNotify();
        
        // Raising the token on hide makes any pending timer skip its dismissal.
        showCount++;
    }

    /**
     * Dismiss screen. If command listener is set, DISMISS_COMMAND is send to it.
     * Otherwise the screen is closed directly.
     */
    private void dismissScreen() {
    	// Called from the event thread on key or pointer input, or from the timer thread.
    	CommandListener cl = super.commandListener;
        if (cl == null) {
        	// if there is no command listener
        	// we can call close directly
        	close();
        	
        } else {
        	// otherwise we send the DISMISS_COMMAND
        	cl.commandAction(DISMISS_COMMAND, this);
        }
    }
}
