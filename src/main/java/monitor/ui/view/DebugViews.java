/*
 * The debugger views of the main window, one tab each: disassembly (the architecture's
 * instruction display), registers, memory (words from an address typed in), breakpoints
 * (instruction breakpoints by address, source breakpoints by file:line) and the program's
 * terminal. refresh re-reads them from the debugger in session (null: clears them).
 */
package monitor.ui.view;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import monitor.Logger;
import monitor.architecture.Architecture;
import monitor.architecture.WordMemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.SourceLevelBreakpointManager;
import monitor.architecture.generic.debugger.objdump.variable.BaseType;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;

public class DebugViews
{
	private static final Font MONO = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	private final JPanel disassembly = new JPanel(new BorderLayout());
	/**
	 * Every refresh rebuilds these models from scratch with setRowCount(0) and addRow. The memory
	 * model has an address column and four word columns, so each row covers 16 bytes.
	 */
	private final DefaultTableModel registers = table("Register", "Value");
	private final DefaultTableModel memory = table("Address", "+0", "+4", "+8", "+C");
	private final DefaultTableModel breakpoints = table("Type", "Address", "Source");
	/**
	 * parseAddress re-reads this text on every read, so it accepts 0x hex, decimal, or a symbol
	 * name.
	 */
	private final JTextField memAddress = new JTextField("0x00000000", 12);
	/** Words, or a C type to read the memory as (through a MemoryReader). */
	private final JComboBox<Object> memType = new JComboBox<Object>(Stream.concat(
		Stream.of("words"), Arrays.stream(BaseType.CBaseType.values())).toArray());
	/**
	 * Kept as a field so its pre-read cache can be filled before the 16 typed reads and emptied
	 * after them.
	 */
	private final WordMemoryReader memoryReader = new WordMemoryReader();
	/**
	 * A colon after the first character makes the text a file:line source breakpoint; any other
	 * text is an address.
	 */
	private final JTextField bpWhere = new JTextField(24);
	private final JTextArea terminal = new JTextArea();
	private final SourceLevelBreakpointManager sourceBreakpoints = new SourceLevelBreakpointManager();
	/**
	 * The display is cached together with the architecture it was made for, so refresh rebuilds it
	 * only when that changes.
	 */
	private InstructionDisplayManager instructionDisplay;
	private Architecture displayArch;
	/**
	 * The debugger last given to refresh, also used by the key listener, readMemory and
	 * toggleBreakpoint.
	 */
	private Debugger debugger;

	/**
	 * Cells are read-only, so the values shown change only through addRow and setRowCount, never
	 * by editing in the JTable.
	 */
	private static DefaultTableModel table(Object... columns)
	{
		return new DefaultTableModel(columns, 0)
		{
			@Override
			public boolean isCellEditable(int row, int col) { return false; }
		};
	}

	/**
	 * The toolbar goes north only when components are given, so the Registers tab is just the
	 * table.
	 */
	private static JComponent view(DefaultTableModel model, JComponent... top)
	{
		JPanel panel = new JPanel(new BorderLayout()), bar = new JPanel();
		for (JComponent c : top) bar.add(c);
		JTable t = new JTable(model);
		t.setFont(MONO);
		if (top.length > 0) panel.add(bar, BorderLayout.NORTH);
		panel.add(new JScrollPane(t), BorderLayout.CENTER);
		return panel;
	}

	private static JButton button(String text, Runnable action)
	{
		JButton b = new JButton(text);
		b.addActionListener(e -> action.run());
		return b;
	}

	public void addTo(JTabbedPane tabs)
	{
		terminal.setFont(MONO);
		terminal.setEditable(false);
		// The terminal is not editable, so typed keys do not appear locally. Each typed character
		// goes to the program's terminal, and only appendTerminal adds text.
		terminal.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e)
			{
				try
				{
					// Keys are dropped when there is no session or the debugger has no terminal.
					if (debugger != null && debugger.getTerminal() != null) debugger.getTerminal().send(String.valueOf(e.getKeyChar()));
				}
				catch (IOException ex)
				{
					Logger.error("ERROR: Could not send to the terminal. (" + ex.getMessage() + ")");
				}
			}
		});
		tabs.addTab("Disassembly", disassembly);
		tabs.addTab("Registers", view(registers));
		tabs.addTab("Memory", view(memory, new JLabel("Address:"), memAddress, memType, button("Read", this::readMemory)));
		tabs.addTab("Breakpoints", view(breakpoints, new JLabel("Address or file:line"), bpWhere,
			button("Toggle", this::toggleBreakpoint)));
		tabs.addTab("Terminal", new JScrollPane(terminal));
	}

	/** Re-reads every view from d (the debugger in session, or null); on the EDT. */
	public void refresh(Debugger d)
	{
		// Stored first, so button actions taken after this refresh use the same debugger.
		debugger = d;
		Architecture arch = Globals.gProject == null ? null : Globals.gProject.arch;
		// Compared by identity: the same Architecture object keeps the existing display, and a
		// null project gives a null architecture, which leaves the tab empty.
		if (arch != displayArch)
		{
			disassembly.removeAll();
			displayArch = arch;
			instructionDisplay = arch == null ? null : arch.createInstructionDisplayManager();
			if (instructionDisplay != null) disassembly.add(instructionDisplay.getComponent(), BorderLayout.CENTER);
			// Needed after removeAll and add so the layout picks up the changed child.
			disassembly.revalidate();
		}
		// The display is updated even when d is null, before the early return below.
		if (instructionDisplay != null) instructionDisplay.update(d);
		// Emptied before the null check, so with no session the registers and breakpoints show
		// nothing; readMemory clears the memory table itself.
		registers.setRowCount(0);
		breakpoints.setRowCount(0);
		if (d == null) return;
		for (String[] reg : d.getRegisters().getNamesAndValues()) registers.addRow(reg);
		for (Breakpoint bp : d.getBreakpoints())
		{
			// The Source column stays blank when the debugger has no source code or the address
			// maps to no line.
			var src = d.getSourceCode() == null ? null : d.getSourceCode().getFileAndLineNumber(bp.getAddress(), true);
			breakpoints.addRow(new Object[] { bp.getType(), hex(bp.getAddress()), src == null ? "" : src.s_filepath + ":" + src.line_num });
		}
		// Re-reads memory at the typed address, so the Memory tab follows each stop.
		readMemory();
	}

	private static String hex(BigInteger value)
	{
		return Globals.gProject.arch.convertMemoryAddressValueToString(value, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
	}

	/**
	 * For example, "0x1F" gives 31 and "100" gives decimal 100. Text such as "0x" alone or "-4"
	 * matches neither pattern and is looked up as a symbol.
	 */
	private BigInteger parseAddress(String s)
	{
		s = s.trim();
		if (s.matches("(?i)0x[0-9a-f]+")) return new BigInteger(s.substring(2), 16);
		if (s.matches("\\d+")) return new BigInteger(s);
		// A symbol of the program, found by name
		BigInteger address = debugger == null || debugger.getSymbols() == null ? null : debugger.getSymbols().getSymbolAddress(s);
		if (address == null) throw new IllegalArgumentException("No symbol named " + s + " in the program");
		return address;
	}

	private void readMemory()
	{
		// Cleared first, so a failed read leaves an empty table rather than stale values.
		memory.setRowCount(0);
		if (debugger == null) return;
		try
		{
			BigInteger base = parseAddress(memAddress.getText());
			if (memType.getSelectedItem() instanceof BaseType.CBaseType type)
			{
				// 16 values of the type, one after the other
				int size = memoryReader.getSize(type);
				memoryReader.populatePreReadCache(debugger, base, BigInteger.ZERO, 4 * size + 1);
				for (int i = 0; i < 16; i++)
				{
					// Each value follows the last by the type's size; for a 2-byte type the rows
					// are at base, base+2, up to base+30.
					BigInteger offset = BigInteger.valueOf(i * size);
					memory.addRow(new Object[] { hex(base.add(offset)), memoryReader.read(debugger, type, base, offset) });
				}
				memoryReader.emptyPreReadCache(base);
				return;
			}
			// Rounds down to a word boundary, so 0x1006 becomes 0x1004. The 64 words read then
			// fill 16 rows of four, 256 bytes.
			base = base.subtract(base.mod(BigInteger.valueOf(4)));
			BigInteger[] words = debugger.readMemoryValues(base, 64, 4);
			// Rows are words.length / 4, so a trailing group of fewer than four words is not
			// shown.
			for (int row = 0; row < words.length / 4; row++)
			{
				Object[] cells = new Object[5];
				cells[0] = hex(base.add(BigInteger.valueOf(row * 16)));
				for (int i = 0; i < 4; i++)
					cells[i + 1] = Globals.gProject.arch.convertMemoryWordValueToString(words[row * 4 + i], NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
				memory.addRow(cells);
			}
		}
		catch (Exception e)
		{
			// Bad text, an unknown symbol or a debugger error all end here, logged with the text
			// as typed.
			Logger.error("ERROR: Could not read memory at " + memAddress.getText() + ". (" + e.getMessage() + ")");
		}
	}

	private void toggleBreakpoint()
	{
		if (debugger == null) return;
		String where = bpWhere.getText().trim();
		// lastIndexOf splits at the final colon, so a path that itself has a colon keeps it; colon
		// > 0 sends a leading colon to the address branch.
		int colon = where.lastIndexOf(':');
		try
		{
			if (colon > 0)
			{
				String file = where.substring(0, colon);
				// A relative name is joined to the project path by concatenation, so "sum.s:13"
				// becomes the project path followed by "sum.s".
				if (!new File(file).isAbsolute()) file = Globals.gProject.path + file;
				// A non-numeric line throws NumberFormatException, which is caught and logged
				// below.
				int line = Integer.parseInt(where.substring(colon + 1).trim());
				boolean wasSet = sourceBreakpoints.isBreakSet(file, line);
				// The toggle's result is compared with the state before it; an equal result is
				// reported as no code at that line.
				if (sourceBreakpoints.toggleBreakpoint(file, line) == wasSet)
					Logger.error("ERROR: No code at " + where + "; no breakpoint set.");
			}
			else
			{
				BigInteger addr = parseAddress(where);
				// An instruction breakpoint already at the address is removed, otherwise one is
				// added, so pressing Toggle twice on one address restores the original state.
				Breakpoint bp = debugger.getBreakpoints().getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, addr);
				if (bp != null) debugger.getBreakpoints().removeBreakpoint(bp);
				else debugger.getBreakpoints().addBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, addr);
			}
		}
		catch (Exception e)
		{
			Logger.error("ERROR: Could not set a breakpoint at " + where + ". (" + e.getMessage() + ")");
		}
		// Runs even after a failure, so the Breakpoints table matches the debugger's list.
		refresh(debugger);
	}

	/** Shows what the program wrote to its terminal; any thread. */
	public void appendTerminal(String text)
	{
		// Callers may be on any thread, and the text area must only be changed on the EDT.
		SwingUtilities.invokeLater(() -> terminal.append(text));
	}
}
