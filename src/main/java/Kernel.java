/*
 * MIDlet entry point: it publishes itself in instance and creates the GameCanvas on the first
 * startApp, starting it on every call. destroyApp unpauses the current screen and stops the engine
 * before exiting.
 */
import javax.microedition.midlet.MIDlet;

public class Kernel extends MIDlet {
	
	public static Kernel instance = null;
	public GameCanvas engine = null;
	
	public Kernel() {
		
		instance = this;

	}
	
	protected void startApp() {

		if(engine != null)
			engine.start();
		else {
			engine = new GameCanvas();
			engine.start();
		}
		
	}

	protected void pauseApp() {}
	
	protected void destroyApp(boolean unconditional) {

		engine.current.setPaused(false);
		engine.stop();
		
		notifyDestroyed();
	}
		
}
