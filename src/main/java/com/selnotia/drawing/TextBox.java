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
public class TextBox implements TextBodyOwner {

    private final Shape shape;
    private final TextProperties properties = new TextProperties();
    private TextFontProperties defaultFont = new TextFontProperties();

    public TextBox(Shape shape)
    {
        this.shape = shape;
    }

    public TextProperties getBodyProperties()
    {
        return properties;
    }

    /** gives the shape the text, with the alignment, anchor and rotation of the body properties */
    public void setText(String text)
    {
        TextContent content = new TextContent();
        content.append(text == null ? "" : text);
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
        content.setVerticalAlign(anchor == 1 ? TextAlign.MIDDLE : anchor == 2 ? TextAlign.BOTTOM : anchor == 3 ? TextAlign.JUSTIFY
                : anchor == 4 ? TextAlign.DISTRIBUTED : TextAlign.TOP);
        content.setRotation(properties.getRotation());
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
