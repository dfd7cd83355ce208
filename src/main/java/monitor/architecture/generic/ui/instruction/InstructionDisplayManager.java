/*
 * The content of the disassembly view: one row per label, source line or instruction. Instruction
 * rows keep their address so the view can find and mark the PC. update and showAddress change
 * Swing state, so call them on the Swing thread.
 */
package monitor.architecture.generic.ui.instruction;

import java.awt.Font;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import monitor.architecture.generic.debugger.Debugger;

public abstract class InstructionDisplayManager
{
	private final DefaultListModel<String> rows = new DefaultListModel<String>();
	private final List<BigInteger> rowAddresses = new ArrayList<BigInteger>();
	private final JList<String> list = new JList<String>(rows);
	private final JScrollPane component = new JScrollPane(list);

	protected InstructionDisplayManager()
	{
		list.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	/** Rebuilds the rows from the debugger's program. */
	public void update(Debugger debugger)
	{
		rows.clear();
		rowAddresses.clear();
		addRows(debugger);
	}

	/** Adds the rows of the debugger's program through addRow. */
	protected abstract void addRows(Debugger debugger);

	/** Adds a row; address is null for rows that are not instructions. */
	protected void addRow(String text, BigInteger address)
	{
		rows.addElement(text);
		rowAddresses.add(address);
	}

	public int getRowCount() { return rows.size(); }

	public String getRow(int row) { return rows.get(row); }

	public BigInteger getRowAddress(int row) { return rowAddresses.get(row); }

	/** Row of the instruction at address, or -1. */
	public int findRow(BigInteger address) { return rowAddresses.indexOf(address); }

	/** Selects and scrolls to the instruction at address (e.g. the PC); false when it isn't listed. */
	public boolean showAddress(BigInteger address)
	{
		int row = findRow(address);
		if (row < 0)
		{
			list.clearSelection();
			return false;
		}
		list.setSelectedIndex(row);
		list.ensureIndexIsVisible(row);
		return true;
	}

	/** The view to place in a window. */
	public JComponent getComponent() { return component; }
}
