/*
 * Disassembly view content for ARM programs: the instructions read by
 * GeneralInstruction.getInstructionsFromFile, each preceded by its label and by the source lines
 * ArmSourceCode tied to its address.
 */
package monitor.architecture.arm.ui.instruction;

import java.math.BigInteger;
import java.util.Map;

import monitor.architecture.arm.debugger.instruction.GeneralInstruction;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;

public class ArmInstructionDisplayManager extends InstructionDisplayManager
{
	@Override
	protected void addRows(Debugger debugger)
	{
		Map<BigInteger, String[]> source = ((debugger != null) && (debugger.getSourceCode() != null))
				? debugger.getSourceCode().sourceCodeMap : null;
		for (GeneralInstruction instr : GeneralInstruction.getInstructions())
		{
			if (instr.label != null)
				addRow(instr.label + ":", null);
			String[] lines = (source != null) ? source.get(instr.address) : null;
			if (lines != null)
				for (String line : lines)
					addRow("        " + line, null);
			addRow(String.format("  %08X:  %-9s  %s", instr.address, instr.encoding, instr.text), instr.address);
		}
	}
}
