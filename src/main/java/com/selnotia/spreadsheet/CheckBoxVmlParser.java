/*
 * Turns a VML check box element into a form control on a sheet. createShape only records the
 * target sheet and returns null, and parseShape reads that sheet, so createShape must run first.
 * parseShape creates the control, anchors it, adds it to the sheet's drawing layer and keeps the
 * element's serialized XML on it. It then applies the style, fill color, text box and client data
 * when they are present. parseCheckBox reads the linked cell formula, the checked state and the
 * NoThreeD flag into the control's state.
 */
package com.selnotia.spreadsheet;

import com.selnotia.render.CellModel;
import com.selnotia.ss.DrawingLayer;
import com.selnotia.ss.FormControl;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.XmlUtil;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Parses VML check box shapes.
 */
public class CheckBoxVmlParser extends VmlShapeParser{

    /**
     * Remembers the sheet that receives the shapes.
     * @param child the element
     * @param book the sheet
     * @return null.
     */
    public CellModel createShape(Element child,WorksheetImpl book){
        this.sheet=book;
        return null;
    }

    /**
     * Parses a check box shape and adds it to the sheet.
     * @param shape the element
     * @throws InvalidArgumentException if error
     */
    public boolean parseShape(Element shape,CellModel aShape,RelationshipSet context,String drawDir)
    throws InvalidArgumentException{
        int id=getShapeId(shape);
        DrawingLayer book=sheet.getDrawingLayer();
        ShapeAnchor pShape=new ShapeAnchor();
        book.getContainer().prepare();

        FormControl shape2=null;
        try{
            // When getShapeId gives -1, the control is built from the new anchor instead of from
            // an id.
            if(id!=-1){
                shape2=new FormControl(sheet,id);
            }else{
                shape2=new FormControl(sheet,pShape);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        shape2.setAnchor(pShape);
        shape2.controlType=11;
        shape2.initialize();
        book.add(shape2);
        book.refresh();

        String s=null;
        StringWriter writer=new StringWriter();
        try{
            // An identity transform writes the whole element, attributes and children included,
            // into the writer.
            TransformerFactory.newInstance().newTransformer().transform(
                new DOMSource(shape),new StreamResult(writer));

            s=writer.toString();

            //remove the xml header
            s=s.substring(s.indexOf("?>")+2);

            // The kept text starts after the XML declaration, e.g. "<?xml
            // version="1.0"?><v:shape/>" is kept as "<v:shape/>".
            shape2.setXml(s);
        }catch(Exception exc){
            exc.printStackTrace();
        }

        // Each optional part is parsed only when present, so a missing attribute or child leaves
        // the control's initialized values.
        if(XmlUtil.hasAttribute(shape,"style")){
            parseStyle(shape,shape2);
        }
        if(XmlUtil.hasAttribute(shape,"fillcolor")){
            parseFillColor(shape,shape2);
        }

        Element em=XmlUtil.getChild(shape,"v:textbox");
        if(em!=null){
            parseTextBox(em,shape2);
        }

        em=XmlUtil.getChild(shape,"x:ClientData");
        if(em!=null){
            parseClientData(em,shape2);
        }

        return true;
    }

    @Override
    protected void parseName(Element objects,CellModel vmlShape){
        vmlShape.setName(XmlUtil.getText(objects));
        vmlShape.info.getOptions().setMode(1);
    }

    /**
     * Parses the "FmlaLink", "Checked" and "NoThreeD" values.
     */
    @Override
    protected void parseCheckBox(Element child,CellModel vmlShape){
        FormControl checkBox=(FormControl)vmlShape;
        CellState state=(CellState)checkBox.getSettings();
        // Visibility is reset to true on every parse, so only a present x:NoThreeD element turns
        // it off, whatever its value.
        state.setVisible(true);

        Element e1=XmlUtil.getChild(child,"x:FmlaLink");
        if(e1!=null){
            checkBox.setFormula(XmlUtil.getText(e1));
        }

        e1=XmlUtil.getChild(child,"x:Checked");
        if(e1!=null){
            // The number is truncated to int and then narrowed to byte, e.g. 1.0 becomes 1.
            int t=(int)XmlUtil.getNumericValue(e1);
            state.setBoolState((byte)t);
        }

        e1=XmlUtil.getChild(child,"x:NoThreeD");
        if(e1!=null){
            state.setVisible(false);
        }
    }
}
