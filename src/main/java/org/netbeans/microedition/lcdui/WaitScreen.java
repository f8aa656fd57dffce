package org.netbeans.microedition.lcdui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.CancellableTask;
import unnamed.ScreenCompat;

/**
 * Screen that executes a <code>CancellableTask</code> in the background, and
 * dismisses itself after the task had finished execution.
 */
public class WaitScreen extends ScreenCompat {

    /** Command that is sent to command listener after successful task completion. */
    public static final Command SUCCESS_COMMAND = new Command("Success", Command.OK, 0);
    /** Command that is sent to command listener after cancellation. */
    public static final Command FAILURE_COMMAND = new Command("Failure", Command.OK, 0);

    /** Task executed on WaitScreen. */
    private CancellableTask task = null;

    /** Thread executing the <code>task</code>. */
    private Thread worker = null;

    /** Screen to display next after cancellation. */
    private Displayable nextScreen;

    /** Alert to display upon cancellation. */
    private Alert alert;

    /**
     * Creates a new instance of WaitScreen.
     *
     * @param display display that owns the WaitScreen.
     */
    public WaitScreen(Display display)
        throws IllegalArgumentException {
    	super(display);
    }
    
	@Override
	public void showNotify() {
		super.showNotify();
        if (task != null){
        	// A second show while the task still runs must not start another worker.
        	if (this.worker == null) {
        		final CancellableTask current = this.task;
        		if (current == null) {
        			throw new IllegalArgumentException("Task parameter cannot be null");
        		}
        		
        		this.worker = new Thread(new Runnable() {
        			public final void run() {
        				try {
        					current.run();
        				} finally {
        					// In finally, so the result is reported even if the task throws. The
        					// worker is cleared first so a later show can run the task again.
        					// notifyResult runs on the worker thread here.
        					worker = null;
        					notifyResult();
        				}
        			}
        		});
        		
        		this.worker.start();
        	}
        } else {
        	// With no task, the result is still reported, but via callSerially, after showNotify
        	// returns.
        	super.display.callSerially(
        		new Runnable() {
					public final void run() {
						notifyResult();
					}
        		}
        	);
        }
	}

    /**
     * Notifies command listener, if present, about the task result. If no listener
     * is present and the task was cancelled, then display alert with
     * <code>nextScreen</code>; otherwise close the screen.
     * @see unnamed.CancellableTask
     */
    private void notifyResult() {
        // FAILURE only for a task that reports cancellation; no task, or a task that threw without
        // cancelling, gives SUCCESS.
        CommandListener cl = super.commandListener;
        if (cl != null) {
            if ((task != null) && task.isCancelled()) {
            	cl.commandAction(FAILURE_COMMAND, this);
            } else {
            	cl.commandAction(SUCCESS_COMMAND, this);
            }
        } else if ((task != null) && task.isCancelled() && (nextScreen != null)) {
        	// Without a listener, a cancelled task shows the alert, then nextScreen. If nextScreen
        	// is null the screen simply closes.
        	ScreenCompat.showAlert(super.display, this.alert, nextScreen);
        } else {
            close();
        }
    }
	
}
