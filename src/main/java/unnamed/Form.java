/*
 * Parses a form description from a tag reader: the form's attributes, nested forms, an overlay
 * area, a script block and child elements. It then lays the form out on screen, paints it and
 * drives its keyboard and pointer input. Forms stack through the above field, and paint, reset and
 * the pointer methods pass their work to the form above when there is one. bindForm, close,
 * setOwnerContainer and closeByName link and unlink that chain through owner. Key handling runs
 * from render, which calls reset only for the topmost form while the static active flag is set and
 * the form is not compact. Scripts run through a Parser that is built on first use and bound to a
 * FormFunctions for this form.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.ChatManager;
import main.GameCanvas;

import org.xmlpull.v1.XmlPullParser;

// Scrollable form container: lays out its elements and handles key and pointer input.
public final class Form extends Container implements Activatable {
  /**
   * parseContent sets this from the pl attribute: 1 for "ld", 3 for "lt", 2 for "fw", 4 for a
   * "c:r" value, and 0 otherwise; bindForm moves only mode-2 forms next to the selection.
   */
  private byte layoutMode;
  /**
   * 紧凑模式
   */
  public boolean compact;

  /**
   * 游戏场景的引用
   */
  GameScreen screen;
  /**
   * Receives element events through onItemEvent; it stays null when the no-argument constructor is
   * used.
   */
  private ElementHandler listener;
  /**
   * Painted after the children inside the rectangle clipX, clipY, clipWidth, clipHeight, and only
   * when one has been set.
   */
  private Overlay overlay;
  /**
   * 是否激活
   */
  private static boolean active = true;
  /**
   * Forms parsed from nested form tags, searched by findChildByName (direct children only) and
   * findDescendant (recursively).
   */
  private Vector subForms = new Vector(0);
  public String title;
  /**
   * The focused element; it stays null until selectFirst, a key, a tap or setSelectedItem picks
   * one.
   */
  private Element selected;
  /**
   * Reused as a layout cursor: paint loads the content rectangle and scroll offset into it, each
   * child's render advances it, and afterwards left + width - scrollOffset gives the content
   * height.
   */
  private TextBox renderState = new TextBox();
  /**
   * The y at which content starts. It is -32768 until setPosition sets it to the content top
   * (cachedHeight). Scrolling down lowers it, never above cachedHeight and down to cachedHeight -
   * (total - baseline).
   */
  private int scrollOffset = -32768;
  /**
   * Form stacked on top of this one; painting and input go to it first.
   */
  private Form above;
  /**
   * Whoever bound this form; fireAction, close and the idle timeout hand control back through it.
   */
  private Activatable owner;

  /**
   * From the ub attribute; key 18 fires the form's action only while this is zero.
   */
  private int badgeCount = 0;

  public boolean autoRun;
  String label;

  /**
   * From the lc attribute; -1 turns the idle timeout off, and a positive value is compared with
   * elapsed clock >> 10 in paint.
   */
  private short idleLimit = -1;
  private long lastIdleTime = 0;
  /**
   * Set by an s child tag, or created on first use by getPrompt.
   */
  private Parser prompt;
  /**
   * 脚本
   */
  private StringBuffer outputBuffer = new StringBuffer();

  /**
   * From run, or from prun on pointer devices; paint parses it on every frame while autoRun is
   * true, and activate clears autoRun.
   */
  private String runScript;

  /**
   * Reset to 0 by setActive.
   */
  public static int stepCounter;
  /**
   * clip 剪切区域
   */
  private short clipX = -32768;
  /**
   * Together with clipX this bounds the overlay area: an up tag supplies width and height, and
   * setPosition derives the rest from alignMode; -32768 means not yet set.
   */
  private short clipY = -32768;
  private short clipWidth = -32768;
  private short clipHeight = -32768;
  /**
   * Holds the first character of the up tag's t attribute; at 110 setPosition carves out no
   * overlay area.
   */
  private byte alignMode = 110;

  /**
   * Set when an up tag is present; isScrollable reports it.
   */
  private boolean scrollable;
  /**
   * thumbTop and thumbHeight are computed by render only when content overflows; while thumbTop is
   * -1, pointerPressed ignores the scrollbar.
   */
  private int thumbTop = -1;
  private int thumbHeight = -1;
  /**
   * Last content height computed by render, used by pointerDragged to clamp the scroll.
   */
  private int contentHeight;
  /**
   * -1 when no drag is under way; a press on the thumb stores its y, and pointerReleased sets it
   * back to -1.
   */
  private int dragStartY = -1;
  /**
   * Set by the open attribute and by bindForm; the next paint runs openScript instead of drawing
   * this form.
   */
  public boolean pendingOpen;

  private String openScript;

  private String closeScript;
  /**
   * Clock value when the selection last changed; the tooltip in render appears between 1000 and
   * 6000 ticks later.
   */
  private long lastActivity = 0L;

  /**
   * Static copy of the last key index that reset read from getFirstKeyIndex.
   */
  public static int keyCode;

  public Form(GameScreen g, ElementHandler m) {
    screen = g;
    listener = m;
  }

  public Form() {
  }

  /**
   * The first paint after pendingOpen only runs the open script, so the form itself appears from
   * the next frame on.
   */
  public final void paint(Graphics g, Painter painter) {
    if (pendingOpen && openScript != null) {
      pendingOpen = false;
      getPrompt().parse(openScript);
    } else if (above == null || !above.isFullScreen()) {
      // Loads the content rectangle into the cursor under its own field names: content x goes into
      // baseline, the scroll offset into left, visible height into height and content top into
      // top.
      renderState.baseline = cachedWidth;
      renderState.left = (short) scrollOffset;
      renderState.height = baseline;
      renderState.top = cachedHeight;
      renderState.owner = painter;
      render(g, renderState);
    }
    // The form above is painted after this one, so it is drawn on top.
    if (above != null) {
      above.paint(g, painter);
    }

    if (runScript != null && autoRun) {
      getPrompt().parse(runScript);
    }
    // The idle timer starts on the first paint after a reset of lastIdleTime.
    if (idleLimit > 0 && lastIdleTime == 0L) {
      lastIdleTime = GameScreen.clock;
    }
    long now;
    // With idleLimit 5, this fires once now - lastIdleTime reaches 6144, because 6144 >> 10 = 6 >
    // 5; the owner is then rebound to the form above, which takes this form's place, or to null.
    if (idleLimit > 0 && (now = GameScreen.clock) - lastIdleTime >> 10 > idleLimit) {
      if (this.owner != null) {
        this.lastIdleTime = 0L;
        this.owner.bindForm(this.above);
      }
    }
  }

  /**
   * Draws the background, the children, the tooltip, the overlay, the frame, the scrollbar, the
   * title and the soft-key bar, in that order. It ends by running reset, so keyboard input is
   * processed once per rendered frame of the topmost form.
   */
  public final TextBox render(Graphics g, TextBox c) {
    if (!visible) {
      return c;
    }
    // marginTop and marginLeft act as the form's x and y, and paddingTop and paddingLeft as its
    // width and height, as setPosition and isFullScreen use them.
    g.setClip(marginTop, marginLeft, paddingTop, paddingLeft);
    if (isFullScreen()) {
      g.setColor(3552822);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    } else {
      g.setColor(1776411);
      g.fillRect(marginTop, marginLeft, paddingTop, paddingLeft);
    }
    // Children are clipped to the content area computed by setPosition.
    g.clipRect(cachedWidth, cachedHeight, lineHeight, baseline + 1);
    // The cursor width is cleared so that the children's layout starts from zero.
    c.width = 0;
    for (int i = 0; i < getChildCount(); i++) {
      c = childAt(i).render(g, c);
    }
    g.setClip(marginTop, marginLeft, paddingTop, paddingLeft);
    String text;
    // The tooltip shows the selected element's text at any time when changed is set; otherwise it
    // shows only between 1000 and 6000 clock ticks after the last selection change.
    if (selected != null && (text = selected.text) != null
            && (!selected.changed && GameScreen.clock - lastActivity > 1000L && GameScreen.clock - lastActivity < 6000L
            || selected.changed)) {
      // Full-screen forms get their width minus 15 minus one character, and others their width
      // plus one character. Text shorter than 8 characters shrinks to fit: with charWidth 6, 5
      // characters give 33.
      int px = paddingTop == GameScreen.screenWidth
              ? paddingTop - 15 - TextBox.charWidth : paddingTop + TextBox.charWidth;
      int len;
      if ((len = text.length()) < 8) {
        px = TextBox.charWidth * len + 3;
      }
      String[] lines;
      int lineCount = (lines = wrapText(text, px, TextBox.font)).length;
      int x = selected.marginTop;
      int h = lineCount * TextBox.lineHeight + 2;
      int y = selected.marginLeft - h;
      // Shifts the box left so that it stays 5 px inside the right screen edge.
      if (x + px > GameScreen.screenWidth) {
        x = GameScreen.screenWidth - px - 5;
      }
      // A single line is sized to its real length rather than to the wrap width.
      if (lineCount == 1) {
        px = lines[0].length() * TextBox.charWidth + 3;
      }
      // When the box would rise above the content top, it is placed one line below the element
      // instead.
      if (y < cachedHeight) {
        y = selected.marginLeft + TextBox.lineHeight;
      }
      g.setColor(16513201);
      g.fillRect(x, y, px, h);
      g.setColor(8421504);

      for (int i = 0; i < lineCount; i++) {
        g.drawString(lines[i], x + 1, y + 1 + i * TextBox.lineHeight, 20);
      }
      g.drawRect(x, y, px, h);
    }
    if (overlay != null) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      g.setColor(4078132);
      g.fillRect(clipX, clipY, clipWidth + 1, clipHeight);
      overlay.paint(this, g, clipX, clipY);
    }
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    boolean labeled = title != null;
    if (isFullScreen()) {
      // Frame style 1 marks a titled form; untitled forms use 2 when full screen and 3 otherwise.
      c.owner.drawFrame(g, 0, 0, GameScreen.screenWidth - 1,
              GameScreen.screenHeight - 22, labeled ? 1 : 2);
    } else {
      c.owner.drawFrame(g, marginTop, marginLeft, paddingTop, paddingLeft, labeled ? 1 : 3);
    }

    //画表单的滚动条 形式如下：=》[]<=
    {
      Painter painter = c.owner;
      Graphics gfx = g;
      // After the children render, left + width is where layout ended; subtracting the start
      // offset gives the total content height.
      contentHeight = this.renderState.left + this.renderState.width - this.scrollOffset;

      gfx.setColor(2);
      // The scrollbar is drawn only when the content is taller than the visible height.
      if (this.contentHeight > this.baseline) {
        int top = this.cachedHeight + 5;
        int trackH = this.baseline - 6;
        int trackX = this.marginTop + this.paddingTop - 5 - 1;

        //背景
        gfx.setColor(2105376);
        gfx.fillRect(trackX, top, 5, trackH - 2);

        //画上箭头
        painter.draw(gfx, 180, trackX, top, 0);

        //左条纹
        gfx.setColor(4204579);
        gfx.drawLine(trackX + 2, top + 3, trackX + 2, top + trackH + 2);

        //右条纹
        gfx.setColor(4399633);
        gfx.drawLine(trackX + 3, top + 3, trackX + 3, top + trackH + 2);

        //画下箭头
        painter.draw(gfx, 180, trackX, top + 1 + trackH - 6, 16);

        // Example: cachedHeight 30, scrollOffset 30, baseline 100 and contentHeight 200 give top
        // 35, trackH 94, thumbTop 5*94/200 = 2 and thumbHeight 94*94/200 = 44; after scrolling 50
        // px down (offset -20), thumbTop = 55*94/200 = 25.
        this.thumbTop = (top - this.scrollOffset) * trackH / this.contentHeight;
        this.thumbHeight = trackH * trackH / this.contentHeight;

        //画滚动条
        gfx.setColor(10439714);
        gfx.fillRoundRect(trackX + 1, top + this.thumbTop + 4, 3, this.thumbHeight - 6, 4, 4);
      }
    }

    // Anchor 17 is HCENTER|TOP, so the title is centred on the form's horizontal midpoint.
    if (labeled) {
      g.setColor(16777215);
      g.drawString(title, marginTop + (paddingTop >> 1), marginLeft + (28 - TextBox.lineHeight >> 1), 17);
    }
    // Full-screen forms reserve a 20 px bar at the bottom. w centres a two-character label in a 40
    // px box: (40 - 2*charWidth) >> 1.
    if (isFullScreen()) {
      int screenWidth = GameScreen.screenWidth,
              screenHeight = GameScreen.screenHeight;
      int left = screenWidth - 20 - 20,
              top = screenHeight - 16 - 4,
              w = 40 - TextBox.charWidth - TextBox.charWidth >> 1;

      g.setClip(0, top, screenWidth, 20);
      g.setColor(1776411);
      g.fillRect(0, top, screenWidth, 20);
      g.setColor(16777215);
      g.drawString("返回", left + w, top + 2, 20);
      c.owner.drawFrame(g, left, top, 40, TextBox.lineHeight + 1, 3);

      // The left soft-key label appears only with a selection and when the form's name is not
      // "sks"; its text depends on whether the selection is an InputField.
      if (selected != null && name != null && !name.equals("sks")) {
        String txt = selected instanceof InputField ? "输入" : "操作";
        g.setColor(16777215);
        g.drawString(txt, w + 1, top + 2, 20);
        c.owner.drawFrame(g, 1, top, 40, TextBox.lineHeight + 1, 3);
      }
    }
    // Only the topmost form processes keys, and only while the static flag is set and the form is
    // not compact.
    if (above == null && active && !this.compact) {
      reset();
    }
    return c;
  }

  public final boolean isScrollable() {
    return scrollable;
  }

  public final void setOverlay(Overlay overlay) {
    this.overlay = overlay;
  }

  /**
   * Looks only at direct subForms and compares names with exact, case-sensitive equality.
   */
  public final Form findChildByName(String childName) {
    for (int i = 0; i < subForms.size(); ++i) {
      Form child;
      if ((child = (Form) subForms.elementAt(i)).name != null && child.name.equals(childName)) {
        return child;
      }
    }

    return null;
  }

  /**
   * Picks the first selectable element, or null when there is none, and restarts the tooltip
   * timer.
   */
  public final void selectFirst() {
    Vector vector;
    if ((vector = collectSelectable(this, null)).size() > 0) {
      selected = (Element) vector.firstElement();
      lastActivity = GameScreen.clock;
    } else {
      selected = null;
    }
  }

  /**
   * Handles one frame of key input, handing it to the form above if there is one. The order is:
   * the selected button's own keys A to D, then the direction keys, then key 18, then numeric
   * shortcuts.
   */
  public final void reset() {
    if (this.above != null) {
      this.above.reset();
    } else {
      if (this.selected == null) {
        this.selectFirst();
      }

      // Nothing happens unless some key is down.
      if (this.screen.hasAnyKey()) {
        Vector v = this.collectSelectable(this, null);
        int handled;
        // A selected, selectable button's four key bindings take priority. A matching key counts
        // as handled even when its script is null, so the press is used up without any effect.
        if (this.selected instanceof Button && this.selected.isSelectable()) {
          Button b = (Button) this.selected;
          if (this.screen.isKeyPressed(b.keyA)) {
            if (b.scriptA != null) {
              this.getPrompt().parse(b.scriptA);
              this.screen.clearKeys();
              lastActivity = GameScreen.clock;
            }
            handled = 1;
          } else if (this.screen.isKeyPressed(b.keyB)) {
            if (b.scriptB != null) {
              this.getPrompt().parse(b.scriptB);
              this.screen.clearKeys();
              lastActivity = GameScreen.clock;
            }
            handled = 1;
          } else if (this.screen.isKeyPressed(b.keyC)) {
            if (b.scriptC != null) {
              this.getPrompt().parse(b.scriptC);
              this.screen.clearKeys();
              lastActivity = GameScreen.clock;
            }
            handled = 1;
          } else if (this.screen.isKeyPressed(b.keyD)) {
            if (b.scriptD != null) {
              this.getPrompt().parse(b.scriptD);
              this.screen.clearKeys();
              lastActivity = GameScreen.clock;
            }
            handled = 1;
          } else {
            handled = 0;
          }
        } else {
          handled = 0;
        }

        if (handled != 0) {
          return;
        }

        // Same measure as contentHeight in render, taken from the last layout.
        int total = this.renderState.left + this.renderState.width - this.scrollOffset;
        byte direction = -1;
        // Keys 10 to 13 map to directions 0 to 3. Directions 1 and 3 step forward through the
        // selectable list, 0 and 2 step backward, and 2 does nothing for an InputField.
        if (this.screen.isKeyPressed((byte) 10)) {
          direction = 0;
        } else if (this.screen.isKeyPressed((byte) 11)) {
          direction = 1;
        } else if (this.screen.isKeyPressed((byte) 12)) {
          direction = 2;
        } else if (this.screen.isKeyPressed((byte) 13)) {
          direction = 3;
        }

        Element next;
        Element candidate;
        Element otherRow;
        int index;
        int start;
        if (direction == 1 || direction == 3) {
          start = v.indexOf(this.selected) + 1;
          int shifted;
          if (start < v.size()) {
            otherRow = null;
            next = null;
            if (this.selected != null) {
              // The element's own neighbour lookup is tried first.
              next = this.selected.findNeighbour(this.selected, (byte) direction);
            }

            // moving down: first element on another row
            if (next == null && direction == 1) {
              index = start;

              while (true) {
                if (index >= v.size()) {
                  otherRow = null;
                  break;
                }

                if ((candidate = (Element) v.elementAt(index)).marginLeft != this.selected.marginLeft) {
                  otherRow = candidate;
                  break;
                }

                ++index;
              }
            }

            // Fallback order: the neighbour, then the first later element on a different row, then
            // simply the next element in the list.
            next = next != null ? next : (otherRow != null ? otherRow : (Element) v.elementAt(start));
            // Selection moves only if the next element's y plus the cursor width fits above the
            // visible bottom. Otherwise the form scrolls one line, snapping to the bottom limit
            // when that line would overshoot.
            if (next.marginLeft + this.renderState.width <= this.cachedHeight + this.baseline) {
              this.selected = next;
              this.lastActivity = GameScreen.clock;
            } else {
              this.scrollOffset -= TextBox.lineHeight;
              if (this.renderState.left - TextBox.lineHeight + this.renderState.width <= this.cachedHeight + this.baseline) {
                // The bottom limit: with cachedHeight 30, total 200 and baseline 100, the offset
                // stops at -70.
                this.scrollOffset = this.cachedHeight - (total - this.baseline);
              }
            }
          } else if (this.scrollOffset != this.cachedHeight - (total - this.baseline) && total >= this.baseline || v.size() <= 0) {
            this.scrollOffset -= TextBox.lineHeight;
            shifted = this.renderState.left - TextBox.lineHeight;
            if (shifted + this.renderState.width <= this.cachedHeight + this.baseline) {
              this.scrollOffset = this.cachedHeight - (total - this.baseline);
            }
          } else {
            this.selected = (Element) v.firstElement();
            this.lastActivity = GameScreen.clock;
            this.scrollOffset = this.cachedHeight;
          }

          // Content shorter than the view always stays at the top offset.
          if (total < this.baseline) {
            this.scrollOffset = this.cachedHeight;
          }
        } else if (direction == 0 || !(this.selected instanceof InputField) && direction == 2) {
          start = v.indexOf(this.selected) - 1;
          if (start >= 0) {
            otherRow = null;
            next = null;
            if (this.selected != null) {
              next = this.selected.findNeighbour(this.selected, (byte) direction);
            }

            // moving up: nearest element on another row
            if (next == null && direction == 0) {
              index = start;

              while (true) {
                if (index < 0) {
                  otherRow = null;
                  break;
                }

                if ((candidate = (Element) v.elementAt(index)).marginLeft != this.selected.marginLeft) {
                  otherRow = candidate;
                  break;
                }

                --index;
              }
            }

            next = next != null ? next : (otherRow != null ? otherRow : (Element) v.elementAt(start));
            // The previous element is chosen only if its y is not above the content top; otherwise
            // the form scrolls up one line, capped at cachedHeight.
            if (next.marginLeft >= this.cachedHeight) {
              this.selected = next;
              this.lastActivity = GameScreen.clock;
            } else {
              this.scrollOffset += TextBox.lineHeight;
              if (this.scrollOffset > this.cachedHeight) {
                this.scrollOffset = this.cachedHeight;
              }
            }
          } else if (this.scrollOffset == this.cachedHeight && v.size() > 0) {
            this.selected = (Element) v.elementAt(v.size() - 1);
            this.lastActivity = GameScreen.clock;
            this.scrollOffset = this.cachedHeight - (total - this.baseline);
          } else {
            this.scrollOffset += TextBox.lineHeight;
            if (this.scrollOffset > this.cachedHeight) {
              this.scrollOffset = this.cachedHeight;
            }
          }

          if (total < this.baseline) {
            this.scrollOffset = this.cachedHeight;
          }
        } else if (this.screen.isKeyPressed((byte) 18) && this.badgeCount == 0) {
          this.fireAction();
          this.screen.clearKeys();
          GameCanvas.lookingNpc = false;
        } else {
          if (this.selected == null) {
            return;
          }
          // Shortcut matching: a digit keyChar matches when keyChar - 48 equals the key index ('3'
          // matches 3), '*' matches 15 and '#' matches 16. The loop does not stop at the first
          // match, so every matching button is pressed and the last one stays selected.
          int pressed = this.screen.getFirstKeyIndex();
          keyCode = pressed;
          if (pressed != -1) {
            for (index = 0; index < v.size(); ++index) {
              if ((next = (Element) v.elementAt(index)) instanceof Button) {
                Button button = (Button) next;
                char shortcut;
                if ((shortcut = ((Button) next).keyChar) - 48 == pressed || shortcut == '*' && pressed == 15 || shortcut == '#' && pressed == 16) {
                  this.selected = button;
                  button.press();
                  // Scrolls just enough to bring the pressed button into the visible band.
                  if (button.marginLeft < this.cachedHeight) {
                    this.scrollOffset += this.cachedHeight - button.marginLeft;
                  }

                  if (button.marginLeft > this.cachedHeight + this.baseline) {
                    this.scrollOffset -= button.marginLeft - (this.cachedHeight + this.baseline) + TextBox.lineHeight;
                  }

                  this.screen.clearKeys();
                }
              }
            }
          }

          // The selected element gets its own reset only when its y lies within the visible band.
          if (this.selected != null && this.selected.marginLeft >= this.cachedHeight && this.selected.marginLeft <= this.cachedHeight + this.baseline) {
            this.selected.reset();
          }
        }
      }
    }
  }

  /**
   * Ignored while the static flag is clear. Soft-key region 0 goes to the selection and region 1
   * fires the form's action; any other tap is hit-tested, then checked against the scrollbar.
   */
  public final void pointerPressed(int x, int y) {
    if (active) {
      if (this.above != null) {
        this.above.pointerPressed(x, y);
      } else {
        Vector items;
        Element hit = null;
        items = this.collectSelectable(this, null);
        if (this.selected == null) {
          this.selectFirst();
        }
        if (softKeyRegion(x, y) == 0) {
          if (this.selected == null) {
            return;
          }
          this.selected.pointerPressed(x, y);
        } else if (softKeyRegion(x, y) == 1) {
          this.fireAction();
        } else {
          Element item;
          for (int i = 0; i < items.size(); ++i) {
            // The last visible element containing the point inside the content band wins; a tap on
            // a button also restarts the tooltip timer.
            if ((item = (Element) items.elementAt(i)).isVisible() && item.contains(x, y)
                && y >= this.cachedHeight && y <= this.cachedHeight + this.baseline) {
              hit = item;
              if (item instanceof Button) {
                this.lastActivity = GameScreen.clock;
              }
            }
          }

          // A tap on the already-selected element is passed to it, while a tap on another element
          // only selects it.
          if (hit == this.selected && this.selected != null) {
            this.selected.pointerPressed(x, y);
          }

          if (hit != null) {
            this.selected = hit;
          }

          // A press on the thumb starts a drag; a press on the track above or below it scrolls by
          // the gap between the tap and the nearer thumb edge.
          if (this.thumbTop != -1) {
            if (this.scrollRegion(x, y) == 0) {
              this.dragStartY = y;
            } else {
              if (this.scrollRegion(x, y) == 1) {
                // Example: cachedHeight 30, thumbTop 20, tap at y 40: the offset grows by
                // 30+4+20-40 = 14, scrolling up 14 px.
                this.scrollOffset += this.cachedHeight + 4 + this.thumbTop - y;
                return;
              }

              if (this.scrollRegion(x, y) == 2) {
                this.scrollOffset -= y - (this.cachedHeight + 4 + this.thumbTop + this.thumbHeight);
              }
            }
          }

        }
      }
    }
  }

  public final void pointerReleased(int x, int y) {
    if (this.above != null) {
      this.above.pointerReleased(x, y);
    } else {
      // Ends any drag, so later pointerDragged calls do nothing until the thumb is pressed again.
      this.dragStartY = -1;
    }
  }

  public final void pointerDragged(int x, int y) {
    if (this.above != null) {
      this.above.pointerDragged(x, y);
    } else {
      if (this.dragStartY != -1) {
        // The content moves with the finger by the drag delta and is clamped between cachedHeight
        // and the bottom limit computed from contentHeight.
        this.scrollOffset -= y - this.dragStartY;
        this.dragStartY = y;
        if (this.scrollOffset >= this.cachedHeight) {
          this.scrollOffset = this.cachedHeight;
        } else if (this.scrollOffset <= this.cachedHeight - (this.contentHeight - this.baseline)) {
          this.scrollOffset = this.cachedHeight - (this.contentHeight - this.baseline);
        }
      }

    }
  }

  // 0: on the thumb, 1: track above the thumb, 2: track below the thumb, -1: elsewhere
  private int scrollRegion(int x, int y) {
    // The hit column is the 10 px strip that ends at the form's right edge.
    if (x > this.marginTop + this.paddingTop - 5 - 5 && y > this.cachedHeight + 4 + this.thumbTop
            && x < this.marginTop + this.paddingTop && y < this.cachedHeight + 4 + this.thumbTop + this.thumbHeight) {
      return 0;
    } else if (x > this.marginTop + this.paddingTop - 5 - 5 && x < this.marginTop + this.paddingTop && y > this.cachedHeight + 4
            && y < this.cachedHeight + 4 + this.thumbTop) {
      return 1;
    } else {
      return x > this.marginTop + this.paddingTop - 5 - 5 && x < this.marginTop + this.paddingTop && y > this.cachedHeight + 4 + this.thumbTop + this.thumbHeight
              && y < this.cachedHeight + this.baseline ? 2 : -1;
    }
  }

  /**
   * Returns 0 for the left label area at the bottom, 1 for either of two areas on the right, and
   * -1 otherwise.
   */
  private static byte softKeyRegion(int x, int y) {
    if (x > 14 && y > GameScreen.screenHeight - TextBox.lineHeight && x < 14 + (TextBox.charWidth << 1) && y < GameScreen.screenHeight) {
      return 0;
    } else if (x > GameScreen.screenWidth - 15 && y > GameScreen.screenHeight - 32 - 20 && x < GameScreen.screenWidth - 3 && y < GameScreen.screenHeight - 32 - 1) {
      return 1;
    } else {
      return x > GameScreen.screenWidth - 40 && y > GameScreen.screenHeight - 20 ? (byte) 1 : -1;
    }
  }

  /**
   * Called by fireAction, close and closeByName: it drops the selection, stops the run script,
   * runs the close script and restarts the idle timer.
   */
  public final void activate() {
    this.selected = null;
    this.autoRun = false;
    // 激活窗口被关闭的时候执行的脚本
    if (this.closeScript != null) {
      this.getPrompt().parse(this.closeScript);
    }

    this.lastIdleTime = 0L;
    if (this.getName() != null && "chat".endsWith(this.getName())) {
      ChatManager.openFlags[ChatManager.channel] = false;
    }
  }

  /**
   * A failing script is printed along with its stack trace instead of being propagated.
   */
  public final void runCommand(String script) {
    try {
      this.getPrompt().parse(script);
    } catch (Exception e) {
      System.out.println(script + "为空");
      e.printStackTrace();
    }
  }

  /**
   * Reads the form tag's attributes, works out the size and position, then reads child events
   * until the end form tag at the depth recorded in anchor.
   */
  public final void parseContent(TagReader r) {
    // The recorded depth keeps end tags of nested forms from ending this loop.
    anchor = r.getDepth();
    // -32768 marks a position that was not given; it is filled in later.
    int x = -32768, y = -32768;
    String type = null;
    int j = r.getAttributeCount();
    for (int i = 0; i < j; i++) {
      // Each attribute has its own try block, so a malformed value is printed and skipped and the
      // rest are still read.
      try {
        String key = r.getAttributeName(i);
        String v = r.getAttributeValue(i);
        if (key.equals("nm")) {
          this.name = v;
        } else if (key.equals("tl")) {
          this.title = v;
        } else if (key.equals("pic")) {
          this.setSize(Integer.parseInt(v));
        } else if (key.equals("w")) {
          if (v.indexOf('%') >= 0) {
            v = v.trim();
            // Percentages scale the screen size: "50%" of a 240 px width gives 120.
            paddingTop = (short) (Short.parseShort(v.substring(0, v.length() - 1)) * this.screen.getWidth() / 100);
          } else {
            paddingTop = Short.parseShort(v);
          }
        } else if (key.equals("h")) {
          if (v.indexOf('%') >= 0) {
            v = v.trim();
            paddingLeft = (short) (Short.parseShort(v.substring(0, v.length() - 1)) * this.screen.getHeight() / 100);
          } else {
            paddingLeft = Short.parseShort(v);
            if (paddingLeft < screen.getHeight()) {
              short k;
              // Absolute heights smaller than the screen are rescaled to the line height. With 65
              // and a line height of 14: k = 56/14 = 4, giving 9 + 8 + 48*14/12 = 73.
              paddingLeft = (short) (9 + ((k = (short) ((paddingLeft - 3 - 6) / 14)) << 1) + (paddingLeft - 3 - 6 - (k << 1)) * TextBox.lineHeight / 12);
            }
          }
        } else if (key.equals("x")) {
          if (v.indexOf('%') >= 0) {
            v = v.trim();
            x = Short.parseShort(v.substring(0, v.length() - 1)) * this.screen.getWidth() / 100;
          } else {
            x = Short.parseShort(v);
          }
        } else if (key.equals("y")) {
          if (v.indexOf('%') >= 0) {
            v = v.trim();
            // Percentage y values use the screen height minus 32.
            y = Short.parseShort(v.substring(0, v.length() - 1)) * (this.screen.getHeight() - 32) / 100;
          } else {
            y = Short.parseShort(v);
          }
        } else if (key.equals("pl")) {
          type = v;
        } else if (key.equals("run")) {
          this.runScript = v;
          this.autoRun = true;
        } else if (key.equals("prun")) {
          // prun takes effect only when the canvas reports pointer events.
          if (GameCanvas.instance.hasPointerEvents()) {
            this.runScript = v;
            this.autoRun = true;
          }
        } else if (key.equals("ob")) {
          outputBuffer.append(v);
        } else if (key.equals("lc")) {
          idleLimit = Short.parseShort(v);
        } else if (key.equals("ub")) {
          badgeCount = Integer.parseInt(v);
        } else if (key.equals("type")) {
          if (v.equals("sm")) {
            compact = true;
          }
        } else if (key.equals("open")) {
          // 打开界面执行的脚本
          openScript = v;
          pendingOpen = true;
        } else if (key.equals("close")) {
          closeScript = v;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
    // 设置紧凑的布局样式
    if (this.compact) {
      // Compact forms become a fixed strip one line high, 80% wide at 10% from the left, and they
      // clear the static active flag shared by every form.
      x = this.screen.getWidth() * 10 / 100;
      y = 2;
      paddingTop = (short) (this.screen.getWidth() * 80 / 100);
      paddingLeft = (short) (TextBox.lineHeight + 4);
      active = false;
    }

    //如果没有指定form的宽度和高度，那么指定全屏
    if (paddingTop == -32768) {
      paddingTop = (short) this.screen.getWidth();
    }
    if (paddingLeft == -32768) {
      paddingLeft = (short) this.screen.getHeight();
    }

    if (paddingTop != screen.getWidth()) {
      // Widths other than the full screen are rescaled by charWidth: 120 with charWidth 6 becomes
      // 24 + 96*6/12 = 72.
      paddingTop = (short) (24 + (paddingTop - 4 - 4 - 16) * TextBox.charWidth / 12);
    }
    if (x == -32768) {
      // Unset coordinates centre the form on that axis.
      x = (short) (screen.getWidth() - paddingTop >> 1);
    }
    if (y == -32768) {
      y = (short) (screen.getHeight() - paddingLeft >> 1);
    }

    //设置形式的位置
    this.layoutMode = 0;
    if (type != null) {
      int col;
      int row;
      // Any pl value first moves the form to x 2.
      x = 2;
      if (type.equals("ld")) {
        this.layoutMode = 1;
        y = (short) (GameScreen.screenHeight - paddingLeft - 2);
      } else if (type.equals("lt")) {
        this.layoutMode = 3;
        y = 2;
      } else if (type.equals("fw")) {
        this.layoutMode = 2;
      } else if (type.indexOf(':') != -1) {
        // "c:r" takes its first character as a divisor of the height and the part after the colon
        // as a row: "3:1" with height 90 gives 30 and y 2 + 1*32 = 34.
        col = Integer.parseInt(type.substring(0, 1));
        row = Integer.parseInt(type.substring(2));
        paddingLeft /= col;
        y = 2 + row * (paddingLeft + 2);
        this.layoutMode = 4;
      }
    }
    // Windowed forms larger than the screen shrink to the screen size minus 4 and move to 2.
    if (!this.isFullScreen()) {
      if (paddingTop > screen.getWidth()) {
        paddingTop = (short) (screen.getWidth() - 4);
        x = 2;
      }

      if (paddingLeft > screen.getHeight()) {
        paddingLeft = (short) (screen.getHeight() - 4);
        y = 2;
      }
    }
    // addText sees every event. A nested form tag recurses with the same screen and listener, up
    // configures the overlay area, s turns its text into this form's script parser, and anything
    // else goes to parseElement.
    do {
      r.next();
      String tagName = r.getName();
      addText(r);
      if (r.getEventType() == XmlPullParser.START_TAG) {
        if (tagName.equals("form")) {
          Form f = new Form(this.screen, this.listener);
          this.subForms.addElement(f);
          f.parseContent(r);
        } else if (tagName.equals("up")) {
          this.scrollable = true;
          String s;
          if ((s = r.getAttributeValue(null, "w")) != null) {
            this.clipWidth = Short.parseShort(s);
          }

          if ((s = r.getAttributeValue(null, "h")) != null) {
            this.clipHeight = Short.parseShort(s);
          }

          if ((s = r.getAttributeValue(null, "t")) != null) {
            this.alignMode = (byte) s.charAt(0);
          }

          skipUntil(r, tagName);
        } else if (tagName.equals("s")) {
          r.next();
          String txt = r.getText();
          this.prompt = new Parser();
          this.prompt.setText(txt);
          this.prompt.setListener(new FormFunctions(this));
          skipUntil(r, tagName);
        } else {
          parseElement(r);
        }

        // Each child handler must leave the reader on that child's end tag.
        r.require(XmlPullParser.END_TAG, null, tagName);
      }
    } while (r.getEventType() != XmlPullParser.END_TAG || !r.getName().equals("form") || anchor != r.getDepth());

    // The position is applied last because setPosition depends on the final size, the title and
    // alignMode.
    this.setPosition(x, y);
  }

  /**
   * Follows the above chain to its end; it returns this when nothing is stacked.
   */
  public final Form getTopmost() {
    Form f = this;
    while (f.above != null) {
      f = f.above;
    }
    return f;
  }

  /**
   * Returns the owner; closeByName uses this to walk up the owner chain.
   */
  public final Activatable copy() {
    return this.owner;
  }

  /**
   * outputBuffer holds "script:flag". The script is parsed after activate has run the close
   * script, and a flag of "0" keeps the form bound; otherwise the owner drops it. Tokenising a
   * fresh StringBuffer leaves outputBuffer intact for the next call.
   */
  public final void fireAction() {
    StringBuffer cmd = new StringBuffer(this.outputBuffer.toString());
    this.activate();
    if (cmd.length() != 0) {
      String s = Button.nextToken(cmd, ':');
      this.getPrompt().parse(s);
      if ("0".equals(Button.nextToken(cmd, ':'))) {
        return;
      }
    }

    if (this.owner != null) {
      this.owner.bindForm(null);
    }
  }

  public final boolean isFullScreen() {
    // Only exact equality with both screen dimensions counts, so a form only 1 px smaller is
    // treated as windowed.
    return paddingTop == GameScreen.screenWidth && paddingLeft == GameScreen.screenHeight;
  }

  public final Element getSelected() {
    return this.selected;
  }

  /**
   * Setting the flag also pauses the game screen while forms are inactive.
   */
  public static void setActive(boolean value) {
    active = value;
    stepCounter = 0;
    GameScreen.setPaused(!value);
  }

  /**
   * Walks only the above chain, starting with the form above this one, never this form itself.
   */
  public final Form findSibling(String formName) {
    Form form = this;

    while ((form = form.above) != null) {
      if (formName.equals(form.getName())) {
        return form;
      }
    }

    return null;
  }

  /**
   * Searches from the screen's scene root, so any form on the stack can be found; returns null
   * when there is no scene.
   */
  public final Form findForm(String formName) {
    if (this.screen.getScene() != null) {
      return this.screen.getScene().findDescendant(formName);
    }
    return null;
  }

  /**
   * Compares names case-insensitively. For each form along the above chain it checks the form's
   * own name, then searches its subForms recursively, before moving up.
   */
  private Form findDescendant(String formName) {
    Form form;
    for (form = this; form.name == null || !form.name.toLowerCase().equals(formName.toLowerCase()); form = form.above) {
      int size = form.subForms.size();

      for (int i = 0; i < size; ++i) {
        Form child = (Form) form.subForms.elementAt(i);
        Form found;
        if ((found = child.findDescendant(formName)) != null) {
          return found;
        }
      }

      if (form.above == null) {
        return null;
      }
    }

    return form;
  }

  /**
   * Converts the outer box into the content area. Example: x 10, y 20, size 200x150, a title, line
   * height 14, windowed, no overlay: content x 18, width 187, top 40, height 150-16-9 = 125, and
   * the scroll offset starts at 40.
   */
  public final void setPosition(int x, int y) {
    this.marginTop = (short) x;
    this.marginLeft = (short) y;
    this.cachedWidth = (short) (this.marginTop + 4);
    this.lineHeight = this.paddingTop;
    this.cachedHeight = this.marginLeft;
    this.baseline = this.paddingLeft;
    byte lineHeightOffset = TextBox.lineHeight;
    if (this.title != null) {
      this.cachedHeight += lineHeightOffset;
      this.baseline -= lineHeightOffset + 2;
    }
    if (this.isFullScreen()) {
      this.baseline -= lineHeightOffset + 2;
    }

    // Carves the overlay rectangle off the bottom, left, right or top of the content area,
    // shrinking the content on that side.
    if (this.alignMode != 110) {
      switch (this.alignMode) {
        case 98:// 'b'
          this.baseline -= clipHeight;
          this.clipX = (short) (this.marginTop + 2);
          this.clipY = (short) (this.cachedHeight + this.baseline);
          this.clipWidth = (short) (this.paddingTop - 4);
          break;
        case 108:// 'l'
          this.clipX = this.cachedWidth;
          this.cachedWidth += clipWidth;
          this.lineHeight -= clipWidth;
          this.clipY = this.cachedHeight;
          this.clipHeight = (short) this.baseline;
          break;
        case 114:// 'r'
          this.lineHeight -= clipWidth;
          this.clipX = (short) (this.cachedWidth + this.lineHeight);
          this.clipY = this.cachedHeight;
          this.clipHeight = (short) this.baseline;
          break;
        case 116:// 't'
          this.baseline -= clipHeight;
          this.clipY = this.cachedHeight;
          this.cachedHeight += clipHeight;
          this.clipX = this.cachedWidth;
          this.clipWidth = (short) (this.paddingTop - 2);
          break;
        default:
          break;
      }
    }

    // Fixed insets applied after the overlay cut: 4 px left, 6 px top, and 13 and 9 px taken off
    // width and height.
    this.cachedWidth += 4;
    this.lineHeight -= 13;
    this.cachedHeight += 6;
    this.baseline -= 9;
    // Repositioning always scrolls back to the top.
    this.scrollOffset = this.cachedHeight;
  }

  /**
   * Stacks a form on this one, or removes the stacked form when given null. The new form gets this
   * as owner, runs its open script on the next paint and loses any form of its own stacked above
   * it.
   */
  public final void bindForm(Form form) {
    if (form != null) {
      form.owner = this;
      form.pendingOpen = true;
      // floating forms open next to the selected element, kept on screen
      if (form.layoutMode == 2 && this.selected != null) {
        // Floating forms open 10 px right of and below the selection. They flip to the left when
        // they would pass the right edge, are capped above the 23 px bottom band and are clamped
        // at 0.
        int left = this.selected.marginTop + 10;
        int shiftedLeft = left - form.paddingTop;
        int top = this.selected.marginLeft + 10;
        int maxTop = GameScreen.screenHeight - 16 - 7 - form.paddingLeft;
        short posX = (short) (left + form.paddingTop > GameScreen.screenWidth ? shiftedLeft : left);
        short posY = (short) (top < maxTop ? top : maxTop);
        if (posX < 0) {
          posX = 0;
        }

        if (posY < 0) {
          posY = 0;
        }

        form.setPosition(posX, posY);
      }

      form.bindForm((Form) null);
    }

    this.above = form;
  }

  public final Form getAbove() {
    return this.above;
  }

  /**
   * Registers this form as a screen's scene or as a form's above without setting pendingOpen or
   * moving it, unlike bindForm.
   */
  public final void setOwnerContainer(Activatable container) {
    if (container != null) {
      if (container instanceof GameScreen) {
        ((GameScreen) container).scene = this;
      } else if (container instanceof Form) {
        ((Form) container).above = this;
      }
    }

    this.owner = container;
  }

  public static boolean isActive() {
    return active;
  }

  /**
   * Selecting an element also scrolls just enough to bring its line into the visible band.
   */
  public final void setSelectedItem(Element element) {
    this.selected = element;
    if (element != null) {
      if (element.marginLeft + TextBox.lineHeight > 0 && element.marginLeft < this.cachedHeight) {
        this.scrollOffset += this.cachedHeight - element.marginLeft;
      }

      if (element.marginLeft + TextBox.lineHeight > this.cachedHeight + this.baseline) {
        this.scrollOffset -= element.marginLeft - (this.cachedHeight + this.baseline) + TextBox.lineHeight;
      }
    }
  }

  /**
   * Built on first use with a single space as its text and this form's functions as listener.
   */
  public final Parser getPrompt() {
    if (this.prompt == null) {
      this.prompt = new Parser();
      this.prompt.setText(" ");
      this.prompt.setListener(new FormFunctions(this));
    }

    return this.prompt;
  }

  public final void onItemEvent(Element element, String command) {
    if (this.listener != null) {
      this.listener.handle(element, command);
    }
  }

  /**
   * owner and above are read before activate runs, then the owner is rebound to this form's above,
   * so a form stacked on this one takes its place; finally this form's own link is cleared.
   */
  public final void close() {
    Activatable previousOwner = this.owner;
    Form child = this.above;
    activate();
    if (previousOwner != null) {
      previousOwner.bindForm(child);
    }

    bindForm((Form) null);
  }

  /**
   * Starts at the scene found by name and climbs through each owner via copy, unstacking and
   * activating every level in turn.
   */
  public static final void closeByName(String formName) {
    for (Activatable target = GameCanvas.instance.findSceneByName(formName); target != null; target = target.copy()) {
      target.bindForm((Form) null);
      target.activate();
    }
  }
}
