/*
 * The program's terminal. A backend (an external terminal process, or queues for semihosting)
 * is started by launch; a reader thread then passes what the program writes to the main window's
 * terminal view, and send passes what the user types to the program.
 */
package monitor.architecture.generic.debugger.terminal;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import monitor.architecture.generic.debugger.Debugger;
import monitor.globals.Globals;

public abstract class Terminal
{
	protected final Debugger debugger;
	protected ConcurrentLinkedQueue<Character> termInQueue;
	protected ConcurrentLinkedQueue<Character> termOutQueue;
	private volatile boolean running;

	protected Terminal(Debugger debugger)
	{
		this.debugger = debugger;
	}

	public boolean launch()
	{
		if (!launchBackend())
			return false;
		running = true;
		Thread reader = new Thread(this::readOutput, "terminal");
		reader.setDaemon(true);
		reader.start();
		return true;
	}

	public void stop()
	{
		if (!running)
			return;
		running = false;
		stopBackend();
	}

	/** Sends text the user typed to the program. */
	public void send(String text) throws IOException
	{
		if (getOutputStream() != null)
		{
			getOutputStream().write(text.getBytes());
			getOutputStream().flush();
		}
		else if (termOutQueue != null)
			for (char c : text.toCharArray())
				termOutQueue.add(c);
	}

	private void readOutput()
	{
		try
		{
			while (running)
			{
				BufferedInputStream in = getInputStream();
				if (in != null)
				{
					int c = in.read();
					if (c < 0)
						break;
					Globals.gUIManager.getMainWindow().appendTerminal(String.valueOf((char) c));
				}
				else
				{
					Character c = termInQueue == null ? null : termInQueue.poll();
					if (c != null)
						Globals.gUIManager.getMainWindow().appendTerminal(String.valueOf(c));
					else
						Thread.sleep(50);
				}
			}
		}
		catch (IOException | InterruptedException e)
		{
		}
	}

	protected abstract boolean launchBackend();

	protected abstract void stopBackend();

	protected abstract BufferedInputStream getInputStream();

	protected abstract OutputStream getOutputStream();
}
