/*
 * One ARM instruction as listed in the .objdump file that ArmSourceCode writes beside the ELF:
 * its address, machine word, disassembled text and the label it starts (if any). The list read by
 * getInstructionsFromFile is what the disassembly view shows.
 */
package monitor.architecture.arm.debugger.instruction;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;

public class GeneralInstruction
{
	public final BigInteger address;
	public final String encoding;
	public final String text;
	/** Label (symbol) that starts at this instruction, or null. */
	public final String label;

	public GeneralInstruction(BigInteger address, String encoding, String text, String label)
	{
		this.address = address;
		this.encoding = encoding;
		this.text = text;
		this.label = label;
	}

	/**
	 * Reads the instructions of an objdump -d listing file; false (and an empty list) when it
	 * can't be read.
	 */
	public static boolean getInstructionsFromFile(String fileName)
	{
		List<GeneralInstruction> list = new ArrayList<GeneralInstruction>();
		try (BufferedReader in = new BufferedReader(new FileReader(fileName)))
		{
			String line, label = null;
			while ((line = in.readLine()) != null)
			{
				Matcher m = LABEL.matcher(line);
				if (m.matches())
					label = m.group(1);
				else if ((m = INSTRUCTION.matcher(line)).matches())
				{
					list.add(new GeneralInstruction(new BigInteger(m.group(1), 16), m.group(2),
							m.group(3).replace('\t', ' ').trim(), label));
					label = null;
				}
			}
			instructions = Collections.unmodifiableList(list);
			return true;
		}
		catch (IOException e)
		{
			Logger.error("ERROR: Could not read the disassembly file " + fileName + ". (" + e + ")");
			instructions = Collections.emptyList();
			return false;
		}
	}

	/** The instructions read by the last getInstructionsFromFile call, in address order. */
	public static List<GeneralInstruction> getInstructions() { return instructions; }

	private static volatile List<GeneralInstruction> instructions = Collections.emptyList();

	private static final Pattern LABEL = Pattern.compile("^[a-fA-F0-9]{8} <(.+)>:$");
	private static final Pattern INSTRUCTION = Pattern
			.compile("^\\s*([a-fA-F0-9]+):\\s+([a-fA-F0-9]{8}|[a-fA-F0-9]{4}(?: [a-fA-F0-9]{4})?)\\s+(.+)$");
}
