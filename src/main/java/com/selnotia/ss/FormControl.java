/*
 * A sheet form control shape with an item list, drawn as a box showing the selected item plus a
 * button with a downward arrow. ControlModel wraps a ControlItems list and exposes selection and
 * visibility to views. Each ArrowButton view links itself into the owning control's buttons list
 * on construction and unlinks itself on dispose; detach refreshes every linked button before
 * clearing the model. Formula text is converted to and from CellValue through the workbook's calc
 * chain, and tag and enabled travel with copies.
 */
package com.selnotia.ss;

import com.selnotia.drawing.Drawing;
import com.selnotia.drawing.ObjectRecord;
import com.selnotia.drawing.ShapeRecord;
import com.selnotia.font.Font2;
import com.selnotia.font.Layer;
import com.selnotia.font.Painter;
import com.selnotia.font.Rect;
import com.selnotia.font.TextFrame;
import com.selnotia.layout.Sizes;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyHelper;
import com.selnotia.util.Mutable;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.view.ControlView;
import com.selnotia.view.ViewHandler;
import com.selnotia.view.ViewModel;

public class FormControl extends ControlShape implements Mutable {
	/**
	 * View for one displayed instance of the control. Its owner is found through source.shape and
	 * must be a FormControl.
	 */
	public static class ArrowButton extends ControlView {
		Font2 font;
		public FormControl owner;
		public PanelControl source;
		public ArrowButton next;

		TextFrame pen = new TextFrame();

		public boolean inverted = false;

		@Override
		protected Mutable createCopy(CopyContext context) {
			// Views are not copyable; both copy hooks refuse.
			throw new UnsupportedOperationException();
		}

		@Override
		protected final void copyFrom(Const obj, CopyContext context) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void dispose() {
			this.owner.removeButton(this);
			super.dispose();
		}


		public ArrowButton(PanelControl source) {
			super(((ControlShape) source.getObject()).getControlData(), source.canvas);
			this.font = new Font2(source.canvas.getDevice());
			this.source = source;
			this.owner = (FormControl) this.source.shape;
			// Registering with the owner lets detach refresh this view, and dispose unlinks it
			// again.
			this.owner.addButton(this);

			this.handler = new ArrowButtonHolder(this);

			font.setFont(160, "Arial", false, false);
		}

		public ControlModel getModel() {
			return (ControlModel) getViewModel();
		}

		@Override
		public Layer getLayer() {
			return source.getPanel().view.getLayer();
		}

		public Rect getBounds() {
			return this.source.getBounds();
		}

		// twips to pixels
		public int getPixelSize() {
			// For example, resolution 96 and style height 240 give 96 * 240 / 1440 + 0.5 = 16.5,
			// truncated to 16.
			return (int) ((double) this.owner.sheet.screen.getResolution() * this.getStyle().height / 1440.0 + 0.5);
		}

		public GridPainter getStyle() {
			// Uses the painter for the layout's current pane, with 123 as the second argument.
			return this.source.painters.acquirePane(this.source.painters.getLayout().getPaneIndex(), 123);
		}

		@Override
		public void paint(Painter g, int clipX, int clipY, int clipW, int clipH) {
			int borderOffset = 1;
			// size is taken with a border of 1, even when the 3D branch below widens the border to
			// 2.
			int size = this.getBounds().getHeight() - 2 * borderOffset;
			int style = this.getModel().getStyle();
			int dx = this.getOffset(style);
			// Style 2 draws only the button, sized by Sizes.buttonSize, with no frame and no text.
			// getOffset shifts it by one pixel.
			if (style != 2) {
				if ((this.getModel()).is3D()) {
					g.drawBevel(0, 0, this.getBounds().getWidth(), this.getBounds().getHeight(), false, 1);
					borderOffset = 2;
				} else {
					g.setFillColor(4);
					g.setLineColor(1);
					g.drawRect(0, 0, this.getBounds().getWidth(), this.getBounds().getHeight());
				}
				drawText(g, clipX, clipY, clipW, clipH);
			} else {
				size = getSize();
				borderOffset = 0;
			}
			int imgX = this.getBounds().getWidth() - borderOffset - size + dx;
			int imgY = this.getBounds().getHeight() - borderOffset - size + dx;
			g.drawButton(imgX, imgY, size, size, this.inverted);
			// The | 1 forces an odd width. For size 16: arrowWidth = 12 / 4 * 2 | 1 = 7, shiftX =
			// (16 - 7 - 1) / 2 = 4, shiftY = (16 - 4) / 2 + 1 = 7.
			int arrowWidth = (size - 4) / 4 * 2 | 1;
			int shiftX = (size - arrowWidth - 1) / 2;
			int shiftY = (size - (arrowWidth + 1) / 2) / 2 + 1;
			if (inverted) {
				// The arrow moves one pixel right and down together with the button drawn in its
				// inverted state.
				shiftX++;
				shiftY++;
			}
			// downward-pointing arrow triangle
			xs[3] = xs[0] = imgX + shiftX;
			// Points 0 and 3 coincide, closing the triangle for both fill and outline.
			ys[3] = ys[0] = imgY + shiftY;
			xs[1] = imgX + shiftX + (arrowWidth + 1) / 2;
			ys[1] = imgY + shiftY + (arrowWidth + 1) / 2;
			xs[2] = imgX + shiftX + arrowWidth + 1;
			ys[2] = imgY + shiftY;
			int color = getModel().getArrowColor();
			g.setFillColor(color);
			g.setLineColor(color);
			g.fillPolygon(xs, ys, 4);
			g.drawPolygon(xs, ys, 4);
			super.paint(g, clipX, clipY, clipW, clipH);
		}

		void drawText(Painter renderer, int clipX, int clipY, int clipW, int clipH) {
			// textY centres the font height in the clip height, and the frame is then moved 8
			// pixels left and textY up.
			int textY = (clipH - renderer.getFontHeight()) / 2;
			pen.setBounds(clipX, clipY, clipW, clipH);
			pen.offset(-8, -textY);
			pen.changeCount++;


			// Shows the text of the currently selected item.
			renderer.drawText(this.getModel().getItemText(this.getModel().getSelectedIndex(), true), pen, 0L);
		}

		protected int getOffset(int style) {
			return style == 2 ? 1 : 0;
		}

		protected int getSize() {
			return Sizes.buttonSize(this.getBounds().getWidth(), this.getBounds().getHeight(), this.getPixelSize());
		}

		int[] xs = new int[4];

		int[] ys = new int[4];
	}

	public static class ArrowButtonHolder extends ViewHandler {
		ArrowButton button;


		public ArrowButtonHolder(ArrowButton model) {
			super(model);
			this.button = model;
		}

		@Override
		protected final Mutable createCopy(CopyContext context) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected final void copyFrom(Const obj, CopyContext context) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Inner class, so each model belongs to one FormControl instance. Item queries go to data.
	 */
	public class ControlModel extends ControlModelBase {
		ControlItems data;
		boolean active = false;
		int width = 8;
		int height = 0;
		int style = 0;

		@Override
		protected Mutable createCopy(CopyContext context) {
			// Copying the inner model first obtains the copy of its owning control, so the new
			// model is bound to that copy.
			return ((FormControl) FormControl.this.getCopy(context)).new ControlModel(this, context);
		}

		@Override
		protected void copyFrom(Const source, CopyContext context) {
			ControlModel from = (ControlModel) source;
			this.width = from.width;
			this.height = from.height;
			this.style = from.style;
			this.active = from.active;
			// The item list is cloned through the same context rather than shared with the source.
			this.data = (ControlItems) from.data.clone(context);
			super.copyFrom(source, context);
		}

		@Override
		public CharBuffer getItemText(int code, boolean isFormula) {
			return this.data.textAt(code, isFormula);
		}

		public int getArrowColor() {
			if (isActive()) {
				return WorksheetImpl.getMaxItems();
			}
			return 3;
		}

		public ControlModel(ControlShape parent) {
			super(parent);
			setData(new ControlItems(this));
		}

		public ControlItems getModel() {
			return this.data;
		}

		public int getCount() {
			return this.data.size();
		}

		public int getIndex() {
			return this.data.current();
		}

		@Override
		public int getFirstVisible() {
			return this.data.first();
		}

		@Override
		public int getSelectedIndex() {
			return this.data.selected();
		}

		public int getStyle() {
			return this.style;
		}

		public boolean isActive() {
			return this.active;
		}

		@Override
		public void reset() {
			this.data.clear();
		}

		public void setData(ControlItems data) {
			this.data = data;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		@Override
		public void select(int min, boolean isRow) {
			this.data.choose(min, isRow);
		}

		public void setStyle(int style) {
			// Values outside 0..3 fall back to 0.
			if (style < 0 || style > 3) {
				style = 0;
			}
			this.style = style;
		}

		public void setActive(boolean flag) {
			this.active = flag;
		}

		public CharBuffer lookupLine(int number, boolean bottom) {
			// This and the following base-named methods call the superclass versions directly,
			// bypassing the overrides that read from data.
			return super.getItemText(number, bottom);
		}

		public int getWidth() {
			return this.width;
		}

		public int getHeight() {
			return this.height;
		}

		public int getBaseExtent() {
			return super.getFirstVisible();
		}

		public int getBaseLimit() {
			return super.getSelectedIndex();
		}

		public void releaseBase() {
			super.reset();
		}

		public void applyLine(int offset, boolean bottom) {
			super.select(offset, bottom);
		}

		protected ControlModel(ControlModel from, CopyContext context) {
			super(from, context);
		}
	}

	private ControlModel model;

	private ArrowButton buttons;

	private String caption;


	@Override
	protected Mutable createCopy(CopyContext context) {
		return new FormControl(this, context);
	}

	@Override
	protected void copyFrom(Const source, CopyContext context) {
		FormControl from = (FormControl) source;
		// The model is copied through the shared context; buttons belong to views and are not
		// carried over.
		this.model = (ControlModel) CopyHelper.copyOf((Const) from.model, context);
		super.copyFrom(source, context);
		this.tag = from.tag;
		this.enabled = from.enabled;
	}

	/**
	 * model stays unset here until copyFrom fills it in.
	 */
	protected FormControl(FormControl from, CopyContext context) {
		super(from, context);
	}

	/**
	 * Uses the sheet's main drawing and passes 20 as the shape kind.
	 */
	public FormControl(WorksheetImpl sheet, ShapeRecord textBox) {
		this(sheet, sheet.getDrawingMain(), textBox, (short) 20, false);
	}

	public FormControl(WorksheetImpl sheet, int handle) throws Exception {
		super(sheet, handle, sheet.getDrawingMain().getContainer(), (short) 20);
		this.model = new ControlModel(this);
		// New controls start with the workbook's default item list.
		this.model.setData(sheet.book.getDefaultItems());
	}

	public FormControl(WorksheetImpl sheet, Drawing base, ShapeRecord onSaveStatic, short onLoadDynamic, boolean basic) {
		super(sheet, base, onSaveStatic, onLoadDynamic, basic);
		this.model = new ControlModel(this);
		this.model.setData(sheet.book.getDefaultItems());
	}

	FormControl(WorksheetImpl sheet, ObjectRecord.Data idNested) {
		super(sheet, idNested, (short) 20);
		this.model = new ControlModel(this);
		this.model.setData(sheet.book.getDefaultItems());
	}

	private void addButton(ArrowButton button) {
		// Pushes onto the front of the singly linked list.
		button.next = this.buttons;
		this.buttons = button;
	}


	@Override
	public String getText(int index) {
		// Returns an empty string for every index.
		return "";
	}


	@Override
	public int getDpi() {
		return this.sheet.screen.getResolution();
	}


	@Override
	public boolean isAt(int row, int col) {
		// Only style 2 controls are tied to a cell, namely their top-left anchor cell.
		if (this.model.getStyle() != 2) {
			return false;
		}
		CellPosition topLeft = this.placement.getTopLeft();
		return row == topLeft.getRow() && col == topLeft.getCol();
	}


	@Override
	public ViewModel getControlData() {
		return this.model;
	}


	@Override
	public void detach() {
		ArrowButton p;
		for (p = this.buttons; p != null; p = p.next) {
			// Each linked view is refreshed before the model is cleared.
			p.refresh();
		}
		this.model.reset();
		super.detach();
	}

	private void removeButton(ArrowButton button) {
		// Unlinks the button from the list; if it is not in the list, nothing changes.
		if (buttons != button) {
			for (ArrowButton p = this.buttons; p != null; p = p.next) {
				if (p.next == button) {
					p.next = button.next;
					break;
				}
			}
		} else {
			buttons = button.next;
		}
	}

	@Override
	public CellValue getLinkedValue(int index) {
		return this.model.getItemValue(index);
	}

	@Override
	public LinkRange getLinkedRange(int index) {
		return this.model.getItemRange(index);
	}

	@Override
	public int getLinkedCount() {
		return this.model.getItemCount();
	}

	public void setFormula(String formula) {
		Workbook book = (Workbook) sheet.getBook();
		try {
			// Parses with option bits 0x3000 and the workbook's formula options. On a parse error
			// the trace is printed and the model keeps its old formula.
			CellValue v = book.session.getCalcChain().parseFormula(formula, book, null, 0, 0, 0x3000, null, book.getLocaleInfo().getFormulaOptions());
			model.setFormulaValue(v, true);
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		}
	}

	public String getFormula() {
		Workbook book = (Workbook) sheet.getBook();
		try {
			CellValue v = model.getFormulaValue();
			// null means no formula is set; any formatting failure also yields null.
			if (v == null) return null;
			return book.getCalcChain().formatValue(v, book, null, 0, 0, book.getLocaleInfo().getFormulaOptions()).toString();
		} catch (Exception e) {
			return null;
		}
	}

	public void setCachedFormula(String formula) {
		Workbook book = (Workbook) sheet.getBook();
		try {
			// Same as setFormula but with option bits 0x100000, storing the cached value. Any
			// exception leaves the cached value unchanged.
			CellValue v = book.session.getCalcChain().parseFormula(formula, book, null, 0, 0, 0x100000, null, book.getLocaleInfo().getFormulaOptions());
			model.setCachedValue(v, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getCachedFormula() {
		Workbook book = (Workbook) sheet.getBook();
		try {
			CellValue v = model.getCachedValue();
			if (v == null) return null;
			return book.getCalcChain().formatValue(v, book, null, 0, 0, book.getLocaleInfo().getFormulaOptions()).toString();
		} catch (Exception e) {
			return null;
		}
	}


	@Override
	public boolean isFormControl() {
		return true;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
		// The caption is kept separately and also set as the shape's text.
		setText(caption);
	}

	public String getTag() {
		return tag;
	}

	private String tag;


	public void setTag(String tag) {
		this.tag = tag;
	}


	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Controls start disabled unless setEnabled or copyFrom sets this.
	 */
	private boolean enabled = false;

}
