package com.selnotia.ss;

import com.selnotia.drawing.TextBodyOwner;
import com.selnotia.drawing.TextBox;
import com.selnotia.text.RichTextRuns;
import com.selnotia.text.RichTextUtil;
import com.selnotia.text.RunProperties;
import com.selnotia.text.TextBody;
import com.selnotia.text.TextFontProperties;
import com.selnotia.text.TextProperties;
import com.selnotia.text.TextRun;
import com.selnotia.text.fill.FillReader;
import com.selnotia.xml.XmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a DrawingML text body (body properties, paragraph defaults and paragraphs) into a
 * TextBodyOwner. The per-body flags are reset after each parse, so one instance can read several
 * bodies.
 */
public class TextBodyReader {
	Workbook workbook = null;
	StyleContext styleContext = null;
	/**
	 * Makes sure only the first paragraph's pPr is applied to the body.
	 */
	private boolean paragraphPropsApplied;
	private boolean firstRunApplied;
	private boolean lastRunApplied;
	/**
	 * Inside applyTextBody, a local TextBody also named target hides this field. readParaProps and
	 * readParagraphs test this field for TextBox.
	 */
	TextBodyOwner target;// owner of the text body being read

	public TextBodyReader(Workbook wb, StyleContext sc){
		workbook = wb;
		styleContext = sc;
		paragraphPropsApplied = false;
		firstRunApplied = false;
		lastRunApplied = false;
	}
	/**
	 * The owner's body properties are copied into a scratch body before parsing, so attributes
	 * missing from the XML keep the owner's values. The merged result is then copied back.
	 */
	public void applyTextBody(TextBodyOwner owner, Element node){
		// This must be set before parsing, because default run properties are applied through it.
		target = owner;
		TextBody target = new TextBody();
		TextProperties copyprop = owner.getBodyProperties();
		target.getProperties().copy(copyprop, null);

		//parse the node to populate the text body from the xml
		parseTextBody(target, node);

		//set properties back to the owner
		TextProperties prop = target.getProperties();
		owner.getBodyProperties().copy(prop, null);
		//set the text back to the owner
		owner.setText(target.getText());
	}

	/**
	 * Order: body properties, then defaults from defPPr, then paragraphs, whose pPr can override
	 * those defaults.
	 */
	public void parseTextBody(TextBody target, Element node){
		readBodyProperties(target.getProperties(), node);

		readDefaultParaProps(target, node);

		readParagraphs(target, node);

		//reset properties
		paragraphPropsApplied = false;
		firstRunApplied = false;
		lastRunApplied = false;
	}

	/**
	 * Example: rot="5400000" is 90 degrees and is stored as -90, since the sign is flipped below.
	 */
	protected static double rotationUnit = 60000; //rotation is given in 60000ths of a degree

	private void readBodyProperties(TextProperties props, Element node) {

		Element bods2 = XmlUtil.getChildByLocalName(node, "bodyPr");

		if(bods2!=null)
		{

			props.setBodyPropertiesPresent(true);


            if (XmlUtil.hasAttribute(bods2, "anchor"))
            {
                String ancher = XmlUtil.getAttribute(bods2, "anchor");
                int palcement = parseAnchor(ancher);
                props.setAnchor(palcement);
            }

            // Vertical is reset to 0 first, so a bodyPr without vert gives horizontal text even if
            // the owner had something else. Rotation below is reset the same way.
            props.setVertical(0);
                if (XmlUtil.hasAttribute(bods2, "vert"))
                {
                    String vertstr = XmlUtil.getAttribute(bods2, "vert");
                    int vert = parseVertical(vertstr);

                    //set if different from current value
                    if (vert != props.getVertical())
                        props.setVertical(vert);
                }

            props.setRotation(0);
                if (XmlUtil.hasAttribute(bods2, "rot"))
                {
                    props.getVertical();

                    props.getRotated();

                    props.getRotation();
                    double angle = XmlUtil.getDoubleAttribute(bods2, "rot");

                    // When setRotation returns true, auto grow is switched off.
                    if (props.setRotation(-(int)(angle / rotationUnit)))
                    {
                        //set auto grow back to false
                        props.setAutoGrow(false);
                    }
                }


                if (XmlUtil.hasAttribute(bods2, "vertOverflow"))
                {
                    // Overflow values are kept as raw strings.
                    props.vertOverflow = XmlUtil.getAttribute(bods2, "vertOverflow");
                }

               if (XmlUtil.hasAttribute(bods2, "horzOverflow"))
                {
                    props.horzOverflow = XmlUtil.getAttribute(bods2, "horzOverflow");
                }
		}
	}

	/**
	 * Case-insensitive. horz maps to 0, wordArtVert and wordArtVertRtl to 1, vert270 to 2, eaVert,
	 * mongolianVert and vert to 3. Null or unknown values give 0.
	 */
	private int parseVertical(String str) {

		if(str!=null)
		{

			if(str.equalsIgnoreCase("horz"))
				return 0;
			if(str.equalsIgnoreCase("wordArtVert"))
				return 1;
			if(str.equalsIgnoreCase("wordArtVertRtl"))
				return 1;
			if(str.equalsIgnoreCase("vert270"))
				return 2;
			if(str.equalsIgnoreCase("eaVert"))
				return 3;
			if(str.equalsIgnoreCase("mongolianVert"))
				return 3;
			if(str.equalsIgnoreCase("vert"))
				return 3;
		}

		return 0;
	}

	/**
	 * Case-insensitive. t maps to 0, ctr to 1, b to 2, just to 3, dist to 4. Null or unknown
	 * values give 0.
	 */
	private int parseAnchor(String str) {

		if(str !=null)
		{

			if(str.equalsIgnoreCase("b"))
				return 2;
			if(str.equalsIgnoreCase("ctr"))
				return 1;
			if(str.equalsIgnoreCase("just"))
				return 3;
			if(str.equalsIgnoreCase("dist"))
				return 4;
			if(str.equalsIgnoreCase("t"))
				return 0;
		}
		return 0;
	}

	private void readDefaultParaProps(TextBody target,
			Element node) {

		Element defP = XmlUtil.getChild(node, "a:defPPr");
		if(defP!=null)
		{

			readParaProps(target, defP);
		}
	}

	private void readParaProps(TextBody target, Element defP) {
		TextProperties pprops = target.getProperties(); // document paragraph properties

		pprops.setParagraphPropertiesPresent(true);

		if (XmlUtil.hasAttribute(defP,"algn"))
		{
			String algn = XmlUtil.getAttribute(defP, "algn");
			int i = parseAlignment(algn);
			pprops.setAlignment(i);
		}
		if (XmlUtil.hasAttribute(defP, "rtl"))
		{
			boolean rtl = XmlUtil.getBooleanAttribute(defP, "rtl");
			// rtl="1" sets reading order 2 and rtl="0" sets 1. Without the attribute the order is
			// left unchanged.
			pprops.setReadingOrder(rtl ? 2 : 1);
		}


		Element defRpr = XmlUtil.getChild(defP, "a:defRPr");
		// Default run properties are applied only when the owner is a TextBox.
		if (defRpr!=null && this.target != null && this.target instanceof TextBox)
		{
			// run char properties
			TextFontProperties prop = this.target.getDefaultFontProperties();

			readDefaultCharProps(prop, defRpr);
			this.target.setDefaultFontProperties(prop);
		}
	}

	/**
	 * Case-insensitive. l maps to 0, ctr to 2, r to 3, just and justLow to 5, dist and thaiDist to
	 * 7. Null or unknown values give 0.
	 */
	private int parseAlignment(String algn) {
		if(algn!=null)
		{

		if(algn.equalsIgnoreCase("ctr"))
			return 2;
		if(algn.equalsIgnoreCase("just"))
			return 5;
		if(algn.equalsIgnoreCase("justLow"))
			return 5;
		if(algn.equalsIgnoreCase("dist"))
			return 7;
		if(algn.equalsIgnoreCase("thaiDist"))
			return 7;
		if(algn.equalsIgnoreCase("dist"))
			return 4;
		if(algn.equalsIgnoreCase("l"))
			return 0;
		if(algn.equalsIgnoreCase("r"))
			return 3;
		}
		return 0;
	}

	/**
	 * All paragraphs go into one rich text. Each paragraph after text already exists is joined
	 * with "\n".
	 */
	private void readParagraphs(TextBody target2, Element de) {
		//iterate all <a:p> elements

		NodeList p = XmlUtil.getChildren(de, "a:p");
		if(p!=null)
		{
			for (int i = 0; i < p.getLength(); i++)
			{
				Element element = (Element)p.item(i);

				// A null item ends the loop, so the paragraphs after it are not read.
				if(element== null) return;

 				String paratext = target2.getText();
 				RichTextUtil attrString = new RichTextUtil();
 				RichTextRuns runs = new RichTextRuns();

				if (paratext == null || paratext.length() == 0)
				{
					//The first <a:t> always attaches to an existing paragraph.
					
				}
				else
				{
					attrString = (RichTextUtil)target2.getRichText();
					runs = attrString.runs;
					
					//this attaches to a new paragraph, append a paragraph break

					attrString.append("\n");
				}

				// Apply override paragraph properties
				Element pPrNode = XmlUtil.getChild(element, "a:pPr");
				// Later paragraphs' pPr are ignored until parseTextBody resets the flag.
				if (pPrNode!=null && !paragraphPropsApplied)
				{
					// Only the pPr of the first paragraph is applied
					readParaProps(target2, pPrNode);
					paragraphPropsApplied = true;
				}

				// Load any explicit char formatting; a line break goes where it stands among the runs
				for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
				{
					if ("a:br".equals(n.getNodeName()))
						attrString.append("\n");
					else if ("a:r".equals(n.getNodeName()))
						readRun(attrString, (Element)n, runs);
				}
				//apply the paragraph's default run properties to the owner
				Element defRpr = XmlUtil.getChild(element, "a:defRPr");
				if (defRpr!=null && target != null && target instanceof TextBox)
				{
					// run char properties
					TextFontProperties prop = target.getDefaultFontProperties();
					readDefaultCharProps(prop, defRpr);
					target.setDefaultFontProperties(prop);
				}

 				attrString.runs = runs;
 				target2.setRichText(attrString);
 	 			// Runs are handed to the body only when at least one exists.
 	 			if (!runs.isEmpty())
 	 			{
 	 				target2.setRuns(runs);
 	 			}
			}
		}
	}
	private void readCharProps(RunProperties runProperties, Element r)
	{

		// Apply char props from rPr, may override defaults

		if (XmlUtil.hasAttribute(r, "b"))
		{
			if (XmlUtil.getBooleanAttribute(r, "b"))
			{
				runProperties.bold = true;
			}
			else
			{
				runProperties.bold = false;
			}
		}
		if (XmlUtil.hasAttribute(r, "i"))
		{
			if (XmlUtil.getBooleanAttribute(r, "i"))
			{
				runProperties.italic = true;
			}
			else
			{
				runProperties.italic = false;
			}
		}
		if (XmlUtil.hasAttribute(r, "strike"))
		{
			// Any strike value other than noStrike, such as sngStrike or dblStrike, turns
			// strikeout on.
			if (XmlUtil.getAttribute(r, "strike").equalsIgnoreCase("noStrike"))
			{
				runProperties.strikeout = false;
			}
			else
			{
				runProperties.strikeout = true;
			}
		}
		if (XmlUtil.hasAttribute(r, "sz"))
		{
			// Example: sz="1100" is 11 pt and is stored as 220.
			double dbFontSize = XmlUtil.getIntAttribute(r, "sz");
			// Sizes are given in hundredths of a point and stored in twentieths of a point
			runProperties.setSize((short)(dbFontSize / 100.0 * 20.0));
		}
		if (XmlUtil.hasAttribute(r, "u"))
		{
			String sval = XmlUtil.getAttribute(r, "u");
			// Any underline style other than none is stored as plain underline on.
			if (sval.equalsIgnoreCase("none"))
				runProperties.underline = false;
			else
				runProperties.underline = true;
		}
		Element fill1 = XmlUtil.getChild(r, "a:solidFill");
		if (fill1!=null)
		{
			readSolidFill(runProperties, fill1);
		}
		// latin, ea and cs all set the same font name. When several are present, cs wins over ea,
		// and ea wins over latin.
		Element latinNode = XmlUtil.getChild(r, "a:latin");
		if (latinNode != null)
		{
			readFontFace(runProperties, latinNode);
		}
		Element eanode = XmlUtil.getChild(r, "a:ea");
		if (eanode != null)
		{
			readFontFace(runProperties, eanode);
		}
		Element csnode = XmlUtil.getChild(r, "a:cs");
		if (csnode != null)
		{
			readFontFace(runProperties, csnode);
		}
		//TODO Hyperlinks: "a:hlinkClick"
		//TODO Highlight for Find: "a:highlight"
		//TODO Formatted char attribs in "a:extLst"
		//TODO Shadows, Embossing and Outlining attribs
		//TODO Languages attribs
		//TODO Reading order attribs
		//TODO Button configuration attribs
		//TODO Bookmark attribs
		//TODO Outline fill & line colors
		//TODO CtlBOs (complex text layout baseo-level, weak, neutral, strong)

	}
	/// Read the default text properties, similar to read char props but using different data structure
	private void readDefaultCharProps(TextFontProperties runProperties, Element r)
	{

		// Apply char props from rPr, may override defaults

		if (XmlUtil.hasAttribute(r, "b"))
		{
			if (XmlUtil.getBooleanAttribute(r, "b"))
			{
				runProperties.setBold(true);
			}
			else
			{
				runProperties.setBold(false);
			}
		}
		if (XmlUtil.hasAttribute(r, "i"))
		{
			if (XmlUtil.getBooleanAttribute(r, "i"))
			{
				runProperties.setItalic(true);
			}
			else
			{
				runProperties.setItalic(false);
			}
		}
		if (XmlUtil.hasAttribute(r, "strike"))
		{
			if (XmlUtil.getAttribute(r, "strike").equalsIgnoreCase("noStrike"))
			{
				runProperties.setStrikeout(false);
			}
			else
			{
				runProperties.setStrikeout(true);
			}
		}
		if (XmlUtil.hasAttribute(r, "sz"))
		{
			double dbFontSize = XmlUtil.getIntAttribute(r, "sz");
			// Sizes are given in hundredths of a point and stored in twentieths of a point
			runProperties.setSize((short)(dbFontSize / 100.0 * 20.0));
		}
		if (XmlUtil.hasAttribute(r, "u"))
		{
			String sval = XmlUtil.getAttribute(r, "u");
			if (sval.equalsIgnoreCase("none"))
				runProperties.setUnderline(false);
			else
				runProperties.setUnderline(true);
		}
		Element fill1 = XmlUtil.getChild(r, "a:solidFill");
		if (fill1!=null)
		{
			readDefaultSolidFill(runProperties, fill1);
		}
		Element latinNode = XmlUtil.getChild(r, "a:latin");
		if (latinNode != null)
		{
			readDefaultFontFace(runProperties, latinNode);
		}
		Element eanode = XmlUtil.getChild(r, "a:ea");
		if (eanode != null)
		{
			readDefaultFontFace(runProperties, eanode);
		}
		Element csnode = XmlUtil.getChild(r, "a:cs");
		if (csnode != null)
		{
			readDefaultFontFace(runProperties, csnode);
		}
		//TODO Hyperlinks: "a:hlinkClick"
		//TODO Highlight for Find: "a:highlight"
		//TODO Formatted char attribs in "a:extLst"
		//TODO Shadows, Embossing and Outlining attribs
		//TODO Languages attribs
		//TODO Reading order attribs
		//TODO Button configuration attribs
		//TODO Bookmark attribs
		//TODO Outline fill & line colors
		//TODO CtlBOs (complex text layout baseo-level, weak, neutral, strong)

	}

	private void readSolidFill(RunProperties runProperties, Element fill1) {
		FillReader fill = new FillReader();
		runProperties.setFill(fill.read(fill1, styleContext, workbook));
	}

	private void readDefaultSolidFill(TextFontProperties runProperties, Element fill1) {
		FillReader fill = new FillReader();
		runProperties.setFill(fill.read(fill1, styleContext, workbook));
	}

	private void readFontFace (RunProperties runProperties, Element latinNode){
		//read face
		if (XmlUtil.hasAttribute(latinNode, "typeface"))
		{
			String typeface = XmlUtil.getAttribute(latinNode, "typeface");
			runProperties.setFontName(typeface);
			//TODO need to read TextFont?
		}
		//read charset
		if (XmlUtil.hasAttribute(latinNode, "charset"))
		{
			int charset = XmlUtil.getIntAttribute(latinNode, "charset");
			runProperties.setCharset(charset);
		}
		//TODO read the rest of the attributes
	}

	private void readDefaultFontFace (TextFontProperties runProperties, Element latinNode){
		//read face
		if (XmlUtil.hasAttribute(latinNode, "typeface"))
		{
			String typeface = XmlUtil.getAttribute(latinNode, "typeface");
			runProperties.setFontName(typeface);
			//TODO need to read TextFont?
		}
		//read charset
		if (XmlUtil.hasAttribute(latinNode, "charset"))
		{
			int charset = XmlUtil.getIntAttribute(latinNode, "charset");
			runProperties.setCharset(charset);
		}
		//TODO read the rest of the attributes
	}

	private void readRun(RichTextUtil attrString, Element r, RichTextRuns runs)
	{
		// The start offset is taken before this run's text is appended, so the run begins at its
		// first character.
		int charBegin = attrString.length();
		Element tNode = XmlUtil.getChild(r, "a:t");
		if (tNode!=null)
		{
			attrString.append(XmlUtil.getText(tNode));
		}
		Element rPrNode = XmlUtil.getChild(r, "a:rPr");

		// start with the current defaults
		RunProperties initialRunProperties = workbook.getDefaultRunProperties();

		// Create a copy of the defaults and override with explicit formatting from <rPr>
		RunProperties runProperties = new RunProperties(this.workbook.getFontTable());
		runProperties.copyFrom(initialRunProperties);

		// Load any explicit char formatting
		if (rPrNode!=null)
		{
			readCharProps(runProperties, rPrNode);
		}

		// The run list keeps the instance returned by internRunProperties, not the local copy.
		runProperties =workbook.internRunProperties(runProperties);
		// The first run goes in through addFirst; each later run is placed at its start offset.
		if (runs.getCount() == 0)
		{
			runs.addFirst(runProperties);
		}
		else
		{
			runs.add(runProperties, charBegin);
		}
	}
}
