/*
 * Holds the five text fields that describe a sample. They are set either directly, through a chain
 * of constructors, or by load, which reads them from an XML sample_text element. The shorter
 * constructors delegate to the five-argument one and fill the missing fields with null. That
 * constructor uses the title as the display title whenever no display title is given. toString
 * returns the display title, so that is the text shown wherever a sample appears as a string.
 */
package monitor.globals.samples;

import monitor.Util;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.globals.AMPFile;

import org.w3c.dom.Element;

/**
 * This immutable class stores the text information for a sample. Within
 * the application, a sample can either represent a computer system or a
 * compiled program that runs on the system pointed to by the computer system
 * sample.
 *
 * @see SampleSystem
 * @see SampleProgram
 */
public final class SampleText {

    // Instance Variables

    /**
     * The sample title.
     */
    public final String title;
    /**
     * The sample display title. This title can be the same as
     * <tt>title</tt>, or it can have a different value. This value is
     * used during sample system to sample program pairings.
     */
    public final String displayTitle;
    /**
     * The sample description. This description should contain all of the
     * high-level details about the sample.
     */
    public final String description;
    /**
     * The sample extended details. This details should contain all of the
     * secondary information about the sample and can include file paths and
     * notes.
     */
    public final String details;
    /**
     * The name of the sample's documentation file.
     */
    public final String docFilename;

    // Constructor

    /**
     * Generates an instance of <tt>SampleText</tt> to hold basic text about
     * the sample. The <tt>details</tt> and <tt>docFilename</tt> fields will
     * default to <tt>null</tt>.
     *
     * @param title
     * The sample title.
     *
     * @param description
     * The sample description.
     */
    public SampleText(String title, String description) {
        // Delegates with null details and a null documentation file name; the display title then
        // falls back to the title as well.
        this(title, description, null, null);
    }

    /**
     * Generates an instance of <tt>SampleText</tt> to hold basic text about
     * the sample.
     *
     * @param title
     * The sample title.
     *
     * @param description
     * The sample description.
     *
     * @param details
     * The sample extended details.
     *
     * @param docFilename
     * The name of the documentation file.
     */
    public SampleText(String title, String description, String details, String docFilename) {
        // Passes a null display title, so the five-argument constructor copies the title into
        // displayTitle.
        this(title, null, description, details, docFilename);
    }

    /**
     * Generates an instance of <tt>SampleText</tt> to hold basic text about
     * the sample.
     *
     * @param title
     * The sample title.
     *
     * @param display_title
     * The sample display title; the title is used if this is <tt>null</tt>.
     *
     * @param description
     * The sample description.
     *
     * @param details
     * The sample extended details.
     *
     * @param docFilename
     * The name of the documentation file.
     */
    public SampleText(String title, String display_title, String description, String details, String docFilename) {
        this.title = title;
        // Example: title "Basic" with display_title null gives displayTitle "Basic"; with
        // display_title "Basic (ARM)" it gives "Basic (ARM)". An empty display title is kept as it
        // is, not replaced.
        this.displayTitle = ((display_title == null) ? title : display_title);
        this.description = description;
        this.details = details;
        this.docFilename = docFilename;
    }

    // load()

    public static SampleText load(Element rootElem) throws ConfigurationSerializeException {
        // Extract nodes
        Element elemSampleText = Util.XMLGetElementByTag(rootElem, AMPFile.XML_AMP_SAMPLE_TEXT);
        // All five values come from children of the sample_text element under rootElem. Only the
        // display-title lookup passes false as the last flag, and if that lookup returns null, the
        // constructor replaces it with the title.
        String title = Util.XMLGetElementTextByTag(elemSampleText, AMPFile.XML_AMP_SAMPLE_TEXT_TITLE, true);
        String display_title = Util.XMLGetElementTextByTag(elemSampleText, AMPFile.XML_AMP_SAMPLE_TEXT_DISPLAY_TITLE, false);
        String description = Util.XMLGetElementTextByTag(elemSampleText, AMPFile.XML_AMP_SAMPLE_TEXT_DESCIPTION, true);
        String details = Util.XMLGetElementTextByTag(elemSampleText, AMPFile.XML_AMP_SAMPLE_TEXT_DETAILS, true);
        String docFilename = Util.XMLGetElementTextByTag(elemSampleText, AMPFile.XML_AMP_SAMPLE_DOC_FILENAME, true);
        // Generate the object
        return new SampleText(title, display_title, description, details, docFilename);
    }

    // toString()

    @Override
    public String toString() {
        // Returns the display title rather than the title, so two samples with the same display
        // title print identically.
        return this.displayTitle;
    }

} // end class SampleText
