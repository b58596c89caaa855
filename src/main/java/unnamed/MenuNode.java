/*
 * Manages a tree of popup menus, in which each node holds entries, optional submenus, separators,
 * a selection, a scroll window and a focus flag. Each entry is an Object[] whose int[] info slot
 * holds the id, last painted x and y, an enabled flag and the submenu index. paint works out the
 * size and screen position again on every call and writes each visible entry's coordinates back
 * into its info array, so getItemAt, getItemY and selectItem see the layout from the last paint.
 * Focusing a node clears focus on its parent and its direct children. setScreenSize must be called
 * before painting, because the width cap and position clamping read the shared screen bounds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class MenuNode {
   /**
    * Stays -1 unless set by the constructor; addChild passes it on to each submenu it creates.
    */
   private int type = -1;
   private MenuNode parent = null;
   // container for items - each item/entry is stored into an Object[] consisting of the following:
   // Object[0]: item info int[]{id, x, y, enabled, childIndex (-1 if no child menu)}
   // Object[1]: item string (name)
   // Object[2]: (optional) item string (extra text)
   private Vector items = new Vector();
   /**
    * Created when the first submenu is added; an entry's info[4] is its position in this Vector.
    */
   private Vector children;
   /**
    * Holds item indices; a one-pixel line is drawn after each listed index.
    */
   private Vector separators = null;
   private boolean shown = false;
   private boolean focused = false;
   /**
    * -1 means no selection; paint then selects the first enabled entry.
    */
   private int selectedIndex = -1;
   /**
    * Index of the first visible entry; visibleCount entries are drawn from it, and paint sets that
    * count.
    */
   private int scrollOffset = 0;
   private int visibleCount = 0;
   private int posX = 0;
   private int posY = 0;
   /**
    * paint turns the anchor and alignment into posX/posY on each call.
    */
   private int anchorX = 0;
   private int anchorY = 0;
   private int width;
   private int height;
   private int itemWidth;
   private int itemHeight;
   /**
    * Width of the widest extra text plus 2; it is only ever raised with Math.max, so all badges
    * share one width.
    */
   private int badgeWidth = 0;
   private boolean outlined = false;
   private int paddingX = 4;
   private int paddingY = 3;
   /**
    * Marker arrays {marker, x, y}, created on the first scrollable paint and returned by getItemAt
    * as hit targets.
    */
   private int upArrow[] = null;
   private int downArrow[] = null;
   private boolean scrollable = false;
   private int arrowSize = 10;
   /**
    * 0 puts the top-left at the anchor, 1 the top-right, 2 the bottom-left and 3 the bottom-right.
    */
   private int alignment = 0;

   /**
    * Shared by every menu as x, y, width and height; all zero until setScreenSize is called.
    */
   private static int screenBounds[] = new int[4];
   // when set, menus are painted with larger paddings and scroll arrows
   public static boolean touchLayout = false;

   public MenuNode() {
   }

   public MenuNode(final int type) {
      this.type = type;
   }

   public final int getType() {
      return type;
   }

   public final Object addItem(final String name, final int itemId) {
      return addEntry(name, itemId);
   }

   public final Object addEntry(final String name, final int itemId) {
      // New entries start enabled, at position 0,0, with no submenu.
      final int info[] = new int[]{
         itemId, 0,
         0, 1,
         -1
      };
      final Object entry[] = new Object[]{
         info,
         name,
         null
      };
      items.addElement(entry);
      // The live entry array is returned, so changes made through setEnabled or selectItem on it
      // affect this menu directly.
      return entry;
   }

   public final void addSeparator() {
      if (separators == null) {
         separators = new Vector();
      }
      // Records the index of the last added entry, so call it right after the entry the line
      // should follow; on an empty menu it stores -1, which no drawn row has.
      separators.addElement(new Integer(items.size() - 1));
   }

   public final MenuNode addChild(final String name, final int itemId) {
      addEntry(name, itemId);
      // create the child node
      MenuNode child = new MenuNode(type);
      // The entry just appended by addEntry is the one that gets the submenu link.
      final int childIndex = items.size() - 1;
      final MenuNode parent = this;
      if (childIndex >= 0 && childIndex <= parent.items.size() - 1) {
         if (parent.children == null) {
            parent.children = new Vector();
         }
         final int entryInfo[] = (int[])((Object[])parent.items.elementAt(childIndex))[0];
         // The entry points at the slot the child is about to take, so the third submenu added
         // gets 2.
         entryInfo[4] = parent.children.size();
         // add the child to the parent's list
         child.parent = parent;
         parent.children.addElement(child);
      }
      return child;
   }

   /**
    * Only the three lists are emptied; selection, scroll and size fields keep their values.
    */
   public final void clear() {
      items.removeAllElements();
      if (children != null) {
         children.removeAllElements();
      }
      if (separators != null) {
         separators.removeAllElements();
      }
   }

   public final MenuNode getChild(final int index) {
      final Object entry[] = ((Object[])items.elementAt(index));
      final int entryInfo[] = (int[])entry[0];
      // Returns null when the entry has no submenu or its index is beyond the children list.
      if (children != null && entryInfo[4] >= 0 && children.size() > entryInfo[4]) {
         return (MenuNode)children.elementAt(entryInfo[4]);
      }
      return null;
   }

   public final MenuNode getParent() {
      return parent;
   }

   public final int getFirstSeparator() {
      if (separators != null && separators.size() > 0) {
         return ((Integer)separators.firstElement()).intValue();
      }
      return -1;
   }

   // returns root menu
   public final MenuNode getRoot() {
      MenuNode result = this;
      while (result.parent != null) {
         result = result.parent;
      }
      return result;
   }

   public final boolean hasParent() {
      if (parent != null) {
         return true;
      }
      return false;
   }

   public final boolean isShown() {
      return shown;
   }

   private void showNow() {
      shown = true;
      // Focusing here also clears focus on the parent and the direct submenus.
      setFocused(true);
   }

   public final void showAt(final int x, final int y) {
      showNow();
      // Alignment 0 puts the top-left corner at (x, y), subject to clamping in paint.
      setAnchor(x, y, 0);
   }

   public final void showAligned(final int align) {
      showNow();
      // The argument becomes the anchor y with alignment 2, so the bottom edge sits at y = align
      // and the left edge at x = 1, before screen clamping.
      setAnchor(1, align, 2);
   }

   // resets the menu
   public final void reset() {
      // Hides this node and, through resetChildren, every submenu below it.
      shown = false;
      focused = false;
      selectedIndex = -1;
      scrollOffset = 0;
      resetChildren();
   }

   public final void resetChildren() {
      if (children == null) {
         return;
      }
      for (int i = 0; i < children.size(); i++) {
         ((MenuNode)children.elementAt(i)).reset();
      }
   }

   public final void setOutlined(final boolean outlined) {
      this.outlined = outlined;
   }

   public final void selectItem(final Object entry) {
      Object item[]; // menu item
      // A match needs the same id, x and y plus an enabled flag, so among entries sharing an id
      // the one painted at the passed coordinates wins; before any paint all positions are 0, and
      // the first enabled entry with that id is picked.
      if ((item = (Object[])entry) != null && item.length > 0) {
         final int entryInfo[] = (int[])item[0];
         if (entryInfo != null && entryInfo.length > 0) {
            // find the item (and its index) from the current menu
            for (int i = 0; i < items.size(); i++) {
               final int itemInfo[] = (int[])((Object[])items.elementAt(i))[0];
               if (itemInfo[0] == entryInfo[0] &&
                  itemInfo[1] == entryInfo[1] &&
                  itemInfo[2] == entryInfo[2] &&
                  itemInfo[3] > 0) {
                  // The scroll offset is left unchanged, so the chosen entry may sit outside the
                  // visible window until scrolling moves it.
                  setSelectedIndex(i);
                  break;
               }
            }
         }
      }
   }

   private void setAnchor(final int x, final int y, final int alignment) {
      anchorX = x;
      anchorY = y;
      this.alignment = alignment;
   }

   /**
    * Right edge from the last paint, which can serve as the x for showAt on a submenu.
    */
   public final int getRightX() {
      return posX + width;
   }

   public final void setFocused(final boolean focused) {
      this.focused = focused;
      // Clearing focus on the parent only sets its flag, because the false branch does nothing
      // more, so grandparents and siblings keep theirs.
      if (this.focused) { // if this menu gains focus, unfocus all others
         // unfocus from parent
         if (parent != null) {
            parent.setFocused(false);
         }
         // unfocus the children of this menu
         if (children != null) {
            for (int c = 0; c < children.size(); c++) {
               ((MenuNode)children.elementAt(c)).setFocused(false);
            }
         }
      }
   }

   public final MenuNode getFocusedNode() {
      MenuNode result;
      // look for a shown node among the child menus first
      if (!focused && children != null) {
         for (int c = 0; c < children.size(); c++) {
            if ((result = ((MenuNode)children.elementAt(c)).getFocusedNode()) != null && result.shown) {
               return result;
            }
         }
      }
      // if not found, return this
      return this;
   }

   public final void setSelectedIndex(final int index) {
      if (index == selectedIndex) {
         return;
      }
      // Moving before the first entry wraps to the last and scrolls it to the bottom row, e.g. 12
      // entries with 5 visible give index 11 and offset 7.
      if (index < 0) {
         selectedIndex = items.size() - 1;
         scrollOffset = selectedIndex - visibleCount + 1;
      } else if (index > items.size() - 1) {
         selectedIndex = 0;
         scrollOffset = 0;
      } else {
         selectedIndex = index;
      }
   }

   public final void scrollUp() {
      // With no enabled entry, moveSelection would have nothing to stop on, so the selection is
      // cleared instead.
      if (!hasSelectableItem()) {
         selectedIndex = -1;
         return;
      }
      moveSelection(true);
   }

   public final void scrollDown() {
      if (!hasSelectableItem()) {
         selectedIndex = -1;
         return;
      }
      moveSelection(false);
   }

   private void moveSelection(final boolean up) {
      do {
         if (up) {
            // On the top visible row with entries above, the window and the selection shift up
            // together; otherwise setSelectedIndex moves the selection and handles wrapping.
            if (selectedIndex == scrollOffset && scrollOffset > 0) {
               scrollOffset--;
               selectedIndex--;
            } else {
               setSelectedIndex(selectedIndex - 1);
            }
         } else {
            // On the bottom visible row with entries below, the window scrolls down by one.
            if (selectedIndex - scrollOffset == visibleCount - 1 && scrollOffset + visibleCount < items.size()) {
               scrollOffset++;
               selectedIndex++;
            } else {
               setSelectedIndex(selectedIndex + 1);
            }
         }
      } while (!isEnabled(getSelectedItem()));
   }

   private boolean hasSelectableItem() {
      for (int i = 0; i < items.size(); i++) {
         final int entryInfo[] = ((int[])((Object[])items.elementAt(i))[0]);
         if (entryInfo[3] > 0) {
            return true;
         }
      }
      return false;
   }

   public final int getSelectedIndex() {
      return selectedIndex;
   }

   public final Object getSelectedItem() {
      if (selectedIndex < 0 || selectedIndex >= items.size()) {
         return null;
      }
      return items.elementAt(selectedIndex);
   }

   public final Object getItem(final int index) {
      if (index < 0 || index >= items.size()) {
         return null;
      }
      return items.elementAt(index);
   }

   public final Vector getItems() {
      return items;
   }

   /**
    * Returns the y from the last paint, or 0 for an index out of range.
    */
   public final int getItemY(final int index) {
      int result = 0;
      if (index >= 0 && index < items.size()) {
         result = ((int[])((Object[])items.elementAt(index))[0])[2];
      }
      return result;
   }

   public final boolean containsPoint(final int x, final int y) {
      // Strict comparisons put the outermost pixel rows and columns outside the menu.
      return x > posX && x < posX + width &&
         y > posY && y < posY + height;
   }

   public final Object getItemAt(final int x, final int y) {
      // Arrow bounds come from the last scrollable paint, and they are tested before the entries.
      if (scrollable) {
         // is up arrow?
         if (
            x > upArrow[1] && x < upArrow[1] + itemWidth &&
            y > upArrow[2] && y < upArrow[2] + arrowSize
            ) {
            return upArrow;
         }
         // is down arrow?
         if (
            x > downArrow[1] && x < downArrow[1] + itemWidth &&
            y > downArrow[2] && y < downArrow[2] + arrowSize
            ) {
            return downArrow;
         }
      }
      // look in the items
      for (int i = scrollOffset; i < scrollOffset + visibleCount; i++) {
         // get item
         final Object entry[];
         final int itemInfo[] = (int[])(entry = (Object[])items.elementAt(i))[0];
         if (x > itemInfo[1] && x < itemInfo[1] + itemWidth &&
            y > itemInfo[2] && y < itemInfo[2] + itemHeight) {
            return entry;
         }
      }
      return null;
   }

   public final void paint(final ScreenPainter sp) {
      // A hidden menu draws nothing, and its submenus are skipped as well.
      if (!shown) {
         return;
      }

      final Font font = sp.graphics.getFont();
      int[] colors = ClientState.colors;
      // The larger touch paddings are written into this node's fields and remain after touchLayout
      // is turned off.
      if (touchLayout) {
         this.paddingY = 6;
         this.paddingX = 6;
         this.arrowSize = 20;
      }
      final int fontId = Drawing.fontIndex(font);
      // resize menu box according to text width/height
      for (int i = 0; i < this.items.size(); i++) {
         final Object entry[] = (Object[])this.items.elementAt(i);
         // Example: a 40 px name with paddingX 4 gives 48; a 20 px extra text adds 22 + 8 for 78;
         // a submenu arrow adds 16 for 94.
         int entryWidth = Drawing.stringWidth(fontId, (String)entry[1]) + this.paddingX * 2;
         // extra text
         if (entry.length > 2 && entry[2] != null) {
            final int extraWidth = Drawing.stringWidth(fontId, (String)entry[2]) + 2;
            this.badgeWidth = Math.max(this.badgeWidth, extraWidth);
            entryWidth += extraWidth + 8; // add padding
         }
         // children arrow
         final int entryInfo[];
         if ((entryInfo = (int[])entry[0])[4] >= 0) {
            entryWidth += 16;
         }
         // auto-select first enabled item
         if (this.selectedIndex == -1 && entryInfo[3] > 0) {
            this.selectedIndex = i;
         }
         // maximum width
         this.itemWidth = Math.max(this.itemWidth, entryWidth);
      }
      // maximum width of 100%
      if (this.itemWidth > screenBounds[2]) {
         this.itemWidth = screenBounds[2];
      }
      // Example: a 12 px font with paddingY 3 gives 18 px rows.
      this.itemHeight = Drawing.fontHeight(fontId) + 2 * this.paddingY;
      this.width = this.itemWidth;
      this.height = this.itemHeight * this.items.size();
      if (this.separators != null) {
         this.height += this.separators.size(); // add 1 pixel for each separator
      }
      // When the menu is too tall, the window is fitted between the two arrows: a 200 px screen,
      // arrowSize 10 and 18 px rows give (200 − 20) / 18 = 10 rows and a height of 200.
      if (this.height > screenBounds[3]) {
         this.visibleCount = (screenBounds[3] - 2 * this.arrowSize) / this.itemHeight;
         this.height = this.itemHeight * this.visibleCount + 2 * this.arrowSize;
         this.scrollable = true;
      } else {
         this.visibleCount = this.items.size();
         this.scrollable = false;
      }

      // set position according to alignment
      switch (this.alignment) {
         case 0: // default
            this.posX = this.anchorX;
            this.posY = this.anchorY;

            break;
         case 1:
            this.posX = this.anchorX - this.width;
            this.posY = this.anchorY;

            break;
         case 2:
            this.posX = this.anchorX;
            this.posY = this.anchorY - this.height;

            break;
         case 3:
            this.posX = this.anchorX - this.width;
            this.posY = this.anchorY - this.height;

            break;
      }
      // screen boundaries check
      if (this.posX < screenBounds[0]) {
         this.posX = screenBounds[0];
      }
      if (this.posX > screenBounds[0] + screenBounds[2] - this.width) {
         this.posX = screenBounds[0] + screenBounds[2] - this.width;
      }
      if (this.posY < screenBounds[1]) {
         this.posY = screenBounds[1];
      }
      if (this.posY > screenBounds[1] + screenBounds[3] - this.height) {
         this.posY = screenBounds[1] + screenBounds[3] - this.height;
      }
      // paint
      if (this.outlined) {
         // Widened by 2 px so the outline and shadow drawn outside the box are not clipped.
         sp.graphics.setClip(this.posX - 2, this.posY - 2, this.width + 4, this.height + 4);
      } else {
         sp.graphics.setClip(this.posX, this.posY, this.width, this.height);
      }
      sp.graphics.setColor(this.focused ? colors[26] : colors[30]);
      sp.graphics.fillRect(this.posX + 1, this.posY + 1, this.width - 2, this.height - 2);

      // border
      sp.graphics.setColor(this.focused ? colors[27] : colors[37]);
      sp.graphics.drawRect(this.posX + 1, this.posY + 1, this.width - 3, this.height - 3);
      sp.graphics.setColor(this.focused ? colors[28] : colors[38]);
      sp.drawBorder(this.posX, this.posY, this.width, this.height, 0, false);
      // draw items
      int y = this.posY;
      // is scrollable?
      if (this.scrollable) {
         // paint up arrow
         if (this.upArrow == null) {
            // The first element is the marker value that isScrollUp and isScrollDown check; slots
            // 1 and 2 take the arrow's position.
            this.upArrow = new int[]{
               -65530, 0, 0
            };
         }
         if (this.downArrow == null) {
            this.downArrow = new int[]{
               -65531, 0, 0
            };
         }
         sp.graphics.setColor(this.focused ? colors[33] : colors[34]);
         sp.drawArrow(this.posX + (this.width - 10) / 2, y + 2 + (this.arrowSize - 10) / 2, 10, 10, 16);
         // set item coordinates
         this.upArrow[1] = this.posX;
         this.upArrow[2] = y;
         y += this.arrowSize;
      }
      // draw items
      for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount; i++) {
         // get item
         final Object entry[];
         final int entryInfo[] = (int[])(entry = (Object[])this.items.elementAt(i))[0];
         // set item coordinates
         entryInfo[1] = this.posX;
         entryInfo[2] = y;
         final int sel;
         // draw selected item highlight
         if ((sel = this.selectedIndex == i ? 1 : 0) != 0) {
            sp.saveState();
            sp.fillVerticalGradient(this.posX + this.paddingX / 2, y + 2, this.itemWidth - this.paddingX, this.itemHeight - 4, new int[]{
                  colors[29],
                  colors[53],
                  colors[54],
                  colors[55],
                  colors[56]
               }, 5);
            sp.restoreState();
         }
         // Text color priority is selected first, then disabled, then normal.
         int textColor = this.focused ? colors[33] : colors[34];
         if (entryInfo[3] == 0) {
            textColor = this.focused ? colors[31] : colors[39];
         }
         if (sel != 0) {
            textColor = this.focused ? colors[32] : colors[52];
         }
         sp.setColor(textColor);
         // draw item name
         int nameWidth = this.itemWidth - 2 * this.paddingX;
         if (entryInfo[4] >= 0) {
            nameWidth -= 8;
         }
         if (entry.length > 2 && entry[2] != null) {
            nameWidth -= this.badgeWidth;
         }
         sp.drawWrappedString((String)entry[1],
            this.posX + this.paddingX, y,
            nameWidth,
            this.itemHeight,
            1,
            2, "...",
            false, 0);
         // draw arrow if child exists
         if (entryInfo[4] >= 0) {
            sp.drawArrow(this.posX + this.itemWidth - this.paddingX - 8, y + this.itemHeight / 2 - 4, 8, 8, 8);
         }
         // draw item extra text
         if (entry.length > 2 && entry[2] != null) {
            final int color[] = new int[3];
            if (entryInfo[3] == 0) { // disabled
               color[0] = colors[49];
               color[1] = colors[50];
               color[2] = colors[51];
            } else if (sel != 0) {
               color[0] = colors[46];
               color[1] = colors[47];
               color[2] = colors[48];
            } else {
               color[0] = colors[43];
               color[1] = colors[44];
               color[2] = colors[45];
            }
            // Badges are right-aligned inside the padding and share badgeWidth, so they line up in
            // one column.
            final int width = this.badgeWidth;
            final int height = Drawing.fontHeight(fontId);
            final int x = this.posX + this.itemWidth - this.paddingX - width;
            final int badgeY = y + this.paddingY;
            // content
            final String badge = (String)entry[2];
            // paint background
            sp.setColor(color[0]);
            sp.graphics.fillRect(x + 1, badgeY + 1, width - 2, height - 2);
            // paint borders
            sp.drawBorder(x, badgeY, width, height, 0, false);
            sp.setColor(color[1]);
            sp.graphics.drawLine(x + 1, badgeY + 1, x + width - 2, badgeY + 1); // top
            sp.setColor(color[2]);
            // paint text
            final int textWidth = Drawing.stringWidth(fontId, badge);
            // Centres the text in the badge; anchor 20 is Graphics.TOP | Graphics.LEFT.
            sp.graphics.drawString(badge, x + (width - textWidth) / 2, y + this.paddingY, 20);
         }
         // add to y
         y += this.itemHeight;
         // draw separator
         if (this.hasSeparatorAfter(i)) {
            sp.setColor(this.focused ? colors[31] : colors[39]);
            sp.graphics.drawLine(this.posX + 2, y, this.posX + this.itemWidth - 4, y);
            y++; // add 1 extra pixel to accommodate separator
         }
      }
      // draw down arrow
      if (this.scrollable) {
         sp.graphics.setColor(this.focused ? colors[33] : colors[34]);
         // Drawn below the last visible row, at the current y.
         sp.drawArrow(this.posX + (this.width - 10) / 2, y - 2 + (this.arrowSize - 10) / 2, 10, 10, 32);
         // set coordinates for arrow
         this.downArrow[1] = this.posX;
         this.downArrow[2] = y;
      }
      // outline menu
      if (this.outlined) {
         // The outline is drawn 1 px outside the box and the shadow 2 px outside, both inside the
         // widened clip.
         final int outlineColor = this.focused ? colors[28] : colors[38];
         final int outlineColors[] = new int[]{
            outlineColor | 0x66000000
         };
         final int shadowColors[] = new int[]{
            outlineColor | 0x33000000
         };
         sp.drawRoundedBorder(outlineColors, this.posX - 1, this.posY - 1, this.width + 2, this.height + 2, 1);
         sp.drawRoundedBorder(shadowColors, this.posX - 2, this.posY - 2, this.width + 4, this.height + 4, 4);
      }
      // paints children
      this.paintChildren(sp);
   }

   private void paintChildren(final ScreenPainter g) {
      if (children == null) {
         return;
      }
      for (int i = 0; i < children.size(); i++) {
         ((MenuNode)children.elementAt(i)).paint(g);
      }
   }

   private boolean hasSeparatorAfter(final int index) {
      if (separators == null || separators.size() <= 0) {
         return false;
      }
      for (int i = 0; i < separators.size(); i++) {
         if (((Integer)separators.elementAt(i)).intValue() == index) {
            return true;
         }
      }
      return false;
   }

   /**
    * The origin is always 0,0; only the width and height vary.
    */
   public static void setScreenSize(final int w, final int h) {
      screenBounds[0] = 0; // x
      screenBounds[1] = 0; // y
      screenBounds[2] = w; // width
      screenBounds[3] = h; // height
   }

   /**
    * Anything that is not an Object[] entry with a full info array, such as an arrow marker, is
    * ignored.
    */
   public static void setEnabled(final Object item, final boolean enabled) {
      Object[] entry;
      int[] info;
      if (item instanceof Object[] && (entry = (Object[])item) != null && entry.length > 1) {
         if ((info = (int[])entry[0]) != null && info.length > 4) {
            info[3] = enabled ? 1 : 0;
         }
      }
   }

   /**
    * Returns false for null, for arrow markers and for malformed entries.
    */
   public static boolean isEnabled(final Object item) {
      Object[] entry;
      int[] info;
      if (item instanceof Object[] && (entry = (Object[])item) != null && entry.length > 1) {
         if ((info = (int[])entry[0]) != null && info.length > 4) {
            return info[3] > 0;
         }
      }
      return false;
   }

   public static boolean hasChildren(final Object item) {
      Object[] entry;
      int[] info;
      if (item instanceof Object[] && (entry = (Object[])item) != null && entry.length > 1) {
         if ((info = (int[])entry[0]) != null && info.length > 4) {
            return info[4] >= 0;
         }
      }
      return false;
   }

   /**
    * Returns -1 for anything that is not an entry, such as the arrow markers from getItemAt.
    */
   public static int getItemId(final Object item) {
      Object[] entry;
      int[] info;
      if (item instanceof Object[] && (entry = (Object[])item) != null && entry.length > 1) {
         if ((info = (int[])entry[0]) != null && info.length > 4) {
            return info[0];
         }
      }
      return -1;
   }

   /**
    * Only int[] markers can match; entries are Object[] and return false.
    */
   public static boolean isScrollUp(final Object item) {
      int marker[];
      if (item instanceof int[] && (marker = (int[])item) != null && marker.length > 0) {
         return marker[0] == -65530;
      }
      return false;
   }

   public static boolean isScrollDown(final Object item) {
      int marker[];
      if (item instanceof int[] && (marker = (int[])item) != null && marker.length > 0) {
         return marker[0] == -65531;
      }
      return false;
   }
}
