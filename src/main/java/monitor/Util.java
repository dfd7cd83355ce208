/*
 * Helpers shared by the whole program: reading the .amp XML files, converting numbers to and from
 * the text the user sees, and file paths.
 */
package monitor;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.globals.AMPFile;
import monitor.misc.NumberFormat;

public class Util
{
	/** The elements whose text is a file path: relative to the .amp file on disk, absolute in memory. */
	private static final String[] XML_FILE_PATH_ELEMENTS = { AMPFile.XML_AMP_SOURCE_FILE_ELEMENT,
			AMPFile.XML_AMP_HEADER_FILE_ELEMENT, AMPFile.XML_AMP_SYSTEM_INFO_ELEMENT, AMPFile.XML_AMP_SYSTEM_SOF_ELEMENT,
			AMPFile.XML_AMP_SAMPLE_DOC_FILENAME, AMPFile.XML_AMP_SREC_ELEMENT, AMPFile.XML_AMP_PROGRAM_OPTION_BSP_TCL_SCRIPT };

	private Util() {}

	//----------------------------------------------------------------
	// XML
	//----------------------------------------------------------------
	public static Element XMLGetElementByTag(Document doc, String tag) throws ConfigurationSerializeException
	{
		return XMLGetElementByTag(doc.getDocumentElement(), tag);
	}

	/**
	 * Returns the first element named tag: the element itself or one below it.
	 */
	public static Element XMLGetElementByTag(Element parent, String tag) throws ConfigurationSerializeException
	{
		if (parent == null) {
			throw new ConfigurationSerializeException("Missing element <" + tag + ">.");
		}
		if (parent.getTagName().equals(tag)) {
			return parent;
		}
		NodeList list = parent.getElementsByTagName(tag);
		if (list.getLength() == 0) {
			throw new ConfigurationSerializeException("Missing element <" + tag + "> in <" + parent.getTagName() + ">.");
		}
		return (Element) list.item(0);
	}

	public static String XMLGetElementText(Element elem)
	{
		return elem.getTextContent().trim();
	}

	/**
	 * Returns the text of the first element named tag; trim removes the white space around it.
	 */
	public static String XMLGetElementTextByTag(Element parent, String tag, boolean trim)
			throws ConfigurationSerializeException
	{
		String text = XMLGetElementByTag(parent, tag).getTextContent();
		return trim ? text.trim() : text;
	}

	public static NodeList XMLGetElementsByTag(Document doc, String tag, int count) throws ConfigurationSerializeException
	{
		return XMLGetElementsByTag(doc.getDocumentElement(), tag, count);
	}

	/**
	 * Returns the elements named tag below parent; a count other than -1 is the number there must be.
	 */
	public static NodeList XMLGetElementsByTag(Element parent, String tag, int count) throws ConfigurationSerializeException
	{
		NodeList list = parent.getElementsByTagName(tag);
		if (count != -1 && list.getLength() != count) {
			throw new ConfigurationSerializeException("Expected " + count + " <" + tag + "> elements, found "
					+ list.getLength() + ".");
		}
		return list;
	}

	/**
	 * Turns the file paths of doc into paths relative to dir (toRelative) or back into absolute ones.
	 */
	public static void processXMLDocFilePaths(Document doc, String dir, boolean toRelative)
	{
		String base = standardizePath(dir, false);
		for (String tag : XML_FILE_PATH_ELEMENTS) {
			NodeList list = doc.getElementsByTagName(tag);
			for (int i = 0; i < list.getLength(); i++) {
				String path = list.item(i).getTextContent().trim();
				if (path.isEmpty()) {
					continue;
				}
				if (toRelative && path.startsWith(base)) {
					list.item(i).setTextContent(path.substring(base.length()));
				} else if (!toRelative && !new File(path).isAbsolute()) {
					list.item(i).setTextContent(base + path);
				}
			}
		}
	}

	//----------------------------------------------------------------
	// Numbers
	//----------------------------------------------------------------
	/**
	 * Formats value, a number of size bytes, in the given format: pad fills to the full width and
	 * prefix adds 0x or 0b.
	 */
	public static String convertToString(BigInteger value, int size, NumberFormat numberFormat, boolean pad, boolean prefix)
	{
		int bits = size * 8;
		BigInteger mask = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
		value = value.and(mask);
		if (numberFormat.signed && value.testBit(bits - 1)) {
			return value.subtract(BigInteger.ONE.shiftLeft(bits)).toString();
		}
		String str = value.toString(numberFormat.radix);
		if (pad && numberFormat.radix != 10) {
			int width = (numberFormat.radix == 16) ? size * 2 : bits;
			while (str.length() < width) {
				str = "0" + str;
			}
		}
		if (prefix && numberFormat.radix != 10) {
			str = ((numberFormat.radix == 16) ? "0x" : "0b") + str;
		}
		return str;
	}

	/**
	 * Reads a number of size bytes written in the given format; a negative number gives its two's
	 * complement. Returns null for text that is no number or does not fit.
	 */
	public static BigInteger convertFromString(String str, int size, NumberFormat numberFormat)
	{
		String s = str.trim().replace("_", "");
		if (numberFormat.radix == 16) {
			s = s.replaceFirst("^0[xX]", "");
		} else if (numberFormat.radix == 2) {
			s = s.replaceFirst("^0[bB]", "");
		}
		BigInteger value;
		try {
			value = new BigInteger(s, numberFormat.radix);
		} catch (NumberFormatException e) {
			return null;
		}
		int bits = size * 8;
		if (value.signum() < 0) {
			if (value.bitLength() >= bits) {
				return null;
			}
			return value.add(BigInteger.ONE.shiftLeft(bits));
		}
		return (value.bitLength() > bits) ? null : value;
	}

	/**
	 * Reverses the order of the size low bytes of value.
	 */
	public static BigInteger flipBytes(BigInteger value, int size)
	{
		BigInteger result = BigInteger.ZERO;
		for (int i = 0; i < size; i++) {
			result = result.shiftLeft(8).or(value.shiftRight(8 * i).and(BigInteger.valueOf(0xFF)));
		}
		return result;
	}

	public static boolean convertToBoolean(String str)
	{
		if (str == null) {
			return false;
		}
		str = str.trim().toLowerCase();
		return str.equals("true") || str.equals("1") || str.equals("yes");
	}

	/**
	 * Hexadecimal digits of value, zero-filled to at least digits characters.
	 */
	public static String longToHex(long value, int digits)
	{
		StringBuilder hex = new StringBuilder(Long.toHexString(value));
		while (hex.length() < digits) {
			hex.insert(0, '0');
		}
		return hex.toString();
	}

	//----------------------------------------------------------------
	// Files
	//----------------------------------------------------------------
	public static boolean isFile(String path)
	{
		return path != null && new File(path).isFile();
	}

	/**
	 * The MD5 of a file's contents in hexadecimal, or null when it cannot be read.
	 */
	public static String computeFileMD5(String path)
	{
		try (InputStream in = Files.newInputStream(Paths.get(path))) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				md5.update(buf, 0, n);
			}
			return String.format("%032x", new BigInteger(1, md5.digest()));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes a path with forward slashes and no doubled ones; a directory (isFile false) ends in a slash.
	 */
	public static String standardizePath(String path, boolean isFile)
	{
		String std = path.replace('\\', '/').replaceAll("/{2,}", "/");
		if (!isFile && !std.endsWith("/")) {
			std += "/";
		}
		return std;
	}
}
