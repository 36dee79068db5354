/*
 * Draws a row of step icons over a background image with a caption beneath, tracking progress in a
 * position counter. Callers add items with addItem and then call next() once per step.
 * paintComponent draws completed steps opaque, the current step blinking and the rest faded, with
 * the current step's text or endText after the last step. A daemon BlinkThread toggles blinkState
 * and queues repaints on the event thread, and setBlink, addNotify and removeNotify tie its
 * lifetime to the component being displayable.
 */
package no.dravivio.client.gui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import no.dravivio.common.resource.ResourceService;

public class ImageProgressBar extends JComponent
{
  public static final int MODE_STRETCH = 0;
  public static final int MODE_TILE = 1;
  public static final int MODE_CENTER = 2;
  
  String title;
  ArrayList items = new ArrayList();
  ImageIcon bgImage;
  int bgMode = MODE_STRETCH;
  /**
   * 0 means nothing started, 1..count marks item position-1 as current, and count+1 means
   * finished.
   */
  int position = 0;
  Insets margin = new Insets(10, 10, 10, 10);
  int itemWidth = 64;
  int itemHeight = 64;
  int space = 10;
  /**
   * The constructor overrides this to 0.8.
   */
  float bgAlpha = 0.5f;
  float offAlpha = 0.4f;
  boolean blinkState = false;
  int delay = 500;
  boolean blink = true;
  Font textFont;
  Color fgColor = Color.white;
  Color bgColor = Color.black;
  BufferedImageOp onOp;
  BufferedImageOp offOp;
  /**
   * Composites are rebuilt by the matching alpha setter, so paintComponent reuses them instead of
   * creating them on every paint.
   */
  Composite offComposite;
  Composite bgComposite;
  BlinkThread blinkThread;
  
  String endText;
  
  public ImageProgressBar()
  {
    // The blink thread starts once the bar is displayable (addNotify) and stops at removeNotify.
    setBgAlpha(0.8f);
    setOffAlpha(0.4f);
    setBgImage(ResourceService.getInstance().getImage("progress/ProgressBG.jpg"));
    setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 16));
    setBlink(true, 500);
  }
  
  public ImageProgressBar(String title)
  {
    this();
    this.title = title;
  }
  
  public void setBgImage(ImageIcon image)
  {
    this.bgImage = image;
  }
  
  public void setBgMode(int mode)
  {
    bgMode = mode;
  }
  
  public void setEndText(String text)
  {
    endText = text;
  }
  
  public void setBgAlpha(float alpha)
  {
    this.bgAlpha = alpha;
    bgComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, bgAlpha);
  }
  
  public void setOffAlpha(float alpha)
  {
    offAlpha = alpha;
    offComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, offAlpha);
  }
  
  /**
   * This replaces any running blink thread. The old thread leaves its loop after its current
   * sleep. A new thread starts only while the bar is displayable.
   */
  public void setBlink(boolean blink, int delay)
  {
    this.blink = blink;
    this.delay = delay;
    if (blinkThread != null)
    {
      blinkThread.stopIt();
      blinkThread = null;
    }
    if (blink && isDisplayable())
    {
      blinkThread = new BlinkThread();
      blinkThread.setDaemon(true);
      blinkThread.start();
    }
  }
  
  public void addNotify()
  {
    super.addNotify();
    setBlink(blink, delay);
  }
  
  public void removeNotify()
  {
    super.removeNotify();
    if (blinkThread != null)
    {
      blinkThread.stopIt();
      blinkThread = null;
    }
  }
  
  public int getCount()
  {
    return items.size();
  }
  
  /**
   * Stores the caption font only; the component's own font property stays unchanged, and
   * paintComponent uses textFont.
   */
  public void setFont(Font font)
  {
    textFont = font;
  }
  
  public void addItem(ImageIcon image, String text)
  {
    items.add(new Item(image, text));
  }
  
  public Dimension getPreferredSize()
  {
    // Each item reserves itemWidth+space, and 30 pixels are added below the icons for the caption;
    // with five items this gives 10+10+5*74 = 390 wide by 10+10+64+30 = 114 high.
    return new Dimension(margin.left + margin.right + getCount() * (itemWidth + space), margin.top + margin.bottom + itemHeight + 30);
  }
  
  public void reset()
  {
    position = 0;
    repaint();
  }
  
  public void next()
  {
    // position can reach count+1, the finished state in which every item is opaque and endText is
    // shown; further calls only repaint.
    if (position <= items.size())
    {
      position++;
    }
    repaint();
  }
  
  public void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    Graphics2D g2 = (Graphics2D)g;
    // The incoming composite serves as the opaque one for completed items and the caption.
    Composite onComposite = g2.getComposite();
    Dimension s = getSize();
    g2.setColor(bgColor);
    g2.fillRect(0, 0, s.width, s.height);
    if (bgImage != null)
    {
      switch(bgMode)
      {
        case MODE_STRETCH :
          Image img = bgImage.getImage();
          g2.setComposite(bgComposite);
          g.drawImage(img, 0, 0, s.width, s.height, null);
          break;
        default :
      }
    }
    int max = getCount();
    for (int i = 0; i < max; i++)
    {
      int x = margin.left + (itemWidth + space) * i;
      int y = margin.top;
      Item item = (Item)items.get(i);
      // With position 3, items 0 and 1 are opaque, item 2 alternates between opaque and faded with
      // blinkState, and items 3 onward are faded.
      if (i < position - 1 || i == position - 1 && blinkState)
      {
        g2.setComposite(onComposite);
        g2.drawImage(item.buffer, onOp, x, y);
      }
      else
      {
        g2.setComposite(offComposite);
        g2.drawImage(item.buffer, offOp, x, y);
      }
    }
    String text = null;
    // No caption at position 0, the current item's text for 1..count, and endText past the last
    // item.
    if (position > 0)
    {
      if (position <= max)
      {
        Item item = (Item)items.get(position - 1);
        text = item.text;
      }
      else
      {
        text = endText;
      }
    }
    if (text != null)
    {
      g2.setComposite(onComposite);
      RenderingHints rh = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.setRenderingHints(rh);
      g2.setFont(textFont);
      g2.setColor(fgColor);
      // The baseline sits 20 pixels below the icon row, inside the 30 pixels reserved by
      // getPreferredSize.
      g2.drawString(text, margin.left + 10, margin.top + itemHeight + 20);
    }
  }
  
  class BlinkThread extends Thread
  {
    /**
     * volatile so that stopIt, called from the event thread, is seen by the loop after its sleep.
     */
    volatile boolean running = true;
    
    public void stopIt()
    {
      running = false;
    }
    
    public void run()
    {
      while (running)
      {
        try
        {
          Thread.sleep(delay);
        }
        catch (Exception ex)
        {
        }
        // Toggling stops once position passes the last item, so a finished bar no longer changes.
        if (running && position <= getCount())
        {
          blinkState = !blinkState;
          // The repaint is queued on the event thread instead of being called from this thread.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              repaint();
            }
          });
        }
      }  
    }
  }
  
  public static void main(String[] args)
  {
    ClientUtil.preInit();
    // Standalone demo: five items and an end text in a frame sized to the preferred size, with the
    // bar handed to a TestThread.
    ImageProgressBar bar = new ImageProgressBar("Initializing system");
    ResourceService rs = ResourceService.getInstance();
    bar.addItem(rs.getImage("progress/Magnifier.gif"), "Searching for data");
    bar.addItem(rs.getImage("progress/Lock.gif"), "Unlocking files");
    bar.addItem(rs.getImage("progress/Spanner.gif"), "Configuring system");
    bar.addItem(rs.getImage("progress/Clipboard.gif"), "Updating log");
    bar.addItem(rs.getImage("progress/Cocktail.gif"), "Serving drink");
    bar.setEndText("Finished!");
    JFrame f = new JFrame("Progress test");
    f.getContentPane().setLayout(new BorderLayout());
    f.getContentPane().add(bar, BorderLayout.CENTER);
    Dimension d = bar.getPreferredSize();
    f.setSize(d.width + 2, d.height + 20);
    f.setVisible(true);
    TestThread tt = new TestThread(bar);
    tt.start();
  }
  
  class Item
  {
    BufferedImage buffer;
    String text;
    
    /**
     * Copies the icon into an ARGB buffer because the drawImage overload that takes a
     * BufferedImageOp needs a BufferedImage.
     */
    Item(ImageIcon image, String text)
    {
      this.text = text;
      Image img = image.getImage();
      int w = img.getWidth(null);
      int h = img.getHeight(null);
      buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics g = buffer.getGraphics();
      g.drawImage(img, 0, 0, null);
    }
  }
}
