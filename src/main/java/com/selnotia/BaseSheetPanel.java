/*
 * A Swing panel that hands its painting to a SheetPainter model. attachModel links the model back
 * to the panel, and doLayout marks the model's size dirty. paint draws only on the event thread,
 * holds the tree lock, and sets the model's busy flag around its work so that a paint arriving
 * mid-render does nothing.
 */
package com.selnotia;

import com.selnotia.paint.Graphics2;
import com.selnotia.view.PaintEngine;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

public class BaseSheetPanel extends JPanel {
  /**
   * The model and renderer for a given worksheet
   */
  protected transient SheetPainter model;
  protected transient PaintEngine renderer;

  private static Insets noInsets;

  static {
    noInsets = new Insets(0, 0, 0, 0);
  }

  public BaseSheetPanel(SheetPainter model) {
    initialize(model);
  }

  protected void initialize(SheetPainter model) {
    this.attachModel(model);
    ToolTipManager.sharedInstance().registerComponent(this);
    setPreferredSize(new Dimension(288, 216));
  }

  /**
   * Returns one shared all-zero Insets, so the panel reserves no border space.
   */
  public Insets getInsets() {
    return noInsets;
  }

  public void beginRender() {
    model.setBusy(true);
  }

  public void endRender() {
    model.setBusy(false);
  }

  public boolean isRendering() {
    return model == null ? false : model.isBusy();
  }

  public void doLayout() {
    if (model != null)
      model.markSizeDirty();
    super.doLayout();
  }

  public Graphics2 getModel() {
    return model;
  }

  public void paint(Graphics g) {
    // Off the event dispatch thread, painting is only rescheduled through repaint, so the model is
    // drawn on that thread alone.
    if (!SwingUtilities.isEventDispatchThread()) {
      repaint();
      return;
    }
    Object treeLock = getTreeLock();
    Object lockRef = treeLock;
    synchronized (lockRef) {
      if (!isRendering()) {
        beginRender();
        if (model.isReady()) {
          // Validating first lets layout, and the size marking in doLayout, settle before the
          // model paints. Child components then draw over it, followed by printGraphics.
          validate();
          model.paint(g);
          super.paintChildren(g);
          model.printGraphics(g);
        }
        endRender();
      }
    }
  }

  public void repaint(long time, int x, int y, int width, int height) {
    // Repaint requests are dropped until a model is attached and reports ready.
    if (model != null && model.isReady() == true) {
      SheetPainter style = model;
      super.repaint(time, x, y, width, height);
    }
  }

  public void update(Graphics g) {
    paint(g);
  }

  protected void processEvent(AWTEvent evt) {
    switch (evt.getID()) {
      default:
        super.processEvent(evt);
        break;
    }
  }

  public boolean isManagingFocus() {
    return true;
  }

  protected void attachModel(SheetPainter graphics) {
    // With a null layout, child components keep whatever bounds are set on them.
    setLayout(null);
    this.model = graphics;
    graphics.setContainer(this);
  }
}
