/*
 * Owns the main window. init builds it and attaches its message pane to the Logger; the window
 * also serves as the user interface (its frame) and as the factory of its named views.
 */
package monitor.ui;

import monitor.Logger;

public class UIManager
{
	private MainWindow mainWindow;

	/** Builds and shows the main window; must run on the EDT. */
	public boolean init()
	{
		try
		{
			mainWindow = new MainWindow();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		Logger.attach(mainWindow::appendMessage);
		return true;
	}

	/** Null until init has run. */
	public MainWindow getMainWindow() { return mainWindow; }

	public MainWindow getUserInterface() { return mainWindow; }

	public MainWindow getComponentFactory() { return mainWindow; }
}
