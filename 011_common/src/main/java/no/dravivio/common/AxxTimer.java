/*
 * Runs a callback once on the Swing event thread, after sleeping on its own thread for the given
 * delay in milliseconds. cancel before the sleep ends suppresses the callback. Interruption or any
 * exception while waiting is swallowed.
 */
package no.dravivio.common;

import javax.swing.SwingUtilities;

public class AxxTimer extends Thread
{

	private int delay;
	private Runnable callback;
	private volatile boolean cancel = false;
	private boolean started = false;
	
	public AxxTimer(Runnable run, int delay)
	{
		this.delay = delay;
		this.callback = run;
	}
	
	public void cancel()
	{
		cancel = true;
	}
	
	public synchronized void start()
	{
		started = true;
		super.start();
	}
	
	public boolean isStarted()
	{
		return started;
	}
	
	public void run()
	{
		try
		{
			sleep(delay);
			if (!cancel)
			{
				SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							callback.run();
						}				
						
					});
			}
		}
		catch (Exception e)
		{
			/*ignore*/
		}
	}

}
