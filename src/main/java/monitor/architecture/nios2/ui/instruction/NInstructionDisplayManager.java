/*
 * Walks the source map in ascending address order. For each block it adds the block's indented
 * source lines, then reads the words from the block's address up to the next block, at most 64.
 * Each word becomes one addressed row, preceded by a label row when its address has a text symbol.
 * A failed read becomes a single message row, and the walk goes on.
 */
package monitor.architecture.nios2.ui.instruction;

import java.math.BigInteger;
import java.util.Map;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;

/** Disassembly view content for Nios II programs: each source block and the instruction words after it, read from the processor. */
public class NInstructionDisplayManager extends InstructionDisplayManager
{
	@Override
	protected void addRows(Debugger debugger)
	{
		if (debugger == null || debugger.getSourceCode() == null)
			return;
		Map.Entry<BigInteger, String[]> next = null;
		for (Map.Entry<BigInteger, String[]> block : debugger.getSourceCode().sourceCodeMap.entrySet())
		{
			for (String line : block.getValue())
				addRow("        " + line, null);
			next = debugger.getSourceCode().sourceCodeMap.higherEntry(block.getKey());
			// Blocks at 0x100 and 0x120 give 0x20 / 4 = 8 words; the last block has no end, so
			// only 1 word is read.
			int count = next == null ? 1 : Math.min(64, next.getKey().subtract(block.getKey()).intValue() / 4);
			try
			{
				BigInteger[] words = debugger.readMemoryValues(block.getKey(), count, 4);
				for (int i = 0; i < words.length; i++)
				{
					BigInteger address = block.getKey().add(BigInteger.valueOf(4 * i));
					String symbol = debugger.getSymbols() == null ? null : debugger.getSymbols().getTextSymbol(address);
					if (symbol != null)
						addRow(symbol + ":", null);
					addRow(String.format("  %08X:  %08X", address, words[i]), address);
				}
			}
			catch (DebuggerException e)
			{
				addRow("  (" + e.getMessage() + ")", null);
			}
		}
	}
}
