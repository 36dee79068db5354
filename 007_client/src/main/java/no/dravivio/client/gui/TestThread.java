/*
 * Advances the given progress bar one step every three seconds, count plus one times.
 */
package no.dravivio.client.gui;

class TestThread extends Thread
{
	ImageProgressBar bar;

	TestThread(ImageProgressBar bar)
	{
		this.bar = bar;
	}

	public void run()
	{
		int max = bar.getCount();
		for(int cnt = 0; cnt <= max ; cnt++)
		{
			try { Thread.sleep(3000); } catch(Exception ex) {}
			bar.next();
		}
	}
}
