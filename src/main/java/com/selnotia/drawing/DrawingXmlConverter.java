/*
 * Converts a worksheet's DrawingML drawing part to and from in-memory drawing objects: shapes,
 * pictures, groups and chart frames. Reading starts at readDrawings, which hands each anchor
 * element to readAnchorShape. The anchor's from/to cells and offsets are gathered into the shared
 * fields clientRange and anchorOffsets, and the create methods then read those fields to place the
 * object they build in the sheet's drawing container or in a group. Every sp, cxnSp and
 * anchor-level AlternateContent element is also kept as raw XML text. Writing starts at
 * writeDrawing or writeChartsheetDrawing, which build the whole part in a string buffer, queue
 * each chart's XML and relationships in the PackageContext through writeChartPart, and flush them
 * afterwards in writeChartRels.
 */
package com.selnotia.drawing;

import com.selnotia.model.Worksheet;
import com.selnotia.font.AnchorOffsets;
import com.selnotia.font.Bounds;
import com.selnotia.font.CellPosition;
import com.selnotia.font.ColorInfo;
import com.selnotia.font.ColorModifier;
import com.selnotia.font.Extent;
import java.awt.Point;
import com.selnotia.font.Rect;
import com.selnotia.text.fill.FillReader;
import com.selnotia.xml.ZipPackage;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.Relationship;
import com.selnotia.ss.ChartModel;
import com.selnotia.ss.ChartReader;
import com.selnotia.ss.ChartWriter;
import com.selnotia.ss.ClientAnchor;
import com.selnotia.ss.EditAsSetting;
import com.selnotia.ss.PackageContext;
import com.selnotia.ss.Packager;
import com.selnotia.ss.PathUtil;
import com.selnotia.ss.SheetDrawing;
import com.selnotia.ss.TextBodyReader;
import com.selnotia.spreadsheet.ShapeTextWriter;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.xml.XmlUtil;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Instances keep mutable state between calls: clientRange and anchorOffsets are rewritten for each
 * anchor read, and context is replaced by each writeDrawing call, so one instance cannot serve two
 * passes at once without their values mixing.
 */
public class DrawingXmlConverter {
	/**
	 * anchor offsets
	 */
	private AnchorOffsets anchorOffsets= new AnchorOffsets();

	/**
	 * anchor position
	 */
	private ClientAnchor clientRange = new ClientAnchor();

	/**
	 * Supplies the workbook-wide pool used to share PictureData, the ignoreRawXml flag that
	 * decides whether stored raw XML is written back, and the workbook passed to the text and
	 * color readers and writers.
	 */
	private Workbook workbook;
	
	/**
	 * Constructor
	 */
	public DrawingXmlConverter(Packager p, Workbook workbook)
	{
		// The packager is kept for the text body reader and the color reader, and its
		// structFormats map collects chart relationships across writeChartPart calls.
		packager = p;
		this.workbook = workbook;
	}

	/**
	 * Create a drawing object by its kind
	 */
	private DrawingObject createShape(WorksheetImpl worksheet, ShapeGroup group, int drawingType, int drawingTypeID, double x1, double x2, double y1, double y2)
			throws com.selnotia.util.InvalidArgumentException {
		DrawingObject drObj = null;
		boolean hasGroup = group != null;

		SheetDrawing dm = worksheet.getDrawingMain();
		ClientAnchor anchor = new ClientAnchor();

		// The coordinates are truncated to int and passed as x1, x2, y1, y2; every caller in this
		// class passes 0, 0, 1, 1, and the object's real position is set afterwards from
		// clientRange through layout.applyAnchor and setClientAnchor.
		anchor.setArea((int)x1, (int)x2, (int)y1, (int)y2);

		switch (drawingType) {
		case 1: // shape
			drObj = null;

			switch (drawingTypeID) {
			// These are exactly the ids classifyShape returns: the four named kinds and 19 for any
			// other preset; any other id yields null.
			case 0:
			case 1:
			case 2:
			case 3:
			case 19:
				ShapeObject shape = new ShapeObject(dm, anchor, (short)drawingTypeID);
				shape.initialize();
				// With a group, the shape is reachable only as that group's child and is not added
				// to the sheet container.
				if (hasGroup)
					group.addChild(shape);
				else
					dm.add(shape);
				drObj = shape;
				break;

			default:
				drObj = null;
				break;
			}

			break;

		case 3: // picture
			PictureObject pic = new PictureObject(dm, anchor);
			// The picture starts with a PictureData that holds no image bytes; createPicture later
			// fills it from the blipFill part.
			PictureData pictureData = new PictureData(null, false);
			pic.setPictureData(pictureData);
			pic.initPicture();
			
			if (hasGroup)
				group.addChild(pic);
			else
				dm.add(pic);

			drObj = pic;
			break;

		case 4: // group
			// A group is always added to the sheet container, even if a group argument is passed;
			// createGroup passes null here.
			drObj = new ShapeGroup(dm, anchor);
			dm.add(drObj);
			break;

		default:
			drObj = null;
			break;
		}

		return drObj;
	}

	/**
	 * reads the drawings from the drawing part
	 */
	public void readDrawings(ZipPackage pack, PackageContext context, WorksheetImpl worksheet, String drawingsPath) {
		// drawingsPath is joined onto the xl/worksheets/ folder to form the drawing part's package
		// path, which gets a leading slash when the part is opened below.
		String fullPath = PathUtil.join("xl/worksheets/", drawingsPath);
		// read the drawing part.
		try {
			drawingsPath.lastIndexOf('/');
			String fileName = fullPath;
			fileName = PathUtil.fileName(fileName);
			// The relationship set is looked up by a slash plus the bare file name of the drawing
			// part, not by its folder path.
			String relsPath = "/" + fileName;
			RelationshipSet rs = PackageContext.relsFor(pack, relsPath);

			// now parse the drawing part.
			Document document = XmlUtil.parse(pack.getInputStream("/" + fullPath));
			Element doc = document.getDocumentElement();
			NodeList listElements = doc.getChildNodes();

			// Each element child of the root is an anchor or an AlternateContent wrapper holding
			// anchors; text and other non-element nodes are skipped.
			for (int i = 0, len = listElements.getLength(); i < len; i++) {
				if (listElements.item(i) instanceof Element) {
					Element element = (Element) listElements.item(i);
					if (element.getLocalName().equals("AlternateContent")) {
						NodeList childList = element.getChildNodes();
						// Every element child of the wrapper is scanned and each of its element
						// children dispatched, so anchors in all branches are read, not just one
						// branch.
						for (int l = 0, len2 = childList.getLength(); l < len2; l++) {
							if (childList.item(l) instanceof Element) {
								NodeList subChildList = ((Element) childList.item(l)).getChildNodes();
								for (int n = 0, len3 = subChildList.getLength(); n < len3; n++) {
									// read each anchor shape
									if (subChildList.item(n) instanceof Element)
										dispatchAnchor(pack, context, (Element) subChildList.item(n), worksheet, rs);
								}
							}
						}
					} else {
						dispatchAnchor(pack, context, element, worksheet, rs);
					}

				}
			}

		} catch (Exception e) {
			// An exception ends the scan: anchors already read stay on the worksheet, later ones
			// are not read, and the method returns normally after printing the stack trace.
			e.printStackTrace();
		}
	}

	public void dispatchAnchor(ZipPackage pack, PackageContext context, Element anchor, WorksheetImpl worksheet, RelationshipSet relationships)
			throws com.selnotia.util.InvalidArgumentException {
		// Element names are compared by local name, so the namespace prefix does not matter here;
		// any element other than the three anchor kinds is ignored.
		String anchorType = anchor.getLocalName();

		// they all supports the three.
		if (anchorType.equals("twoCellAnchor")) {
			readAnchorShape(pack, context, anchor, worksheet, relationships);
		} else if (anchorType.equals("oneCellAnchor")) {
			readAnchorShape(pack, context, anchor, worksheet, relationships);
		} else if (anchorType.equals("absoluteAnchor")) {
			readAnchorShape(pack, context, anchor, worksheet, relationships);

		}
	}

	/**
	 * The anchor's children are handled in document order, and the builders read clientRange,
	 * anchorOffsets and ext as they stand when the content element is reached, so from, to, pos
	 * and ext must come before it. A pic, graphicFrame or AlternateContent child ends the method,
	 * while grpSp, sp and cxnSp let the loop go on.
	 */
	private void readAnchorShape(ZipPackage pack, PackageContext context, Element anchor, WorksheetImpl worksheet, RelationshipSet relationships)
			throws com.selnotia.util.InvalidArgumentException {

		// use column and row range.
		DrawingObject object = null;

		// behaviour
		String behaviour = XmlUtil.getAttr(anchor, "editAs");
		// the anchor range from row/column
		clientRange.clear();
		// Both shared holders are cleared because readFromAnchor and readToAnchor set only the
		// fields of the parts present; without this a oneCellAnchor, which has no to element,
		// would keep the previous anchor's to values.
		this.anchorOffsets.clear();

		// oneCellAnchor
		Extent ext = new Extent();
		// absAnchor stays empty unless a pos element precedes ext, and the chart branch below
		// converts it to a cell range only when it is not empty.
		Bounds absAnchor = new Bounds();
		Point absStart = null;

		// read from child element.
		NodeList listElements = anchor.getChildNodes();
		for (int i = 0, len = listElements.getLength(); i < len; i++) {
			if (listElements.item(i) instanceof Element) {
				Element element = (Element) listElements.item(i);
				String elementName = element.getLocalName();				
				if (elementName.equals("from")) {
					readFromAnchor(clientRange, this.anchorOffsets, element);
				} else if (elementName.equals("to")) {
					readToAnchor(clientRange,this.anchorOffsets, element);
				} else if (elementName.equals("pos")) { // for absoluteAnchor
					int posX = XmlUtil.getIntAttr(element, "x");
					int posY = XmlUtil.getIntAttr(element, "y");
					absStart = new Point(posX, posY);
				} else if (elementName.equals("ext")) {// ext in absoluteAnchor
					ext.cx = XmlUtil.getIntAttr(element, "cx");
					ext.cy = XmlUtil.getIntAttr(element, "cy");
					// Example: pos x=100, y=200 followed by ext cx=300, cy=400 gives bounds 100,
					// 200, 400, 600; an ext read before pos leaves the bounds empty.
					if (absStart != null)
						absAnchor = new Bounds(absStart.x, absStart.y, absStart.x + ext.cx, absStart.y + ext.cy);
					continue; // continue and wait for the other part
				} else if (elementName.equals("pic")) {
					// The picture is placed from the range gathered so far; returning right away
					// means any later sibling, such as clientData, is not read.
					object = (PictureObject) createPicture(context, null, element, relationships, ext, behaviour, worksheet);
					((PictureObject) object).pictureFlag = true;
					return;
				} else if (elementName.equals("graphicFrame")) {
					// check what is contained,
					object = (ChartModel) createChartFrame(context, null, element, relationships, ext, behaviour, worksheet);
					// Only an absoluteAnchor with pos before ext reaches this branch: the chart's
					// layout turns the bounds into clientRange, replacing the anchor
					// createChartFrame already applied, and the chart's anchor is then set again.
					if (!absAnchor.isEmpty()) {
						try {
							((ChartModel) object).layout.getAbsolute().toAnchor(this.clientRange, absAnchor);
							if (ext.cx!=0&&ext.cy!=0){
								// Width and height are the EMU extent times this factor, truncated
								// by the cast: cx 1000000 gives width 104.
								double emu2dpi = 0.00010498687664041995;
								this.clientRange.width = (long)(ext.cx * emu2dpi);
								this.clientRange.height = (long)(ext.cy * emu2dpi);
								// With a non-zero ext, setting both flags makes editAsValue write
								// editAs="absolute" when this chart is saved; the other builders
								// clear fixedPosition instead, which gives "oneCell".
								this.clientRange.fixedSize = true;
								this.clientRange.fixedPosition = true;

							}
	                        ((ChartModel) object).setClientAnchor(this.clientRange);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return; // return here.
				} else if (elementName.equals("grpSp")) {
					// use the extent for group drawing
					object = createGroup(context, worksheet, element, ext, relationships);
				} else if (elementName.equals("sp") || elementName.equals("cxnSp")) {
					// check for geometry shape
					createSpShape(worksheet, null, relationships, element, ext, behaviour, false);					
				} else if (elementName.equals("AlternateContent")) {
					// for AlternateContent, use AlternateShape for storing
					// drawing
					object = worksheet.addGRObject((short) 1, 0.0, 0.0, 1.0, 1.0).getDrawing();
					((ShapeObject) object).layout.applyAnchor(this.clientRange, this.anchorOffsets);
					if (ext.cx!=0&&ext.cy!=0){
						double emu2dpi = 0.00010498687664041995;
						this.clientRange.width = (long)(ext.cx * emu2dpi);
						this.clientRange.height = (long)(ext.cy * emu2dpi);
						this.clientRange.fixedSize = true;
						this.clientRange.fixedPosition = false;
						this.clientRange.resolveSize(worksheet);	
						
					}
					((ShapeObject) object).setClientAnchor(this.clientRange);	
					// The AlternateContent child becomes a shape created by addGRObject with kind
					// 1, whose edit mode follows the anchor's editAs attribute; its content is
					// kept only as raw XML.
					applyEditAs(behaviour, object);
					// An identity transform serializes the element; its output begins with an XML
					// declaration, so only the text after the first "?>" is stored as the shape's
					// raw XML, which the writers can copy back unchanged.
					java.io.StringWriter writer = new java.io.StringWriter();
					try {						
						javax.xml.transform.dom.DOMSource domSource = new javax.xml.transform.dom.DOMSource(element);
						javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
						javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult(writer);
						transformer.transform(domSource, result);
						String fullRaw = writer.toString();
						((ShapeObject) object).setRawXml(fullRaw.substring(fullRaw.indexOf("?>") + 2));
					} catch (Exception e) {
						e.printStackTrace();
					}					 
					return;
				} else if (elementName.equals("clientData")) {
					// for clientData, nothing
				}
			}
		}
	}

	/**
	 * read the "from" anchor
	 */
	private void readFromAnchor(ClientAnchor clientRange, AnchorOffsets anchorOffsets, Element from) {
		// Cell indices go to clientRange and in-cell offsets to anchorOffsets; writeFromAnchor
		// later writes the same four values back in col, colOff, row, rowOff order.
		CellPosition pos = new CellPosition();
		CellPosition off = new CellPosition();
		readCellOffsets(pos, off, from);
		clientRange.setFromColumn(pos.column);
		clientRange.setFromRow(pos.row);
        anchorOffsets.fromColOffset = off.column;
		anchorOffsets.fromRowOffset = off.row;
	}

	/**
	 * read the "to" anchor
	 */
	private void readToAnchor(ClientAnchor clientRange, AnchorOffsets anchorOffsets, Element to) {
		CellPosition pos = new CellPosition();
		CellPosition off = new CellPosition();
		readCellOffsets(pos, off, to);
		clientRange.setToColumn(pos.column);
		clientRange.setToRow(pos.row);
		anchorOffsets.toColOffset = off.column;
		anchorOffsets.toRowOffset = off.row;
	}

	/**
	 * read shared from and to
	 * 
	 * @param pos
	 *            the cell position (column and row)
	 * @param off
	 *            the offset in the cell
	 * @param anchorPart
	 *            part of the xml file
	 */
	private void readCellOffsets(CellPosition pos, CellPosition off, Element anchorPart) {
		// read the attributes from the xml.
		pos.column = Integer.parseInt(XmlUtil.getText(XmlUtil.getChild(anchorPart, "xdr:col")));
		// Children are found by their xdr-prefixed qualified names, and Integer.parseInt throws
		// NumberFormatException on text that is not a whole number; that exception reaches the
		// catch in readDrawings and ends the read of the remaining anchors.
		off.column = Integer.parseInt(XmlUtil.getText(XmlUtil.getChild(anchorPart, "xdr:colOff")));
		pos.row = Integer.parseInt(XmlUtil.getText(XmlUtil.getChild(anchorPart, "xdr:row")));
		off.row = Integer.parseInt(XmlUtil.getText(XmlUtil.getChild(anchorPart, "xdr:rowOff")));
	}

	private DrawingObject createChartFrame(PackageContext context, ShapeGroup parentGroup, Element elem, RelationshipSet rels, Extent ext, String editType,
			WorksheetImpl worksheet) throws com.selnotia.util.InvalidArgumentException {
		// The chart is added to its group or to the sheet container before any child is read, so
		// it stays there even if reading its chart part fails.
		ChartModel drawObj = new ChartModel(worksheet, new ClientAnchor());
		if (parentGroup != null) {
			parentGroup.addChild(drawObj);
		} else {
			SheetDrawing dm = worksheet.getDrawingMain();
			dm.add(drawObj);
		}

		try {
			// Errors while placing the anchor are printed and passed over, and the children are
			// still read.
			drawObj.layout.applyAnchor(this.clientRange, this.anchorOffsets);
			if (ext.cx!=0&&ext.cy!=0){
				double emu2dpi = 0.00010498687664041995;
				this.clientRange.width = (long)(ext.cx * emu2dpi);
				this.clientRange.height = (long)(ext.cy * emu2dpi);
				this.clientRange.fixedSize = true;
				this.clientRange.fixedPosition = false;
				this.clientRange.resolveSize(worksheet);
				
			}
			drawObj.setClientAnchor(this.clientRange);	
			applyEditAs(editType, drawObj);					
		} catch (Exception e) {
			e.printStackTrace();
		}
		NodeList listElements = elem.getChildNodes();
		for (int i = 0, len = listElements.getLength(); i < len; i++) {
			if (listElements.item(i) instanceof Element) {
				Element element = (Element) listElements.item(i); 
				String elementName = element.getLocalName();
				if (elementName.equals("nvGraphicFramePr")) {
					readNvProps(drawObj, element, rels);
				} else if (elementName.equals("xfrm")) {
					new ShapeProperties(this).readXfrm(drawObj, element);
				} else if (elementName.equals("graphic")) {
					// Only a graphicData holding a chart element is followed; other graphic
					// content leaves the frame without chart data.
					Element gd = XmlUtil.findChild(element, "graphicData");
					if (gd != null) {
						Element chart = XmlUtil.findChild(gd, "chart");
						if (chart != null) {
							String rid = XmlUtil.getAttr(chart, "r:id");
							// The chart's r:id is resolved through the drawing part's
							// relationships, and ChartReader reads the normalized target from the
							// package.
							String uri = rels.getById(rid).getTarget();
							new ChartReader().read(context, drawObj, context.pkg, Packager.normalize(uri));
							// Images are loaded only after ChartReader has run, since they come
							// from the relationship sets held on the chart's worksheet.
							loadLinkedImages(context, drawObj.getWorksheet());
						}
					}				 
				}
			}
		}
		return drawObj;
	}

	/**
	 * Load the images that are linked to a chart
	 * 
	 * @param c
	 *            the chart
	 */
	private void loadLinkedImages(PackageContext context, Worksheet c) {		
		// Main relationships and user-shape relationships are handled the same way; a null or
		// empty set is skipped.
		RelationshipSet main = c.rels;
		List<Relationship> imageRelList;
		if (main != null && main.size() > 0) {
            imageRelList = main.getByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
            loadImageParts(context, c, imageRelList, false);
            Relationship rel;
    		Hashtable rh = main.getAll();
    		Iterator rci = rh.keySet().iterator();
    		String rid;
    		while (rci.hasNext()) {
    			rid = (String) rci.next();
    			rel = (Relationship) rh.get(rid);
    			Packager.resolve("xl/drawings", rel.getTarget());
    		}			
		}

		RelationshipSet userShapes = c.userShapeRels;
    	if (userShapes != null && userShapes.size() > 0) {
        	imageRelList = userShapes.getByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
            // User-shape images are loaded with the flag set, so their picture keys get the
            // UserShape prefix and cannot collide with the main image ids.
            loadImageParts(context, c, imageRelList, true);
            Relationship rel;
    		Hashtable rh = userShapes.getAll();
    		Iterator rci = rh.keySet().iterator();
    		String rid;
    		while (rci.hasNext()) {
    			rid = (String) rci.next();
    			rel = (Relationship) rh.get(rid);
    			Packager.resolve("xl/drawings", rel.getTarget());
    		}			
    	}				
	}

	/**
	 * Load all images in a List
	 * 
	 * @param c
	 *            the chart
	 * @param imageRels
	 *            the relationships
	 */
	private void loadImageParts(PackageContext context, Worksheet c, List<Relationship> imageRels, boolean userSahpeFlag) {
		// For each image relationship the bytes are read from the part under xl/charts/, and
		// workbook.drawingState.findOrAdd returns the pooled PictureData, so equal images from
		// several charts share one object. Example: a user-shape relationship rId3 is stored under
		// the key UserShaperId3, the same key relinkImages builds when writing.
		if (imageRels.size() > 0) {
			Iterator it = imageRels.iterator();
			Relationship rel;
			while (it.hasNext()) {
				rel = (Relationship) it.next();
				String partName = PathUtil.join("xl/charts/", rel.getTarget());
				byte[] data = context.readBytes(partName);
				PictureData newPicData = new PictureData(data);
				// new picture data; but it should match the exist one.
				PictureData oldPicData = (PictureData) workbook.drawingState.findOrAdd(newPicData);
				// The EMF flag goes on the pooled object, so it applies to every picture sharing
				// that data; it is decided by the part name's ending.
				if (partName.endsWith("emf"))
					oldPicData.setEmf(true);
				if (userSahpeFlag)
					c.pictures.put("UserShape" + rel.getId(), oldPicData);
				else					
					c.pictures.put(rel.getId(), oldPicData);
			}

		}
	}

	private DrawingObject createPicture(PackageContext context, ShapeGroup parentGroup, Element elem, RelationshipSet rels, Extent ext, String editType,
			WorksheetImpl worksheet) throws com.selnotia.util.InvalidArgumentException {
		// The picture is created through createShape, so it joins the given group or, without one,
		// the sheet container before its anchor is applied.
		PictureObject drawObj = (PictureObject) createShape(worksheet, parentGroup, 3, -1, 0, 0, 1, 1);
		String embedID = null;

        try {
			drawObj.layout.applyAnchor(this.clientRange, this.anchorOffsets);
			if (ext.cx!=0&&ext.cy!=0){
				double emu2dpi = 0.00010498687664041995;
				this.clientRange.width = (long)(ext.cx * emu2dpi);
				this.clientRange.height = (long)(ext.cy * emu2dpi);
				this.clientRange.fixedSize = true;
				this.clientRange.fixedPosition = false;
				this.clientRange.resolveSize(worksheet);
				
			}
			drawObj.setClientAnchor(this.clientRange);	
			applyEditAs(editType, drawObj);
            
            
            // A macro attribute is copied only when present; writePic writes it back only when it
            // is non-empty.
            String macro = XmlUtil.getAttr(elem, "macro");
            if (macro != null) {
                drawObj.macro = macro;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }		
		NodeList listElements = elem.getChildNodes();
		for (int i = 0, len = listElements.getLength(); i < len; i++) {
			if (listElements.item(i) instanceof Element) {
				Element element = (Element) listElements.item(i); 
				String elementName = element.getLocalName();
				if (elementName.equals("nvPicPr")) {
					readNvProps(drawObj, element, rels);
				} else if (elementName.equals("spPr")) {
					// Shape Properties: xfrm
					ShapeProperties shapeProps = new ShapeProperties(this);
					// Only xfrm and prstGeom are read from spPr here, which matches what
					// writePicSpPr writes back.
					Element xfrmElem = XmlUtil.findChild(element, "xfrm");
					if (xfrmElem != null) {
						shapeProps.readXfrm(drawObj, xfrmElem);
					}
					// prstGeom
					Element prstGeomElem = XmlUtil.findChild(element, "prstGeom");
					if (prstGeomElem != null) {
						shapeProps.readPresetGeometry(drawObj, prstGeomElem);
					}
				} else if (elementName.equals("blipFill")) {					
					Element blip = XmlUtil.findChild(element, "blip");
					if (blip != null) {
						// The embed id is read by namespace URI, so any prefix bound to the
						// relationships namespace is accepted.
						embedID = XmlUtil.getAttrNS(blip, "embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
					}
					if (embedID != null) {
						String embedPartRel = rels.getById(embedID).getTarget();
						// read the embed part to the picture.
						try {
							// now read the picture path.
							String embedPath = PathUtil.join("xl/drawings/", embedPartRel);
							InputStream embedStream = context.pkg.getInputStream('/' + embedPath);

							int embedLen = embedStream.available();
							byte[] embedData = new byte[embedLen];
							int readLenth = 0;
							// read may return fewer bytes than requested, so the loop repeats from
							// the current offset until the array is full or read returns -1 at end
							// of stream.
							for (int readLen = 0; readLen < embedLen; readLen += readLenth) { // read all of the bytes.
								readLenth = embedStream.read(embedData, readLen, embedLen - readLen); 
								if (readLenth < 0)
									break;
								continue;
							} 
							embedStream.close();
     
							// set with the picture.
							drawObj.setImageData(embedData);
							PictureData pictData = drawObj.getPictureData();
							pictData.setData(embedData);
							if (embedPath.endsWith("emf"))
								pictData.setEmf(true);							 
						} catch (Exception e) {
						}
					}
				} // end of blipFill						
			}
		}
		return drawObj;
	}

	/**
	 * A null editType leaves the object's setting untouched; any other text sets a mode, compared
	 * without case, and unrecognized text, including the empty string createGroup passes for its
	 * children, falls back to TWO_CELL.
	 */
	void applyEditAs(String editType, DrawingObject object) throws com.selnotia.util.InvalidArgumentException {		
		if (editType != null) {
			EditAsSetting setting = object.getEditAs();
			EditAsSetting.EditAS editas = EditAsSetting.TWO_CELL;
			if (editType.equalsIgnoreCase("oneCell")) {
				editas = EditAsSetting.ONE_CELL;
			} else if (editType.equalsIgnoreCase("twoCell")) {
				editas = EditAsSetting.TWO_CELL;
			} else if (editType.equalsIgnoreCase("absolute")) {
				editas = EditAsSetting.ABSOLUTE;
			}
			setting.setMode(editas);
			object.setEditAs(setting);
			 
		}
	}
	
	// Drawing shape type
	private static int RECT_SHAPE = 0; 
	/**
	 * These kind ids are what classifyShape returns besides 19 for other presets; createShape
	 * accepts them, writeCNvSpPr treats 3 as a text box, and the writers rebuild XML from the
	 * model only for these four kinds.
	 */
	private static int ELLIPSE_SHAPE = 1;
	private static int LINE_SHAPE = 2; 	
	private static int TEXT_BOX_SHAPE = 3;
	
	/**
	 * A cNvSpPr with txBox="1" wins over the geometry, so a text box drawn as a rect still
	 * classifies as TEXT_BOX_SHAPE. Lookups use the xdr and a prefixes; a cxnSp has nvCxnSpPr
	 * rather than nvSpPr, so only its geometry is checked. A missing spPr or prstGeom, or any
	 * other preset, gives 19.
	 */
	private int classifyShape(Element shapeElement) {

		Element nvSpPr = XmlUtil.getChild(shapeElement, "xdr:nvSpPr"); // nvSpPr for check if textbox
		if (nvSpPr != null) {
			Element cNvSpPr = XmlUtil.getChild(nvSpPr, "xdr:cNvSpPr"); 
			if (cNvSpPr != null) {
							
				if (XmlUtil.hasAttr(cNvSpPr, "txBox") && XmlUtil.getAttr(cNvSpPr, "txBox").equalsIgnoreCase("1")) {
					return TEXT_BOX_SHAPE;
				}
			}
		}
		
		Element spPr = XmlUtil.getChild(shapeElement, "xdr:spPr");
		if (spPr != null) {
			Element prstGeom = XmlUtil.getChild(spPr, "a:prstGeom");
			if (prstGeom != null) {
				if (XmlUtil.hasAttr(prstGeom, "prst")) {
					String prst = XmlUtil.getAttr(prstGeom, "prst");
					if (prst.equalsIgnoreCase("line")) {
						return LINE_SHAPE;
					} else if (prst.equalsIgnoreCase("rect")) {
						return RECT_SHAPE;
					} else if (prst.equalsIgnoreCase("ellipse")) {
						return ELLIPSE_SHAPE;
					}
				}
			}
		}

		return 19; // any other shape
	}

	/**
	 * The non-visual containers are tried in a fixed order and the first whose cNvPr has an id
	 * supplies it; -1 means none did.
	 */
	private int findShapeId(Element element) {
		int cNvPrId = readCNvPrId(XmlUtil.findChild(element, "nvSpPr"));
		if (cNvPrId != -1) {
			return cNvPrId;
		}

		cNvPrId = readCNvPrId(XmlUtil.findChild(element, "nvCxnSpPr"));
		if (cNvPrId != -1) {
			return cNvPrId;
		}

		cNvPrId = readCNvPrId(XmlUtil.findChild(element, "nvGraphicFramePr"));
		if (cNvPrId != -1) {
			return cNvPrId;
		}
		
		cNvPrId = readCNvPrId(XmlUtil.findChild(element, "nvPicPr"));
		if (cNvPrId != -1) {
			return cNvPrId;
		}
		
		cNvPrId = readCNvPrId(XmlUtil.findChild(element, "nvGrpSpPr"));
		if (cNvPrId != -1) {
			return cNvPrId;
		}
		 
		return cNvPrId;
	}

	/**
	 * Returns -1 for a null container, a missing cNvPr, or a cNvPr without an id attribute.
	 */
	private int readCNvPrId(Element nvPr) {
		if (nvPr != null) {
			Element cNvPr = XmlUtil.findChild(nvPr, "cNvPr");
			if (cNvPr != null && XmlUtil.hasAttr(cNvPr, "id")) {
				return XmlUtil.getIntAttr(cNvPr, "id");
			}
		}
		return -1;
	}

	/**
	 * Create a group graphic object from a group XML nodes
	 */
	private DrawingObject createGroup(PackageContext packageContext, WorksheetImpl worksheet, Element e, Extent ext, RelationshipSet rels)
			throws com.selnotia.util.InvalidArgumentException {// anchor attribute for group shape
		ShapeGroup groupObj = null;
		// The group joins the sheet container; the children read below use the same clientRange
		// and anchorOffsets as the group, since elements inside grpSp carry no anchor of their
		// own.
		groupObj = (ShapeGroup) createShape(worksheet, null, 4, -1, 0, 0, 1, 1);
		groupObj.pictureFlag = true;
		groupObj.layout.applyAnchor(this.clientRange, this.anchorOffsets);	
		if (ext.cx!=0&&ext.cy!=0){
			double emu2dpi = 0.00010498687664041995;
			this.clientRange.width = (long)(ext.cx * emu2dpi);
			this.clientRange.height = (long)(ext.cy * emu2dpi);
			this.clientRange.fixedSize = true;
			this.clientRange.fixedPosition = false;
			this.clientRange.resolveSize(worksheet);
			
		}
		groupObj.setClientAnchor(this.clientRange);	
		 
		NodeList listElements = e.getChildNodes();
		for (int i = 0, len = listElements.getLength(); i < len; i++) {
			if (listElements.item(i) instanceof Element) {
				Element element = (Element) listElements.item(i); 
				String elementName = element.getLocalName();
				if (elementName.equals("nvGrpSpPr")) {
					readNvProps(groupObj, element, rels);
				} else if (elementName.equals("grpSpPr")) {
					Element xfrm = XmlUtil.findChild(element, "xfrm");
					if (xfrm != null) {
						new ShapeProperties(this).readXfrm(groupObj, xfrm);
					}
				} else if (elementName.equals("pic")) {
					// Pictures and chart frames inside the group get the anchor's ext and an empty
					// edit type, which applyEditAs turns into TWO_CELL; shapes get a new Extent
					// and a null behaviour, which leaves their edit setting unchanged.
					PictureObject obj = (PictureObject) createPicture(packageContext, groupObj, element, rels, ext, "", worksheet);
					obj.pictureFlag = true;
				} else if (elementName.equals("graphicFrame")) {
					ChartModel obj = (ChartModel) createChartFrame(packageContext, groupObj, element, rels, ext, "", worksheet);
				} else if (elementName.equals("sp") || elementName.equals("cxnSp")) {
					createSpShape(worksheet, groupObj, rels, element, new Extent(), null, true);
				} else if (elementName.equals("AlternateContent")) {
					// An AlternateContent inside a group creates no object; it is only reported on
					// standard output.
					System.out.println("Grp - AlternateContent");
				}
			}
		}
		return groupObj;
	}

	private void createSpShape(WorksheetImpl worksheet, ShapeGroup groupObj, RelationshipSet relationships, Element spElem, Extent ext, String behaviour,
			boolean fromGroup) throws com.selnotia.util.InvalidArgumentException {
		// Every sp or cxnSp becomes a ShapeObject and keeps its full XML as raw text; the kind
		// decides whether the model is filled in as well.
		int shapeType = classifyShape(spElem);

		DrawingObject object = createShape(worksheet, groupObj, 1, shapeType, 0, 0, 1, 1);
		 
		((ShapeObject) object).layout.applyAnchor(this.clientRange, this.anchorOffsets);
		if (ext.cx!=0&&ext.cy!=0){
			double emu2dpi = 0.00010498687664041995;
			this.clientRange.width = (long)(ext.cx * emu2dpi);
			this.clientRange.height = (long)(ext.cy * emu2dpi);
			this.clientRange.fixedSize = true;
			this.clientRange.fixedPosition = false;
			this.clientRange.resolveSize(worksheet);
			
		}
		((ShapeObject) object).setClientAnchor(this.clientRange);	
		applyEditAs(behaviour, object);
				  
		java.io.StringWriter writer = new java.io.StringWriter();
		try {						
			javax.xml.transform.dom.DOMSource domSource = new javax.xml.transform.dom.DOMSource(spElem);
			javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
			javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult(writer);
			transformer.transform(domSource, result);
			String fullRaw = writer.toString();
			((ShapeObject) object).setRawXml(fullRaw.substring(fullRaw.indexOf("?>") + 2));
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		
		// For the four modelled kinds the properties are read and pictureFlag is set, which makes
		// the writers rebuild the XML from the model; other shapes keep only the raw XML and an id
		// taken from whichever non-visual container has one.
		if (shapeType == RECT_SHAPE || shapeType == ELLIPSE_SHAPE || shapeType == LINE_SHAPE || shapeType == TEXT_BOX_SHAPE) {
			readShapeProps(object, spElem, relationships);
			object.pictureFlag = true;
		} else if (object.pictureFlag == null || object.pictureFlag == false) {
			int shapeID = findShapeId(spElem);
			object.idInfo().setId(shapeID);
		}
	}

	private void readShapeProps(DrawingObject object, Element element, RelationshipSet relationships) {
        // macro and textlink are copied only when present; writeSp always writes both, using an
        // empty string when unset.
        String macro = XmlUtil.getAttr(element, "macro");
        if (macro != null) {
            object.macro = macro;
        }		
        String textLink = XmlUtil.getAttr(element, "textlink");
		if (textLink != null) {
			object.textLink = textLink;
		}
		
		NodeList listElements = element.getChildNodes();
		for (int i = 0, len = listElements.getLength(); i < len; i++) {
			if (listElements.item(i) instanceof Element) {
				Element e = (Element) listElements.item(i); 
				String elementName = e.getLocalName();
				// nvCxnSpPr is read like nvSpPr, so connectors get their id, name, link and other
				// non-visual data the same way.
				if (elementName.equals("nvSpPr") || elementName.equals("nvCxnSpPr")) {					
					readNvProps(object, e, relationships);
				} else if (elementName.equals("spPr")) {
					readSpPr(object, e);
				} else if (elementName.equals("txBody")) {
					readTxBody(object, e);
				}				
			}
		}

	}

	private void readTxBody(DrawingObject object, Element txBody) {
		// Existing text is cleared before the body is applied, so reading a txBody replaces the
		// text rather than adding to it.
		object.clearText();
		TextBox txBodyProps = object.textBody.getBodyProps();
		new TextBodyReader(workbook, this.packager).applyTextBody(txBodyProps, txBody);				
	}

	/** non visual properties for drawing object **/
	private void readNvProps(DrawingObject object, Element nv, RelationshipSet relationships) {
		// cNvSpPr, cNvGrpSpPr and cNvCxnSpPr all go to readCNvSpPr, which reads nothing.
		NodeList listElements = nv.getChildNodes();
		for (int i = 0, len = listElements.getLength(); i < len; i++) {
			if (listElements.item(i) instanceof Element) {
				Element element = (Element) listElements.item(i); 
				String elementName = element.getLocalName();
				if (elementName.equals("cNvPr")) {
					readCNvPr(object, element, relationships);
				} else if (elementName.equals("cNvSpPr")) {
					readCNvSpPr(object, element);
				} else if (elementName.equals("cNvGrpSpPr")) {
					readCNvSpPr(object, element);
				} else if (elementName.equals("cNvCxnSpPr")) {
					readCNvSpPr(object, element);
				} else if (elementName.equals("cNvPicPr")) {
					readCNvPicPr(object, element);
				} else if (elementName.equals("cNvGraphicFramePr")) {
					readCNvGraphicFramePr(object, element);
				}				
			}
		}
	}

	/** common non visual properties for drawing object **/
	private void readCNvPr(DrawingObject object, Element cNvPr, RelationshipSet rels) {

		DrawingObject.IdInfo idInfo = object.idInfo();

		if (XmlUtil.hasAttr(cNvPr, "id")) {
			idInfo.setId(XmlUtil.getIntAttr(cNvPr, "id"));
		}
		if (XmlUtil.hasAttr(cNvPr, "name")) {
			idInfo.setName(XmlUtil.getAttr(cNvPr, "name"));
		}
		if (XmlUtil.hasAttr(cNvPr, "hidden")) {
			object.hidden = XmlUtil.getBooleanAttr(cNvPr, "hidden");
		}
		if (XmlUtil.hasAttr(cNvPr, "descr")) {
			object.description = XmlUtil.getAttr(cNvPr, "descr");
		}
		// The hlinkClick child is found by its a-prefixed name, while its id is read by namespace
		// URI.
		Element hlinkClick = XmlUtil.getChild(cNvPr, "a:" + "hlinkClick");

		if (hlinkClick != null) {
			String rid = XmlUtil.getAttrNS(hlinkClick, "id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			String tooltip = XmlUtil.getAttr(hlinkClick, "tooltip");
			String target = rels.getById(rid).getTarget();
			int linkType = -1;
			if (target.startsWith("#")) {
				target = target.substring(1);
				linkType = 0;
			} else if (target.startsWith("file:///")) {
				target = target.substring("file:///".length());
				linkType = 3;
			} else if (target.startsWith("mailto:") || target.indexOf("://") >= 0) {
				linkType = 1;
			} else {
				linkType = 4;
			}
			object.linkTarget = target;
			object.linkType = linkType;
			object.linkTooltip = tooltip;
		}

	}

	// nothing is read from the non-visual shape properties
	private void readCNvSpPr(DrawingObject object, Element cNvSpPr) {
	}

	/**
	 * The object is cast to PictureObject; of the callers of readNvProps, only createPicture
	 * passes an nvPicPr, the element that holds cNvPicPr.
	 */
	private void readCNvPicPr(DrawingObject object, Element cNvPicPr) {
		// cNvPicPr
		PictureObject pic = (PictureObject) object;
		PictureObject.Locks locks = pic.getLocks();
		if (XmlUtil.hasAttr(cNvPicPr, "preferRelativeResize")) {
			locks.setPreferRelativeResize(XmlUtil.getBooleanAttr(cNvPicPr, "preferRelativeResize"));
		}
		Element picLocks = XmlUtil.findChild(cNvPicPr, "picLocks");
		if (picLocks != null) {
			if (XmlUtil.hasAttr(picLocks, "noChangeAspect")) {
				locks.setNoChangeAspect(XmlUtil.getBooleanAttr(picLocks, "noChangeAspect"));
			}
		}
		// The extLst element is kept as raw XML without its declaration, and writeCNvPicPr writes
		// it back as a fragment.
		Element extLstNode = XmlUtil.findChild(cNvPicPr, "extLst");
		if (extLstNode != null) {
			java.io.StringWriter writer = new java.io.StringWriter();		
			try {						
				javax.xml.transform.dom.DOMSource domSource = new javax.xml.transform.dom.DOMSource(extLstNode);
				javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
				javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult(writer);
				transformer.transform(domSource, result);
				String fullRaw = writer.toString();
				pic.extLst = fullRaw.substring(fullRaw.indexOf("?>") + 2);
			} catch (Exception e) {
			e.printStackTrace();
			}
		}
	}

	private void readCNvGraphicFramePr(DrawingObject object, Element cNvGraphicFramePr) {
		// Non-chart objects return unchanged, so frame locks are kept only for charts.
		if (!(object instanceof ChartModel)) {
			return;
		}
		ChartModel c = (ChartModel) object;
		Element graphicLocks = XmlUtil.findChild(cNvGraphicFramePr, "graphicFrameLocks");
		if (graphicLocks != null) {
			if (XmlUtil.hasAttr(graphicLocks, "noGrp")) {
				c.noGroup = XmlUtil.getBooleanAttr(graphicLocks, "noGrp");
			}
		}
	}

	private void readSpPr(DrawingObject object, Element spPr) {
		new ShapeProperties(this).readShapeProperties(object, spPr);
	}

	/**
	 * Read the style information from an element from the drawing part
	 */
	public int readStyle(DrawingObject drObj, Element e) {
		// colorRgb is the RGB FillReader resolves for the element; an alpha modifier given in
		// 1/100000 sets the opacity, so 50000 gives 0.5, while alpha 0 or no alpha leaves the
		// opacity as it was.
		DrawingObject.IdInfo idInfo = drObj.idInfo();
		int colorRgb = 0;

		FillReader styleRead = new FillReader();
		ColorInfo colorInfo = styleRead.readColor(e, packager, workbook);
		colorRgb = colorInfo.getRgb();
		int alpha = 0;
		if (colorInfo.modifiers.containsKey(ColorModifier.alpha)) {
			alpha = (Integer) colorInfo.modifiers.get(ColorModifier.alpha);
			if (alpha != 0) {
				// the alpha value is given in 1/100000
				idInfo.setOpacity(alpha / 100000.0);
			}
		}

		return colorRgb;

	}
	
	
	/**  Drawing writer  **/
	
	PackageContext context;

	protected Packager packager;

	public void writeDrawing(ZipPackage pkg, PackageContext context, WorksheetImpl worksheet) throws IOException, com.selnotia.util.InvalidArgumentException {
		this.context= context;		
		// The part name is looked up in drawingPaths by the sheet index as a string, and the whole
		// drawing is built in a StringWriter and written in one piece at the end.
		OutputStream outStream = pkg.createPart((String)context.drawingPaths.get(String.valueOf(context.sheetIndex)), "application/vnd.openxmlformats-officedocument.drawing+xml");
			    
		java.io.StringWriter sw = new java.io.StringWriter();
		XmlWriter tempWriter = new XmlWriter(sw);
		tempWriter.writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		tempWriter.startElement(("xdr:wsDr"));	
		tempWriter.attribute("xmlns:xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");	 
		tempWriter.attribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");	 
		tempWriter.attribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");		
		// Every drawing object's own relationships are copied into context.rels under their
		// original ids before anything is written, so ids already carried by an object, such as
		// those in preserved raw XML, still name the same targets.
		int dCnt = worksheet.getDrawingMain().getCount();		
		for (int i=0;i<dCnt;i++){		 
			RelationshipSet dr = worksheet.getDrawingMain().get(i).relations;
			if (dr != null && dr.size() > 0) {
				for (Iterator it=dr.idIterator();it.hasNext();){
					String rid = (String)it.next();
					Relationship r = dr.getRelationship(rid);					 
					context.rels.put(r.getId(), new Relationship(r)); 
				}				
			}
		} 
		
		for (int i =0;i<dCnt;i++){
			DrawingObject drObj = worksheet.getDrawingMain().get(i);
			// Skipped objects are left out entirely.
			if (drObj.isSkipped()){
				continue;
			}
			if (drObj instanceof ShapeObject) { // write non-pic sp shape 
				// A ShapeObject with kind 4 writes nothing.
				if (drObj.kind!= 4){
					ShapeObject shapeObject = (ShapeObject) drObj;
					int shapeType = shapeObject.kind;
					String fullRaw = shapeObject.getRawXml();								
					// The choice order is: a modelled shape is rebuilt from its properties;
					// otherwise stored raw XML is written unless the workbook sets ignoreRawXml;
					// otherwise one of the four known kinds is rebuilt; any other shape is
					// dropped.
					if (shapeObject.pictureFlag!=null&&shapeObject.pictureFlag){	
						writeShapeAnchor(drObj, tempWriter);
										 
				    } else if ((fullRaw != null)&&!this.workbook.ignoreRawXml) {
				    	writeTextAnchor(drObj, tempWriter ,fullRaw );
				    } else if (shapeType == RECT_SHAPE || shapeType == ELLIPSE_SHAPE || shapeType == LINE_SHAPE || shapeType == TEXT_BOX_SHAPE) {
						writeShapeAnchor(drObj, tempWriter );
					} else {
						continue;
					}								
				}
			}
			else if (drObj instanceof ShapeGroup) {
				ShapeGroup groupObject = (ShapeGroup) drObj; 				
				writeGroupAnchor(groupObject, tempWriter, context);				
			  }
			else if (drObj instanceof PictureObject) { // writes the drawing picture object!	 	
				PictureObject pictureObject= (PictureObject) drObj;								
				writePictureAnchor(pictureObject, tempWriter, context);
			  }
			else if (drObj instanceof ChartModel) {		 
				ChartModel chartObject= (ChartModel) drObj;
				
			    // The chart part is queued in the context here, and its relationship id is written
			    // into the graphic frame.
			    writeChartAnchor(chartObject, tempWriter, context);			
			}
			
		}			
		tempWriter.endElement();
		outStream.write(sw.toString().getBytes("UTF-8"));		
		
		// write out rel xml files for charts
	    writeChartRels(context);
		
		context.complete();
	}
	 
	/**
	 * Groups are always written as twoCellAnchor, with editAs derived from the group's anchor
	 * flags.
	 */
	private void writeGroupAnchor(ShapeGroup groupObject, XmlWriter tempWriter, PackageContext context) {				
		tempWriter.startElement("xdr:twoCellAnchor"); 
		tempWriter.attribute("editAs", editAsValue(groupObject), "twoCell");
		writeAnchor(groupObject, tempWriter);
		writeGroupContents(groupObject, tempWriter,context);		
		writeClientData(groupObject, tempWriter);
		tempWriter.endElement();		
	}		
		
	/**
	 * Children follow the same selection rules as the top level, except that raw XML is written
	 * without an anchor around it and pictures and charts are written as bare pic and graphicFrame
	 * elements inside the grpSp.
	 */
	private void writeGroupContents(ShapeGroup groupObject, XmlWriter tempWriter, PackageContext context) {		
		int cnt = groupObject.getChildCount();	
		tempWriter.startElement("xdr:grpSp");
		writeNvGrpSpPr(groupObject, tempWriter);
		writeGrpSpPr(groupObject, tempWriter);		 
		for (int i = 0; i < cnt; i++) {
			DrawingObject drObj = groupObject.getChild(i);
			if (drObj.isSkipped()){
				continue;
			}
			if (drObj instanceof ShapeObject) { // update non-pic sp shape
				if (drObj.kind == 4) {
					continue;
				}
				ShapeObject shapeObject = (ShapeObject) drObj;
				int shapeType = shapeObject.kind;
				String fullRaw = shapeObject.getRawXml();								
			    if (shapeObject.pictureFlag!=null&&shapeObject.pictureFlag){	
			    	 writeSp(drObj, tempWriter);
			    } else if ((fullRaw != null)&&!this.workbook.ignoreRawXml) {
			    	tempWriter.writeRaw(fullRaw);
			    } else if (shapeType == RECT_SHAPE || shapeType == ELLIPSE_SHAPE || shapeType == LINE_SHAPE || shapeType == TEXT_BOX_SHAPE) {
			    	writeSp(drObj, tempWriter);
			    } else {
			    	continue;
			    }
			}
			if (drObj instanceof ShapeGroup) {
				ShapeGroup groupObject2 = (ShapeGroup) drObj; 				
				writeGroupAnchor(groupObject2, tempWriter,context);				
			}
			else if (drObj instanceof PictureObject) { // writes the drawing picture object!	 	
				PictureObject pictureObject= (PictureObject) drObj;								
				writePicture(pictureObject, tempWriter,context);
			}  
			else if (drObj instanceof ChartModel) {		 
				ChartModel chartObject= (ChartModel) drObj;				
				// A chart in a group is queued like a top-level chart, and its relationship id
				// goes into the graphic frame.
				String chartPath = writeChartPart(context, chartObject);
				writeGraphicFrame(tempWriter, chartObject, chartPath, context);							
			} 
		}
		tempWriter.endElement();		
	}
		
	private void writeShapeAnchor(DrawingObject drObj, XmlWriter tempWriter) {		
		tempWriter.startElement("xdr:twoCellAnchor");
		tempWriter.attribute("editAs", editAsValue(drObj), "twoCell");
		writeAnchor(drObj, tempWriter);
		writeSp(drObj, tempWriter);
		writeClientData(drObj, tempWriter);
		tempWriter.endElement();
	}	
										
	private void writeSp(DrawingObject drObj, XmlWriter tempWriter) {
		tempWriter.startElement("xdr:sp");
		String macro = drObj.macro != null ? drObj.macro : ""; 
		tempWriter.attribute("macro", macro);
		String textLink = drObj.textLink != null ? drObj.textLink : "";
		tempWriter.attribute("textlink", textLink);
		writeNvSpPr(drObj, tempWriter);
		writeSpPr(drObj, tempWriter);
		// Text is written only when hasText is true, after the non-visual and shape properties.
		if (drObj.hasText()){
		    writeTextBody(drObj, tempWriter);
		}
		tempWriter.endElement();
	}
	
	/**
	 * The stored fragment is copied unchanged between the anchor and clientData, so changes made
	 * to the model's properties do not reach the output for this object.
	 */
	private void writeTextAnchor(DrawingObject drObj, XmlWriter tempWriter , String fullRaw) { 		
		tempWriter.startElement("xdr:twoCellAnchor");
		tempWriter.attribute("editAs", editAsValue(drObj), "twoCell");
		writeAnchor(drObj, tempWriter);
		tempWriter.writeRaw(fullRaw);
		writeClientData(drObj, tempWriter);
		tempWriter.endElement();
	}

	/**
	 * Example: a shape read with a non-zero ext has fixedSize true and fixedPosition false and is
	 * written as oneCell; an absolute chart with both flags set is written as absolute; no anchor,
	 * or fixedSize false, gives twoCell.
	 */
	private String editAsValue(DrawingObject drObj) {
		String editAs = "twoCell";
		ClientAnchor anchor = drObj.getClientAnchor();

		if (anchor != null) {
			if (anchor.fixedPosition && anchor.fixedSize)
				editAs = "absolute";
			else if (!anchor.fixedPosition && anchor.fixedSize)
				editAs = "oneCell";
		}
		return editAs;
	}

	private void writePictureAnchor(PictureObject pictureObject, XmlWriter tempWriter, PackageContext context) {
		tempWriter.startElement("xdr:twoCellAnchor");
		tempWriter.attribute("editAs", editAsValue(pictureObject), "twoCell");
		writeAnchor(pictureObject, tempWriter);
		writePicture(pictureObject, tempWriter,context);
		writeClientData(pictureObject, tempWriter);
		tempWriter.endElement();
	}
	
	private void writePicture(PictureObject pictureObject, XmlWriter tempWriter, PackageContext context) {		
		String rid = registerImage(context, pictureObject);		 
		writePic(pictureObject, tempWriter, rid);
	}

	/**
	 * The target is a slash plus the media path for the picture's file name; an existing
	 * relationship with that target is reused, so pictures sharing one image get a single image
	 * relationship.
	 */
	private String registerImage(PackageContext context, PictureObject pictureObject) {
		// read the path and store a new relationship to the picture
		PictureData picLink = pictureObject.getPictureData();		
		RelationshipSet rs = context.rels;
		String path = '/' + context.getMediaPath(picLink.fileName);		 
		String rid = rs.findIdByTarget(path);
		 
		if (rid == null) {
			rid = rs.nextId();
			rs.put(rid, new Relationship(path, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"));
		}
		return rid;
	}

	/**
	 * The object's layout fills its own mutable anchor and a fresh offsets holder, and both from
	 * and to are always written, even for objects whose editAs is oneCell or absolute.
	 */
	protected void writeAnchor(DrawingObject drObj, XmlWriter tempWriter) { 
	 
		ClientAnchor clientRange = drObj.getClientAnchorMutable();
		AnchorOffsets anchorOffsets= new AnchorOffsets();
		  
		drObj.layout.fillAnchor(clientRange, anchorOffsets);				
		writeFromAnchor(clientRange, anchorOffsets, tempWriter);
		writeToAnchor(clientRange, anchorOffsets, tempWriter);
	
	}

	// write "from" anchor
	private void writeFromAnchor(ClientAnchor clientRange, AnchorOffsets anchorOffsets, XmlWriter tempWriter) {
		tempWriter.startElement("xdr:from");
		tempWriter.element("xdr:col", String.valueOf(clientRange.getFromColumn()));
		tempWriter.element("xdr:colOff",String.valueOf(anchorOffsets.fromColOffset));
		tempWriter.element("xdr:row", String.valueOf(clientRange.getFromRow()));
		tempWriter.element("xdr:rowOff", String.valueOf(anchorOffsets.fromRowOffset));
		tempWriter.endElement();
	}

	/**
	 * Write "to" anchor for 2-cell anchor
	 */
	private void writeToAnchor(ClientAnchor clientRange, AnchorOffsets anchorOffsets, XmlWriter tempWriter) {
		tempWriter.startElement("xdr:to");
		tempWriter.element("xdr:col", String.valueOf(clientRange.getToColumn()));
		tempWriter.element("xdr:colOff", String.valueOf(anchorOffsets.toColOffset));
		tempWriter.element("xdr:row", String.valueOf(clientRange.getToRow()));
		tempWriter.element("xdr:rowOff", String.valueOf(anchorOffsets.toRowOffset));
		tempWriter.endElement();
	}
	
	private void writeNvSpPr(DrawingObject drObj, XmlWriter tempWriter){
		tempWriter.startElement("xdr:nvSpPr");
		writeCNvPr(drObj, tempWriter);
		writeCNvSpPr(drObj, tempWriter);
		tempWriter.endElement();
	}
	
	private void writeNvGrpSpPr(DrawingObject drObj, XmlWriter tempWriter){
		tempWriter.startElement("xdr:nvGrpSpPr");
		writeCNvPr(drObj, tempWriter);
		writeCNvGrpSpPr(drObj, tempWriter);
		tempWriter.endElement();
	}	 
	
	private void writeNvPicPr(DrawingObject drObj, XmlWriter tempWriter){
		tempWriter.startElement("xdr:nvPicPr");
		writeCNvPr(drObj, tempWriter);
		writeCNvPicPr(drObj,tempWriter);		
		tempWriter.endElement();
	}
	
	private void writeCNvPr(DrawingObject drObj, XmlWriter tempWriter){
 
		tempWriter.startElement("xdr:cNvPr");				
		tempWriter.attribute("id", drObj.getId());		
	    tempWriter.attribute("name", drObj.getName()); 	
		if (drObj.getName() == null) // the name is required: an object its user did not name is named by its kind and id
			tempWriter.attribute("name", drObj.createName(drObj.getId()));
		// write hidden
		if (drObj.hidden != null && (drObj.hidden == true))
			tempWriter.attribute("hidden", "1");
		// write description
		if (drObj.description != null && drObj.description.length() > 0)
			tempWriter.attribute("descr", drObj.description);
		// write the link
		String linkTarget = drObj.linkTarget;
		if (linkTarget != null && linkTarget.length() > 0) {
			String linkTooltip = drObj.linkTooltip;
			String target = linkTarget;
			int type = drObj.linkType;
			if (type == 3 || type == 4) {
				if (!target.startsWith("..") && target.contains(":\\"))
					target = "file:///" + target;
			} else if (type == 5) {
				target = "file:///" + target;
			}
			// space is not allowed in a URI, it is written as %20
			if (target != null) {
				target = target.replaceAll(" ", "%20");
			}
			// Only type 0 is internal: its target gets a leading # if it lacks one, and the
			// relationship is not marked external.
			boolean external = (type != 0);
			if (!external) {
				target = target.startsWith("#") ? target : "#" + target;
			}
			Relationship rel = new Relationship(target, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink", external);
			// The hyperlink relationship goes into the set of the context field, the one
			// writeDrawing assigned, and the id it returns is written as r:id.
			String id = context.rels.add(rel);

			tempWriter.startElement("a:" + "hlinkClick");
			tempWriter.attribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			tempWriter.attribute("r:id", id);
			if (linkTooltip != null)
				tempWriter.attribute("tooltip", linkTooltip);
			tempWriter.endElement();
		}
		tempWriter.endElement();
	}
	
	private void writeCNvSpPr(DrawingObject drObj, XmlWriter tempWriter){		
		tempWriter.startElement("xdr:cNvSpPr");
		// Kind 3 is TEXT_BOX_SHAPE, so a text box keeps the txBox flag that classifyShape used to
		// recognize it.
		if (drObj.kind == 3){
 			  tempWriter.attribute("txBox", "1");			 
 		}
		tempWriter.endElement();
	}
	
	private void writeCNvGrpSpPr(DrawingObject drObj, XmlWriter tempWriter){ // else writes cnvgrpsppr
		tempWriter.startElement("xdr:cNvGrpSpPr");		 
		tempWriter.endElement();
	}
	
	private void writeCNvPicPr(DrawingObject drObj, XmlWriter tempWriter){
		 
		PictureObject pic = (PictureObject) drObj;
		PictureObject.Locks lock = pic.getLocks();
		boolean prefer = lock.isPreferRelativeResize();
		boolean noChangeAspect = lock.isNoChangeAspect();
		tempWriter.startElement("xdr:cNvPicPr");
		// preferRelativeResize is written only when false, and picLocks only when noChangeAspect
		// is true.
		if (!prefer) { 
			tempWriter.attribute("preferRelativeResize", false);			
		}
		if (noChangeAspect) {
			tempWriter.startElement("a:picLocks");
			tempWriter.attribute("noChangeAspect", true);
			tempWriter.endElement();
		}
		
		String extLst = pic.extLst;
		if (extLst != null)
			tempWriter.writeFragment(extLst, true);						
		
		tempWriter.endElement();
	}
	
	private void writeSpPr(DrawingObject drObj, XmlWriter tempWriter){
		ShapeProperties shapeProps = new ShapeProperties(this);
		tempWriter.startElement("xdr:spPr");		 
		shapeProps.writeShapeProperties(drObj, tempWriter);				
		tempWriter.endElement();
	}
	
	private void writeGrpSpPr(DrawingObject drObj, XmlWriter tempWriter){
		ShapeProperties shapeProps = new ShapeProperties(this);
		tempWriter.startElement("xdr:grpSpPr");		 
		shapeProps.writeXfrm(drObj, tempWriter);
		tempWriter.endElement();
	}
	
    /**
     * Only the transform and preset geometry are written for a picture, mirroring what
     * createPicture reads from spPr.
     */
    private void writePicSpPr(DrawingObject drObj, XmlWriter tempWriter){
    	ShapeProperties shapeProps = new ShapeProperties(this);
		tempWriter.startElement("xdr:spPr");		 
		shapeProps.writeXfrm(drObj, tempWriter);
		shapeProps.writePresetGeometry(drObj, tempWriter);
		tempWriter.endElement();
	}
	
	private void writeTextBody(DrawingObject drObj, XmlWriter tempWriter){ 		
		TextBox textbody = drObj.textBody.getBodyProps();
		new ShapeTextWriter(workbook, this).writeTxBody(textbody, tempWriter);				
	}	
	
	private void writeClientData(DrawingObject drObj, XmlWriter tempWriter){
		tempWriter.startElement("xdr:clientData");
		tempWriter.endElement();
	}

	/**
	 * Write the "pic" element
	 */	
	private void writePic(DrawingObject drObj, XmlWriter tempWriter, String rid){
		// Unlike writeSp, macro and textlink are written only when non-empty.
		String macroName = drObj.macro;
		String textLink = drObj.textLink;
		tempWriter.startElement(("xdr:pic"));
		// write pic specific part
		if (macroName != null && macroName.length() > 0) {
			tempWriter.attribute("macro", macroName);
		}
		if (textLink != null && textLink.length() > 0) {
			tempWriter.attribute("textlink", textLink);
		}
		writeNvPicPr(drObj, tempWriter); 
		writeBlipFill(drObj, tempWriter, rid);
		writePicSpPr(drObj,tempWriter);	
		tempWriter.endElement();
	}
	
    /**
     * The embed id is the one registerImage returned, and the image is always stretched to fill
     * the frame.
     */
    private void writeBlipFill(DrawingObject drObj, XmlWriter tempWriter, String rid ){
		tempWriter.startElement("xdr:blipFill");
		tempWriter.startElement("a:blip");		
		tempWriter.attribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		tempWriter.attribute("r:embed",  rid);		
		tempWriter.endElement();		 
		tempWriter.startElement("a:stretch");
		tempWriter.startElement("a:fillRect");		
		tempWriter.endElement();
		tempWriter.endElement();
		tempWriter.endElement();
	}	
	
	/**
	 * Unlike the other anchor writers, this one writes no editAs attribute for a chart.
	 */
	private void writeChartAnchor(ChartModel drObj, XmlWriter tempWriter,  PackageContext context) {
		tempWriter.startElement("xdr:twoCellAnchor");		
		writeAnchor(drObj, tempWriter);
		
		// write the chart part and the graphic frame referring to it
		String chartPath = writeChartPart(context, drObj);
		writeGraphicFrame(tempWriter, drObj, chartPath, context);
		writeClientData(drObj, tempWriter);
		tempWriter.endElement();
	}

	private void writeXfrm(ChartModel drObj, XmlWriter tempWriter){
		// A chart without a transform rectangle is written with zero offset and extent.
		int offX = 0;
		int offY = 0;
		int extW = 0;
		int extH=0;
		 		
		Rect rect = drObj.getTransform().getRect(); 
		if(rect!=null){
			offX = rect.left;
			offY = rect.top;
			extW = rect.width;
			extH = rect.height;		
		}
		tempWriter.startElement("xdr:xfrm");
		tempWriter.startElement("a:off");
		tempWriter.attribute("x", String.valueOf(offX)); // chart x-position
		tempWriter.attribute("y", String.valueOf(offY)); // chart y-position
		 
		tempWriter.endElement();
		tempWriter.startElement("a:ext");
		tempWriter.attribute("cx", String.valueOf(extW) ); // the chart width
		tempWriter.attribute("cy", String.valueOf(extH)); // the chart height		 
		tempWriter.endElement();
		tempWriter.endElement();
	}

	// create part path.
	private static String nextChartPath(PackageContext context, ChartModel drObj) {
		// The counter is incremented before use and lives in the context, so with chartCount 0 the
		// first chart is /xl/charts/chart1.xml and numbering continues across every sheet written
		// with that context.
		int partcount = ++context.chartCount;
		// the new part path.		 
		return "/xl/charts/chart" + partcount + ".xml";
	}
	
	private String writeChartPart(PackageContext context, ChartModel drObj) {		 
		// The chart XML is rendered now but held in context.chartWriters until writeChartRels
		// writes the part.
		StringWriter sw = new StringWriter();
		ChartWriter chartWriter = new ChartWriter();
		chartWriter.write(sw, drObj);
		
		String chartPartPath = nextChartPath(context, drObj);
		
		// writeChartRels later finds the chart relationship by this id in context.rels, so the id
		// that add assigns below must be the one nextId reserves here.
		String rid = context.rels.nextId();
		
		RelationshipSet chartUserShapes = new RelationshipSet();
		RelationshipSet chartUserShapeImges = new RelationshipSet();
		HashMap structFmts = packager.structFormats;
		RelationshipSet main = drObj.getWorksheet().rels;
		
		Relationship drawingRel;
		
        if (main!=null){
			drawingRel = main.getFirstByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes");
			if (drawingRel != null) {
				chartUserShapes.put(drawingRel.getId(), drawingRel);
				// The structFormats key is the sheet index plus the chart name plus rId1, so the
				// user-shapes relationship and its drawing path are recorded once per chart name
				// on a sheet.
				String itemStructFmtKey = context.sheetIndex + drObj.getName() + "rId1";
				String itemPartPath = drawingRel.getTarget();
				if (!structFmts.containsKey(itemStructFmtKey)) // only reads it once
				{
					structFmts.put(itemStructFmtKey, drawingRel); // save the relationship of this chart's structure format
					int drawingNumberStart = itemPartPath.indexOf("drawings/drawing");
					int drawingNumberEnd = itemPartPath.indexOf(".xml");

					if (drawingNumberStart != -1 && drawingNumberEnd != -1) {
						String drawingNumber = itemPartPath.substring(drawingNumberStart + 16, drawingNumberEnd);
						String drawingRefName = "xl/drawings/drawing" + drawingNumber + ".xml";
						context.drawingPaths.put(drawingRefName, itemPartPath);
					}
				}
				String normalizedPartPath = Packager.normalize(itemPartPath);				
				// The user-shapes part gets the chart shapes content type on every call, whether
				// or not its key was already recorded.
				context.pkg.addContentType(normalizedPartPath, "application/vnd.openxmlformats-officedocument.drawingml.chartshapes+xml");
			}
			if (main != null && main.size() > 0)
			{
				Relationship httpImageLink;
				Hashtable rels = main.getAll();
				int extendCount = 0;
				// Every relationship of the worksheet's main set is added to the chart's set
				// unless one with the same target is already there; only chart color style and
				// chart style relationships are also recorded in structFormats, with their target
				// joined onto xl/charts/ and a key ending in embedpic plus a running count.
				for (Iterator i = rels.keySet().iterator(); i.hasNext();) {
					String key = (String) i.next();
					httpImageLink = (Relationship) rels.get(key);
					
					if (chartUserShapes.findIdByTarget(httpImageLink.getTarget())==null){
						chartUserShapes.put(httpImageLink.getId(), httpImageLink);
					}
					
				 	String itemStructFmtKey = context.sheetIndex + drObj.getChartKey(drObj.getId())+ "embedpic"+ extendCount++;					 
					Relationship linkImageRel = new Relationship(PathUtil.join("xl/charts/", httpImageLink.getTarget()), httpImageLink.getType(), httpImageLink.getId(),
							httpImageLink.getTargetMode());
					if(httpImageLink.getType().equalsIgnoreCase("http://schemas.microsoft.com/office/2011/relationships/chartColorStyle"))
					{
						structFmts.put(itemStructFmtKey, linkImageRel);
					}
					else if(httpImageLink.getType().equalsIgnoreCase("http://schemas.microsoft.com/office/2011/relationships/chartStyle"))
					{
					     structFmts.put(itemStructFmtKey, linkImageRel);
					}					 
				}
			}
        }

		// The user-shape relationships go into a set of their own, which later becomes the rels of
		// the user-shapes drawing rather than of the chart.
		RelationshipSet userShapes = drObj.getWorksheet().userShapeRels;
		if (userShapes != null && userShapes.size() > 0) {
			Relationship httpImageLinkUserShape;
			Hashtable rels = userShapes.getAll();
			int extCount = 0;
			for (Iterator i = rels.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				httpImageLinkUserShape = (Relationship) rels.get(key);					 
				// chart#_userShapePic#
				String itemStructFmtKey = drObj.getChartKey(drObj.getId()) + "userShapePic" + extCount++;
				chartUserShapeImges.put(httpImageLinkUserShape.getId(), httpImageLinkUserShape);
			}
		}				 		
		// Image targets in each set are pointed at the media folder before the sets are stored in
		// chartRels under the chart's id plus rel or userShapeRel.
		if (chartUserShapes.size() > 0) {
			//using the current style only
			relinkImages(context, chartUserShapes, drObj, false);
            String key = rid+"rel";
            context.chartRels.put(key, chartUserShapes);			
		}
		if (chartUserShapeImges.size() > 0) {
			// for the user shape images
			relinkImages(context, chartUserShapeImges, drObj, true);
            String key = rid+"userShapeRel";
            context.chartRels.put(key, chartUserShapeImges);
		}
		
		// The chart relationship is internal and targets the new part path, which writeChartRels
		// reads back to name the part.
		Relationship rel = new Relationship(chartPartPath, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart", false);
		context.rels.add(rel);				 
		context.chartWriters.put(rid, sw);			
		return rid;
	}

	/**
	 * Only image relationships are changed: each is looked up in the worksheet's pictures by its
	 * id, with the UserShape prefix for user-shape sets as loadImageParts stored it, and its
	 * target is set to a slash plus that picture's media path.
	 */
	private void relinkImages(PackageContext context, RelationshipSet rels, ChartModel chart, boolean userDrw) {
		HashMap pics = chart.getWorksheet().pictures; 
		Relationship rel;
		Hashtable imgRels = rels.getAll();
		for (Iterator keys = imgRels.keySet().iterator(); keys.hasNext();) {
			String key = (String) keys.next();
			rel = (Relationship) imgRels.get(key);
			if(rel.getType().equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")){
				if (userDrw)
					key = "UserShape" + key;
				PictureData pictData = (PictureData) pics.get(key);
				String sImagePath = context.getMediaPath(pictData.fileName);
				rel.setTarget('/' + sImagePath);
			}										
		}
		
	}
	
	public void writeChartRels(PackageContext context) {
		// Each queued chart is written to the part its relationship names, without the leading
		// slash, followed by its rels part. Example: /xl/charts/chart1.xml is written as
		// xl/charts/chart1.xml, with rels at xl/charts/_rels/chart1.xml.rels.
		for (String rid : (Set<String>) context.chartWriters.keySet()) {						
			StringWriter sw = (StringWriter) context.chartWriters.get(rid);
			// write the rId part
			Relationship rel = (Relationship)context.rels.getAll().get(rid);			
			String chartPartPath = rel.getTarget();
			//  the path does not include the first slash
			try { 
				String chartPart = chartPartPath.substring(1);
				OutputStream outStream = context.pkg.createPart(chartPart,  "application/vnd.openxmlformats-officedocument.drawingml.chart+xml");
				outStream.write(sw.toString().getBytes("UTF-8"));
				
				String key = rid+"rel";
				
				RelationshipSet chartUserShapes;
				if (context.chartRels.containsKey(key)){		
					chartUserShapes =(RelationshipSet)context.chartRels.get(key);
	  			    if (chartUserShapes.size()>0){	  	             
						String drwPath =null;	
						// The user-shapes drawing's rels are written only when the chart's set
						// holds a chartUserShapes relationship and a userShapeRel set was stored
						// for this chart.
						rel = chartUserShapes.getFirstByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes"); 
						if(rel!=null)
						   drwPath = PathUtil.join("xl/drawings/", rel.getTarget());
						int pos = chartPart.lastIndexOf('/');	
						String relsPartPath = chartPart.substring(0, pos)+"/_rels/"+chartPart.substring(pos+1)+".rels"; 
						context.writeRels(relsPartPath, chartUserShapes);
						if (drwPath !=null){
							pos = drwPath.lastIndexOf('/');  
							relsPartPath = drwPath.substring(0, pos)+"/_rels/"+drwPath.substring(pos+1)+".rels"; 
                             if (context.chartRels.containsKey(rid+"userShapeRel")){
							   context.writeRels(relsPartPath, (RelationshipSet)context.chartRels.get(rid+"userShapeRel") );						 
                             }
						}	  	             
	
	  			    } 
			    }    
			} catch (IOException e) {
				// An IOException is printed and the loop moves on to the next chart.
				e.printStackTrace();
			}
			 
		}
		// Both maps are cleared so that a later sheet written with the same context does not write
		// these charts again.
		context.chartWriters.clear();
    	context.chartRels.clear();	
		 
	}
	
	/**
	 * write chartsheet drawings
	 * 
	 * @param pkg
	 * @param context
	 * @param worksheet
	 * @throws IOException
	 * @throws com.selnotia.util.InvalidArgumentException
	 */
	public void writeChartsheetDrawing(ZipPackage pkg, PackageContext context, WorksheetImpl worksheet) throws IOException, com.selnotia.util.InvalidArgumentException {
	    // A chartsheet's drawing holds a single chart at an absolute position; the root declares
	    // no r prefix, since writeGraphic and writeCNvPr declare it on the elements that use it.
	    OutputStream outStream = pkg.createPart((String)context.drawingPaths.get(String.valueOf(context.sheetIndex)), "application/vnd.openxmlformats-officedocument.drawing+xml");
			    
		java.io.StringWriter sw = new java.io.StringWriter();
		XmlWriter tempWriter = new XmlWriter(sw);
		tempWriter.writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		tempWriter.startElement(("xdr:wsDr"));	 	
		tempWriter.attribute("xmlns:xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");	 
		tempWriter.attribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");		
		writeAbsoluteChart(tempWriter, worksheet.getChartSheetChart(), context);
		tempWriter.endElement();
		outStream.write(sw.toString().getBytes("UTF-8"));
		// write out rel xml files for charts
		writeChartRels(context);
		context.complete();
	}	
	
	/**
	 * write the the absolute chart. 
	 */
	public void writeAbsoluteChart(XmlWriter tempWriter, ChartModel chart, PackageContext context){
		 
		// The chart is always placed at 0,0 with a fixed default size, whatever extent the model
		// holds; the extent inside the frame's xfrm comes from the chart's own transform.
		tempWriter.startElement("xdr:absoluteAnchor");
		tempWriter.startElement("xdr:pos");
		tempWriter.attribute("x", "0"); // chart x-position
		tempWriter.attribute("y", "0"); // chart y-position
		tempWriter.endElement();
		tempWriter.startElement("xdr:ext");
		tempWriter.attribute("cx", "8670192"); // the chart default width
		tempWriter.attribute("cy", "6293013"); // the chart default height
		tempWriter.endElement();
			
		String chartPartPath = writeChartPart(context, chart);
		writeGraphicFrame(tempWriter, chart, chartPartPath, context);
		
		writeClientData(chart, tempWriter);
		tempWriter.endElement();	
	}
	
	/**
	 * macro is always written empty, and noGrp only when the chart's noGroup is true.
	 */
	private void writeGraphicFrame(XmlWriter tempWriter, ChartModel chart, String chartPartPath, PackageContext context) {
		 
		tempWriter.startElement("xdr:graphicFrame");	
		tempWriter.attribute("macro", "");
		tempWriter.startElement("xdr:nvGraphicFramePr");
		writeCNvPr(chart, tempWriter);
		tempWriter.startElement("xdr:cNvGraphicFramePr");
		tempWriter.startElement("a:graphicFrameLocks");
		// noGroup
		if ((chart.noGroup != null) && chart.noGroup){
			tempWriter.attribute("noGrp", "1");
		} 	
		tempWriter.endElement();
		tempWriter.endElement();
		tempWriter.endElement();
		
		writeXfrm(chart, tempWriter);
		
		writeGraphic(tempWriter, chart, chartPartPath);
 
		tempWriter.endElement();	
		
	}

	/**
	 * chartPartPath holds the relationship id that writeChartPart returned, not a path, and is
	 * written as the chart's r:id.
	 */
	private void writeGraphic(XmlWriter tempWriter, ChartModel chart, String chartPartPath) {

		tempWriter.startElement("a:graphic");
		 
		tempWriter.startElement("a:graphicData");
		// indicate the uri		 
		tempWriter.attribute("uri", "http://schemas.openxmlformats.org/drawingml/2006/chart"); 
		tempWriter.startElement("c:chart");
		tempWriter.attribute("xmlns:c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
		tempWriter.attribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");		
		 
		tempWriter.attribute("r:id", chartPartPath); // write rId, which refers to the xl/charts/chart*.xml
		tempWriter.endElement();
		tempWriter.endElement();
		tempWriter.endElement();
	}
	
	
}
