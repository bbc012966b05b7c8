/*
 * Keeps the backlight at full by calling DeviceControl.setLights(0, 100) every 30 ms on a thread
 * started by the constructor, until running becomes false.
 */
import com.nokia.mid.ui.DeviceControl;

public final class BacklightKeeper
    implements Runnable
{
	Main main;
	boolean running;
	Thread thread = new Thread(this);

	public BacklightKeeper(Main main)
	{
		this.main = main;
		this.running = true;
		this.thread.start();
	}

	public final void run()
	{
		while (this.running) {
			DeviceControl.setLights(0, 100);
			try { Thread.sleep(30L);
			}
			catch (InterruptedException e) {
			}
		}
	}
}
