/*
 * Reads and writes the XML files that hold projects, preloader lists, sample systems and sample
 * programs, and names the elements and attributes used in them. Each loader begins with
 * loadXMLDocument, which parses the file with external entities and DTD loading switched off,
 * normalizes it and rewrites stored file paths against the file's own directory. It then finds the
 * expected root element and reads its version attribute as a Double, which is passed on to the
 * System and Program constructors. Sample program loading looks up sample systems by title in
 * Globals.gSampleStore, so those systems must already be in the store for a program to be
 * attached. Saving builds a new document at version "1.0", lets the Project fill it, rewrites
 * paths against the project directory and writes the file through the config_file.xsl stylesheet.
 */
package monitor.globals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.globals.samples.SampleProgram;
import monitor.globals.samples.SampleSystem;
import monitor.globals.samples.SampleText;
import monitor.project.Project;
import monitor.project.program.LinkerSections;
import monitor.project.program.Program;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * AMP project file saving/loading class.
 */
public class AMPFile {

	/**
	 * AMP project file extension constant.
	 */
	public static final String AMP_PROJECT_FILE_EXTENSION = "amp";

	// AMP xml file parameters
	// Project file
	public static final String XML_AMP_PROJECT_ELEMENT = "intel_fpga_monitor_program_project";
	// Preloader file
	public static final String XML_AMP_PRELOADERS_ELEMENT = "intel_fpga_monitor_program_preloaders";
	// Sample program file
	public static final String XML_AMP_SAMPLE_PROGRAM_ELEMENT = "intel_fpga_monitor_program_sample_program";
	// Sample system file
	public static final String XML_AMP_SAMPLE_SYSTEM_ELEMENT = "intel_fpga_monitor_program_sample_system";

	// AMP file version attribute of the root element
	public static String XML_AMP_FILE_VERSION_ATTRIBUTE = "version";
	// AMP file version written when saving
	public static String XML_AMP_FILE_CURRENT_VERSION = "1.0";

	/*
	 * MONITOR PROGRAM FILES SAVING AND LOADING
	 */
	/**
	 * Load preloader definitions from an AMP file
	 *
	 * @param ampFile
	 * @param preloaders
	 * @throws ConfigurationSerializeException
	 */
	public static void loadPreloaders(File ampFile, List<Preloaders.Preloader> preloaders)
		throws ConfigurationSerializeException {
		Document doc = loadXMLDocument(ampFile);
		// Only the preloaders root element is accepted here; a project or sample file gives no
		// preloaders.
		Element elemPreloaderFile = Util.XMLGetElementByTag(doc, XML_AMP_PRELOADERS_ELEMENT);
		loadFileVersion(elemPreloaderFile); // Version is read but not used yet
		NodeList preloaderList = Util.XMLGetElementsByTag(elemPreloaderFile, XML_AMP_PRELOADER_ELEMENT, -1);
		// Parse preloader XML entries, adding their definitions to preloaders
		for (int i = 0; i < preloaderList.getLength(); i++) {
			Element elemPreloader = (Element) preloaderList.item(i);
			String board = Util.XMLGetElementTextByTag(elemPreloader, XML_AMP_BOARD_ELEMENT, false);
			String srec = Util.XMLGetElementTextByTag(elemPreloader, XML_AMP_SREC_ELEMENT, false);
			String breakpoint = Util.XMLGetElementTextByTag(elemPreloader, XML_AMP_BREAKPOINT_ELEMENT, false);
			Preloaders.Preloader preloader = new Preloaders.Preloader(board, srec, breakpoint, true);
			// Entries are appended to the caller's list and nothing is cleared first, so loading
			// the same file twice into one list adds each board twice.
			preloaders.add(preloader);
		}
	}

	/**
	 * Load Project from an AMP file.
	 *
	 * @param ampFilename
	 * @return
	 * @throws ConfigurationSerializeException
	 */
	public static Project loadProject(String ampFilename) throws ConfigurationSerializeException {
		File ampFile = new File(ampFilename);
		Document doc = loadXMLDocument(ampFile);
		Element elemProject = Util.XMLGetElementByTag(doc, XML_AMP_PROJECT_ELEMENT);
		Double ampFileVersion = loadFileVersion(elemProject);
		// Split the filename into project name and directory
		int pathSeparatorIndex = ampFilename.lastIndexOf(Constants.PATH_SEPARATOR_CHAR);
		String name = ampFilename.substring(pathSeparatorIndex + 1);
		// The file name must contain a dot, otherwise lastIndexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException; "lab1.amp" gives "lab1".
		name = name.substring(0, name.lastIndexOf('.'));
		// The directory keeps its trailing separator, e.g. "/home/u/proj/", and this form is
		// passed to both Program and Project.
		String directory = ampFilename.substring(0, pathSeparatorIndex + 1);

		String archName = Util.XMLGetElementTextByTag(elemProject, XML_AMP_ARCHITECTURE_ELEMENT, false);
		Architecture arch = Architecture.getArchitectureByName(archName);
		monitor.project.System system = new monitor.project.System(elemProject, ampFileVersion);
		// An invalid system is reported through a null return rather than an exception, so callers
		// must check the result for null before using it.
		if (!system.isValid()) {
			Logger.error("ERROR: Loading project cancelled as the system information was not loaded.");
			return null;
		}
		Element elemProgram = Util.XMLGetElementByTag(elemProject, XML_AMP_PROGRAM_ELEMENT);
		// The program is bound to the CPU chosen by the system, so the System has to be built
		// before the Program.
		Program program = new Program(elemProgram, ampFileVersion, arch, system.cpu, directory);
		return new Project(name, directory, arch, system, program, false);
	}

	/**
	 * Load a sample system from an AMP file
	 *
	 * @param ampFile
	 * @return
	 * @throws ConfigurationSerializeException
	 */
	public static SampleSystem loadSampleSystem(File ampFile) throws ConfigurationSerializeException {
		Document doc = loadXMLDocument(ampFile);
		Element elemSampleSystem = Util.XMLGetElementByTag(doc, XML_AMP_SAMPLE_SYSTEM_ELEMENT);
		// The version is read before anything else so that each System and Program built below
		// parses the file according to it.
		Double ampFileVersion = loadFileVersion(elemSampleSystem);
		// Text details
		SampleText sampleText = SampleText.load(elemSampleSystem);
		// System and architecture
		String archName = Util.XMLGetElementTextByTag(elemSampleSystem, XML_AMP_ARCHITECTURE_ELEMENT, false);
		Architecture arch = Architecture.getArchitectureByName(archName);
		// Unlike loadProject, the system's validity is not checked here.
		monitor.project.System system = new monitor.project.System(elemSampleSystem, ampFileVersion);
		// System default programs
		List<Program> programDefaults = new ArrayList<Program>();
		NodeList programList = Util.XMLGetElementsByTag(elemSampleSystem, XML_AMP_PROGRAM_ELEMENT, -1);
		for (int i = 0; i < programList.getLength(); i++) {
			Element elemProgram = (Element) programList.item(i);
			// Default programs get no directory, because a sample system is not tied to a project
			// folder.
			Program program = new Program(elemProgram, ampFileVersion, arch, system.cpu, null);
			programDefaults.add(program);
		}

		return new SampleSystem(arch, sampleText, system, programDefaults);
	}

	/**
	 * Load a sample program from an AMP file
	 *
	 * @param ampFile
	 * @throws ConfigurationSerializeException
	 */
	public static void loadSampleProgram(File ampFile) throws ConfigurationSerializeException {
		// Nothing is returned; the programs reach the rest of the application only through the
		// sample systems they are added to.
		Document doc = loadXMLDocument(ampFile);
		Element elemSampleProgram = Util.XMLGetElementByTag(doc, XML_AMP_SAMPLE_PROGRAM_ELEMENT);
		Double ampFileVersion = loadFileVersion(elemSampleProgram);
		// Text details
		SampleText sampleText = SampleText.load(elemSampleProgram);
		// Load sample program definitions for each arch_version element (and correspondingly associated sample systems)
		NodeList elemArchVersionList = Util.XMLGetElementsByTag(doc, XML_AMP_ARCH_VERSION_ELEMENT, -1);
		// A sample program file must hold at least one arch_version; with none the whole file is
		// rejected.
		if (elemArchVersionList.getLength() == 0) {
			throw new ConfigurationSerializeException(
				"\nInvalid AMP file.\n" + "Missing '" + XML_AMP_ARCH_VERSION_ELEMENT + "' element(s).");
		}
		for (int i = 0; i < elemArchVersionList.getLength(); i++) {
			// Process one arch_version element
			loadSampleProgramArchVersion((Element) elemArchVersionList.item(i), ampFileVersion, sampleText);
		}
	}

	/**
	 * Load sample program definitions for one arch version element.
	 *
	 * @param archVersion
	 * @param ampFileVersion
	 * @param sampleText
	 * @throws ConfigurationSerializeException
	 */
	private static void loadSampleProgramArchVersion(Element archVersion, Double ampFileVersion, SampleText sampleText)
		throws ConfigurationSerializeException {
		// System and architecture
		String archName = Util.XMLGetElementTextByTag(archVersion, XML_AMP_ARCHITECTURE_ELEMENT, false);
		// Each arch_version names its own architecture, so one sample file can describe one
		// program for several architectures.
		Architecture arch = Architecture.getArchitectureByName(archName);
		// Associated sample systems (sample systems that this arch_version sample program should be added to)
		// - Optional if program is stand-alone
		List<SampleSystem> associatedSampleSystems = new ArrayList<SampleSystem>();
		NodeList associatedSampleSystemsList = null;
		Element elemAssociatedSampleSystems;
		try {
			// The try block relies on this lookup throwing ConfigurationSerializeException when
			// associated_sample_systems is absent, which leaves the list null.
			elemAssociatedSampleSystems = Util.XMLGetElementByTag(archVersion, XML_AMP_ASSOCIATED_SAMPLE_SYSTEMS_ELEMENT);
			associatedSampleSystemsList =
				Util.XMLGetElementsByTag(elemAssociatedSampleSystems, XML_AMP_ASSOCIATED_SAMPLE_SYSTEM_ELEMENT, -1);
		} catch (ConfigurationSerializeException e) {
			// Associated sample systems are optional.
		}
		// If there were associated systems elements found, add in this sample program to those sample systems
		if (associatedSampleSystemsList != null) {
			for (int i = 0; i < associatedSampleSystemsList.getLength(); i++) {
				Element elemAssociatedSampleSystem = (Element) associatedSampleSystemsList.item(i);
				// The element text is used as a title and matched against sample systems already
				// in the global store.
				String associatedSampleSystemTitle = Util.XMLGetElementText(elemAssociatedSampleSystem);
				SampleSystem associatedSampleSystem =
					Globals.gSampleStore.getSampleSystemByTitle(associatedSampleSystemTitle);
				// Titles with no matching sample system are skipped silently, so a misspelled
				// title simply leaves the program out of that system.
				if (associatedSampleSystem != null) {
					associatedSampleSystems.add(associatedSampleSystem);
				}
			}
		}
		// System overrides
		monitor.project.System.SystemAMPInfo systemOverrides = null;
		Element elemSystemOverrides;
		try {
			// When system_overrides is absent the exception is swallowed and systemOverrides stays
			// null for every program below.
			elemSystemOverrides = Util.XMLGetElementByTag(archVersion, XML_AMP_SYSTEM_OVERRIDES_ELEMENT);
			systemOverrides = new monitor.project.System.SystemAMPInfo(elemSystemOverrides, ampFileVersion);
		} catch (ConfigurationSerializeException e) {
			// If no system overrides element is found, keep looking for programs within this arch_version tag.
		}

		// Program Top Level - type
		Element elemLinkerSectionType = Util.XMLGetElementByTag(archVersion, XML_AMP_LINKER_SECTION_TYPE_ELEMENT);
		String strLinkerSectionType = Util.XMLGetElementText(elemLinkerSectionType);
		// valueOf needs the exact, case-sensitive name of a LinkerSections.Type constant and
		// throws IllegalArgumentException for any other text, which is not wrapped.
		LinkerSections.Type linkerSectionType = LinkerSections.Type.valueOf(strLinkerSectionType);

		// Programs - note, can optionally associate with sample systems though (and multiple systems)
		NodeList programList = Util.XMLGetElementsByTag(archVersion, XML_AMP_PROGRAM_ELEMENT, -1);
		for (int i = 0; i < programList.getLength(); i++) {
			Element elemProgram = (Element) programList.item(i);
			// No CPU and no directory are bound here, unlike the programs in project and sample
			// system files.
			Program program = new Program(elemProgram, ampFileVersion, arch, null, null);
			// One SampleProgram object is created per program and the same instance is added to
			// every associated system, not a copy for each.
			SampleProgram sampleProgram = new SampleProgram(program, sampleText, linkerSectionType, systemOverrides);
			// With no associated systems this loop does nothing, and the SampleProgram is not kept
			// anywhere by this method.
			for (SampleSystem sampleSystem : associatedSampleSystems) {
				sampleSystem.addSampleProgram(sampleProgram);
			}
		}
	}

	/**
	 * Creates a new xml document builder
	 *
	 * @return xml document builder instance.
	 * @throws ConfigurationSerializeException
	 */
	private static DocumentBuilder createDocumentBuilder() throws ConfigurationSerializeException {
		// A new factory is made on each call, so these settings apply to every document this class
		// reads or builds.
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		try {
			// Do not resolve external entities or load external DTDs
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature name is specific to Xerces-based parsers such as the one in the JDK; a
			// parser that does not know it throws ParserConfigurationException, which is wrapped
			// below.
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFactory.setXIncludeAware(false);
			// With expansion off, entity references stay in the tree as reference nodes rather
			// than being replaced by their text.
			docFactory.setExpandEntityReferences(false);
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new ConfigurationSerializeException("Could not create DocumentBuilder. (" + e + ")");
		}
		return docBuilder;
	}

	/**
	 * Load an AMP xml document.
	 *
	 * @param ampFile
	 * @return
	 * @throws ConfigurationSerializeException
	 */
	private static Document loadXMLDocument(File ampFile) throws ConfigurationSerializeException {
		DocumentBuilder docBuilder = createDocumentBuilder();
		Document doc;
		// parse the input file
		try {
			// Parse errors and I/O errors are wrapped separately so the message says whether the
			// file was malformed or could not be read.
			doc = docBuilder.parse(ampFile);
		} catch (SAXException e) {
			throw new ConfigurationSerializeException("Error parsing amp file. (" + e + ")");
		} catch (IOException e) {
			throw new ConfigurationSerializeException("Error reading amp file. (" + e + ")");
		}
		// Normalize doc
		doc.normalizeDocument();

		// Must restore all absolute paths from the directory of the amp file
		String currentPathStr = ampFile.getParentFile().getAbsolutePath();
		// The false flag is the loading direction; saveProject calls the same routine with true to
		// store the paths in the opposite direction.
		Util.processXMLDocFilePaths(doc, currentPathStr, false);
		return doc;
	}

	/**
	 * Load file version from an xml file element
	 *
	 * @param elemRoot
	 * @return
	 */
	private static Double loadFileVersion(Element elemRoot) {
		// A version of "1.0" gives 1.0; a non-numeric attribute makes parseDouble throw
		// NumberFormatException, which is unchecked and leaves the loaders without being wrapped.
		return Double.parseDouble(elemRoot.getAttribute(XML_AMP_FILE_VERSION_ATTRIBUTE));
	}

	/**
	 * Saves a Monitor Program project to the project's file path.
	 * Processes path names relative to the project directory and applies xsl transform to it.
	 *
	 * @param project project
	 * @throws ConfigurationSerializeException
	 */
	public static Project saveProject(Project project) throws ConfigurationSerializeException {
		DocumentBuilder docBuilder = createDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element ampElement = doc.createElement(XML_AMP_PROJECT_ELEMENT);
		// New files are always stamped with the current version, whatever version the project was
		// loaded from.
		ampElement.setAttribute(XML_AMP_FILE_VERSION_ATTRIBUTE, XML_AMP_FILE_CURRENT_VERSION);
		// The root must be attached to the document before project.save fills it, since save works
		// on this element inside doc.
		Element elemRoot = (Element) doc.appendChild(ampElement);
		// Add elements and contents to the doc element.
		Project newProject = project.save(doc, elemRoot);
		// Normalize doc
		doc.normalizeDocument();

		// Process file paths relative to the project directory
		Util.processXMLDocFilePaths(doc, project.filename.substring(0, project.filename.lastIndexOf(Constants.PATH_SEPARATOR_CHAR)), true);

		// Apply stylesheet transform
		TransformerFactory xmlTransFactory = TransformerFactory.newInstance();
		// A relative resource name resolves in the package of Project, so the stylesheet is looked
		// up beside that class on the classpath.
		InputStream configFileXSLStream = Project.class.getResourceAsStream("config_file.xsl");
		StreamSource configFileXSL = new StreamSource(configFileXSLStream);
		Transformer xmlTransformer;
		try (configFileXSLStream) {
			xmlTransformer = xmlTransFactory.newTransformer(configFileXSL);
		} catch (TransformerConfigurationException | IOException e) {
			throw new ConfigurationSerializeException("Could not create Transformer. (" + e + ")");
		}

		DOMSource domSource = new DOMSource(doc);
		// Output goes straight to the project's own file name, replacing any earlier contents.
		StreamResult xmlStream = new StreamResult(new File(project.filename));
		try {
			// The stylesheet turns the document into the text that is written, so the saved layout
			// depends on config_file.xsl as well as on the DOM.
			xmlTransformer.transform(domSource, xmlStream);
		} catch (TransformerException e) {
			throw new ConfigurationSerializeException("Could not transform XML to file output stream. (" + e + ")");
		}
		return newProject;
	}

	// Generic xml tags/attributes
	public static final String XML_AMP_ARCHITECTURE_ELEMENT = "architecture";
	public static final String XML_AMP_PROGRAMS_ELEMENT = "programs";
	/**
	 * Each preloader element is read for its board, srec and breakpoint children by
	 * loadPreloaders.
	 */
	public static final String XML_AMP_PRELOADER_ELEMENT = "preloader";
	public static final String XML_AMP_SREC_ELEMENT = "srec";
	public static final String XML_AMP_BREAKPOINT_ELEMENT = "breakpoint";

	// AMP file version 1.0 - sample text details
	public static final String XML_AMP_SAMPLE_TEXT = "sample_text";
	public static final String XML_AMP_SAMPLE_TEXT_TITLE = "sample_title";
	public static final String XML_AMP_SAMPLE_TEXT_DISPLAY_TITLE = "sample_display_title";
	public static final String XML_AMP_SAMPLE_TEXT_DESCIPTION = "sample_description";
	public static final String XML_AMP_SAMPLE_TEXT_DETAILS = "sample_details";
	public static final String XML_AMP_SAMPLE_DOC_FILENAME = "sample_doc";

	// AMP file version 1.0 - sample program file
	// Architecture and system attributes are added in here
	public static final String XML_AMP_ARCH_VERSION_ELEMENT = "arch_version";
	// Note: Used by sample programs, to associate the sample program with the sample system(s).
	// Optional if the program is stand-alone.
	public static final String XML_AMP_ASSOCIATED_SAMPLE_SYSTEMS_ELEMENT = "associated_sample_systems";
	/**
	 * The text of each element must equal the title of a sample system already in the global
	 * sample store.
	 */
	public static final String XML_AMP_ASSOCIATED_SAMPLE_SYSTEM_ELEMENT = "associated_sample_system";
	// Note: For when the system overwrites/inserts values in the program. Optional if the program is stand-alone.
	public static final String XML_AMP_LINKER_SECTION_TYPE_ELEMENT = "linker_sections_type";
	/**
	 * Optional; when absent the sample programs of that arch_version get no system overrides.
	 */
	public static final String XML_AMP_SYSTEM_OVERRIDES_ELEMENT = "system_overrides";
	public static final String XML_AMP_SAMPLE_SYSTEM_TITLE_ELEMENT = "sample_system_title";

	/*
	 * PROGRAM XML entity definitions
	 */
	public static final String XML_AMP_PROGRAM_ELEMENT = "program";
	// Top level
	public static final String XML_AMP_PROGRAM_TYPE_ELEMENT = "type";
	public static final String XML_AMP_SOURCE_FILES_ELEMENT = "source_files";
	public static final String XML_AMP_SOURCE_FILE_ELEMENT = "source_file";
	public static final String XML_AMP_HEADER_FILE_ELEMENT = "header_file";
	public static final String XML_AMP_PROGRAM_OPTIONS_ELEMENT = "options";
	// Options
	public static final String XML_AMP_PROGRAM_OPTION_START_SYMBOL_ELEMENT = "start_symbol";
	public static final String XML_AMP_PROGRAM_OPTION_COMPILER_FLAGS_ELEMENT = "compiler_flags";
	public static final String XML_AMP_PROGRAM_OPTION_LINKER_FLAGS_ELEMENT = "linker_flags";
	public static final String XML_AMP_PROGRAM_OPTION_EMULATE_UNIMPL_INSTRS_ELEMENT = "emulate_unimpl_instructions";
	public static final String XML_AMP_PROGRAM_OPTION_USE_SMALL_C_LIBRARY_ELEMENT = "use_small_c_library";
	public static final String XML_AMP_PROGRAM_OPTION_BSP_TCL_SCRIPT = "bsp_settings_tcl_script";
	// Program linker sections
	public static final String XML_AMP_PROGRAM_LINKER_SECTIONS_ELEMENT = "linker_sections";
	public static final String XML_AMP_PROGRAM_LINKER_SECTIONS_TYPE_ATTRIBUTE = "type";
	public static final String XML_AMP_PROGRAM_LINKER_SECTION_ELEMENT = "linker_section";
	public static final String XML_AMP_PROGRAM_LINKER_SECTION_NAME_ATTRIBUTE = "name";
	public static final String XML_AMP_PROGRAM_LINKER_SECTION_MEM_DEVICE_ELEMENT = "memory_device";
	public static final String XML_AMP_PROGRAM_LINKER_SECTION_BASE_ADDRESS_ELEMENT = "base_address";
	public static final String XML_AMP_PROGRAM_LINKER_SECTION_END_ADDRESS_ELEMENT = "end_address";
	public static final String XML_AMP_PROGRAM_LINKER_SECTION_REQUIRED_ELEMENT = "required_section";
	public static final String XML_AMP_PROGRAM_LINKER_SECTION_FIXED_BASE_ADDRESS_ELEMENT = "fixed_base_address";

	/*
	 * SYSTEM XML entity definitions
	 */
	public static final String XML_AMP_SYSTEM_ELEMENT = "system";
	public static final String XML_AMP_SYSTEM_INFO_ELEMENT = "system_info";
	// Board info
	public static final String XML_AMP_SYSTEM_SOF_ELEMENT = "system_sof";
	public static final String XML_AMP_CABLE_ELEMENT = "cable";
	public static final String XML_AMP_CPU_ELEMENT = "processor";
	// Software info
	public static final String XML_AMP_RESET_CPU_DURING_LOAD_ELEMENT = "reset_processor_during_load";
	public static final String XML_AMP_TERMINAL_ELEMENT = "terminal";

	// New AMP file version 1.0 properties
	public static final String XML_AMP_BOARD_ELEMENT = "board";
}
