/*
 * The "variables" tab: holds the view of the current function's local variables.
 */
package monitor.ui.windows;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import monitor.ui.view.variable.VariableView;

public class VariableWindow extends JPanel
{
	private final VariableView variableView = new VariableView();

	public VariableWindow()
	{
		super(new BorderLayout());
		add(variableView, BorderLayout.CENTER);
	}

	public VariableView getVariableView() { return variableView; }
}
