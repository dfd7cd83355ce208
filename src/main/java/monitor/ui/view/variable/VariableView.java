/*
 * Lists the local variables of the function the processor stopped in, with their values. The
 * values are read from the debugger on a worker thread; areVariablesLoading tells whether that
 * read is still going on (breakpoint changes wait for it).
 */
package monitor.ui.view.variable;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import monitor.architecture.generic.debugger.Debugger;

public class VariableView extends JPanel
{
	private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Name", "Value" }, 0)
	{
		@Override
		public boolean isCellEditable(int row, int col) { return false; }
	};
	private volatile boolean loading = false;

	public VariableView()
	{
		super(new BorderLayout());
		add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
	}

	public boolean areVariablesLoading() { return loading; }

	/** Reads the locals again (none when d is null); call on the EDT. */
	public void refresh(Debugger d)
	{
		model.setRowCount(0);
		if (d == null || loading) return;
		loading = true;
		new Thread(() -> {
			List<String[]> vars = null;
			try
			{
				vars = d.getLocalVariables();
			}
			finally
			{
				loading = false;
			}
			List<String[]> rows = vars;
			if (rows != null) SwingUtilities.invokeLater(() -> rows.forEach(model::addRow));
		}, "variables").start();
	}
}
