/*
 * Carries a shape's text into a text body and back. The constructor copies the shape's text,
 * horizontal and vertical alignment and rotation into the body. setText writes the body's
 * alignment, anchor and rotation back as a new text object on the shape, mapping body codes to
 * TextAlign values.
 */
package com.selnotia.drawing;

import com.selnotia.model.TextAlign;
import com.selnotia.model.TextContent;
import com.selnotia.ss.TextInfo;
import com.selnotia.text.TextFontProperties;
import com.selnotia.text.TextProperties;

/**
 * The text box of a shape as a text body is read into it: the text becomes the shape's text,
 * aligned and turned as the body's properties say.
 */
public class TextBox extends com.selnotia.text.TextBody implements TextBodyOwner {

    private final Shape shape;
    private TextFontProperties defaultFont = new TextFontProperties();

    /** the text box of shape, holding the shape's text with its alignment, anchor and rotation */
    public TextBox(Shape shape)
    {
        this.shape = shape;
        // A shape without text leaves the body empty, with its default properties.
        if (shape.text == null)
            return;
        TextContent content = shape.text.content;
        getRichText().append(content.getText());
        TextProperties properties = getProperties();
        // Index i of the content's horizontal alignment selects a body code: index 2 gives 3, and
        // an index outside 0 to 4 falls back to 1.
        int[] alignments = { 1, 2, 3, 5, 7 };
        int align = content.getHorizontalAlign();
        properties.setAlignment(align >= 0 && align < alignments.length ? alignments[align] : 1);
        int anchor = content.getVerticalAlign();
        // Only anchors 1 to 4 are kept; any other value becomes 0.
        properties.setAnchor(anchor >= 1 && anchor <= 4 ? anchor : 0);
        properties.setRotation(content.getRotation());
    }

    public TextProperties getBodyProperties()
    {
        return getProperties();
    }

    /** gives the shape the text, with the alignment, anchor and rotation of the body properties */
    public void setText(String text)
    {
        TextContent content = new TextContent();
        // Null text is stored as empty text, so the shape always gets a text object.
        content.append(text == null ? "" : text);
        TextProperties properties = getProperties();
        // Codes 2, 3, 5 and 7 pick centred, right, justified and distributed; every other code, 1
        // included, gives left.
        switch (properties.getAlignment()) {
            case 2:
                content.setHorizontalAlign(TextAlign.CENTER);
                break;
            case 3:
                content.setHorizontalAlign(TextAlign.RIGHT);
                break;
            case 5:
                content.setHorizontalAlign(TextAlign.JUSTIFY);
                break;
            case 7:
                content.setHorizontalAlign(TextAlign.DISTRIBUTED);
                break;
            default:
                content.setHorizontalAlign(TextAlign.LEFT);
                break;
        }
        int anchor = properties.getAnchor();
        // Anchor 0, and any value outside 1 to 4, gives top.
        content.setVerticalAlign(anchor == 1 ? TextAlign.MIDDLE : anchor == 2 ? TextAlign.BOTTOM : anchor == 3 ? TextAlign.JUSTIFY
                : anchor == 4 ? TextAlign.DISTRIBUTED : TextAlign.TOP);
        content.setRotation(properties.getRotation());
        // Replaces the shape's text object as a whole; the default font is not carried into it.
        shape.text = new TextInfo(content);
    }

    public TextFontProperties getDefaultFontProperties()
    {
        return defaultFont;
    }

    public void setDefaultFontProperties(TextFontProperties properties)
    {
        defaultFont = properties;
    }
}
