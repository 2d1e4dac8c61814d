/*
 * Drives a dialogue page through the shared game canvas: each test shows a page sent through Wire,
 * presses keys or taps, and runs frames. It then checks the element tree, the selection, pixels of
 * the drawn frame or the command packets queued for the server. PAGE holds a greeting, a
 * two-by-two table of links, an input field, links with key shortcuts and a script, so most tests
 * share it. A frame both updates and draws, so press holds a key down across one whole frame. The
 * canvas outlives each test, so show clears the scenes before each page goes in.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import main.GameCanvas;

class FormsTest {
    /**
     * In document order the page has eight selectable elements: the four table links, the msg
     * field and the links on keys 5, 6 and 7. The 5 link's command carries $msg, which the input
     * test expects to be replaced by the field's text.
     */
    static final String PAGE = "<form nm='talk' tl='村长' w='160' h='160'>你好<br/>"
            + "<tb><tr><td><a cmd='a'>甲</a></td><td><a cmd='b'>乙</a></td></tr>"
            + "<tr><td><a cmd='c'>丙</a></td><td><a cmd='d'>丁</a></td></tr></tb>"
            + "<i nm='msg' w='60'/><a cmd='say:$msg' key='5'>5.留言</a><br/>"
            + "<s>quit() { setOpe(false); close() }</s><a oc='quit()' key='6'>6.离开</a>"
            + "<a oc='nosuch()' cmd='still' key='7'>7.</a></form>";
    GameCanvas canvas;

    @BeforeEach
    void show() throws Exception {
        canvas = Emulator.canvas();
        show(PAGE);
        // Drains the queue left by showing the page, so each test's command() reads only what its
        // own steps queue.
        Emulator.sent();
    }

    void show(String page) throws Exception {
        // The canvas is shared by every test, so scenes left by the last test are cleared before
        // the next page goes in.
        canvas.resetScenes();
        Wire w = new Wire();
        // The page travels as a packet of type 0x1001000 whose body is the page text; the frame
        // after send is where the tests expect it to be laid out.
        w.begin(0x1001000).writeUTF(page);
        w.send();
        Emulator.frame();
    }

    void press(int keyCode) throws Exception {
        // The key is held through one frame, as the frame is where input is read, and only let go
        // afterwards.
        canvas.keyPressed(keyCode);
        Emulator.frame();
        canvas.keyReleased(keyCode);
    }

    String selected() {
        return canvas.getScene().getSelected().getHref();
    }

    /**
     * Each packet read here is the int 0x1000000, an int the tests skip, then the command text;
     * since sent() empties the queue, two calls read two separate presses.
     */
    String command() throws Exception {
        DataInputStream sent = Emulator.packets();
        assertEquals(0x1000000, sent.readInt());
        sent.readInt();
        return sent.readUTF();
    }

    @Test
    void aPageParsesIntoItsElementTree() throws Exception {
        Form form = canvas.getScene();
        assertEquals("talk", form.getName());
        assertEquals("村长", form.title);
        // Children follow the markup: 你好 as a Button, the br as a LineBreak, the table at 2 and
        // the field at 3; in the table, row 1 cell 1 holds 丁.
        assertTrue(form.childAt(0) instanceof Button);
        assertTrue(form.childAt(1) instanceof LineBreak);
        TableView table = (TableView) form.childAt(2);
        RowLayout row = (RowLayout) table.childAt(1);
        TableCellWidget cell = (TableCellWidget) row.childAt(1);
        assertEquals("丁", cell.childAt(0).getHref());
        assertTrue(form.childAt(3) instanceof InputField);
        assertEquals("msg", form.childAt(3).getName());
        assertEquals(8, Container.collectSelectable(form, null).size());
        press(-7);
        assertNull(canvas.getScene(), "the right soft key closes the page");
        // 22 is pressed with the page already closed; the check is only that no key stays held
        // once it is released.
        press(22);
        assertFalse(canvas.hasAnyKey(), "its other code, let go, is not held");
    }

    @Test
    void theArrowKeysMoveAcrossTheCellsOfTheTable() throws Exception {
        // The table keeps its grid of 甲 乙 over 丙 丁, so from 甲 down gives 丙, right gives 丁, up
        // gives 乙, and down again gives 丁 rather than the first column.
        assertEquals("甲", selected());
        press(canvas.getKeyCode(Canvas.DOWN));
        assertEquals("丙", selected());
        press(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals("丁", selected());
        press(canvas.getKeyCode(Canvas.UP));
        assertEquals("乙", selected());
        press(canvas.getKeyCode(Canvas.DOWN));
        assertEquals("丁", selected(), "down keeps the column");
        press(canvas.getKeyCode(Canvas.FIRE));
        assertEquals("d", command(), "fire presses the selected link");
        Element link = canvas.getScene().getSelected();
        // The tests pass marginTop + 1 as x and marginLeft + 1 as y, a point one pixel inside the
        // element; every tap below reads the two fields this way.
        canvas.pointerPressed(link.marginTop + 1, link.marginLeft + 1);
        assertEquals("d", command(), "a tap on the selected link presses it");
        Element field = canvas.getScene().childAt(3);
        canvas.pointerPressed(field.marginTop + 1, field.marginLeft + 1);
        assertSame(field, canvas.getScene().getSelected(), "a tap selects");
    }

    @Test
    void aTapOnTheLeftSoftKeyOfAPageWithNothingToSelectDoesNothing() throws Exception {
        show("<form nm='team' w='160' h='160'></form>");
        // The tap is two pixels above the bottom of the screen; with nothing selectable the page
        // must stay open, still named team.
        canvas.pointerPressed(14 + TextBox.charWidth, GameScreen.screenHeight - 2);
        assertEquals("team", canvas.getScene().getName());
    }

    @Test
    void aKeyPressedAfterTheFrameBeganIsLeftForTheNext() throws Exception {
        // The press lands between a drawn frame and endFrame, so that frame must not see it; the
        // frame after moves the selection from 甲 down to 丙.
        Emulator.frame(); // a frame of the loop, drawn; the press comes before its end
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
        canvas.endFrame();
        Emulator.frame();
        assertEquals("丙", selected());
    }

    @Test
    void aTapOnALinkScrolledOutOfThePageMissesIt() throws Exception {
        StringBuffer page = new StringBuffer("<form nm='long' w='140' h='100'>");
        // Twelve links, each on its own line, in a page only 100 high, so the last ones lie below
        // the part shown.
        for (int i = 1; i <= 12; i++) page.append("<a cmd='c").append(i).append("'>").append(i).append("</a><br/>");
        show(page.append("</form>").toString());
        // elementAt(11) is the twelfth link, scrolled out; a tap at its laid-out place must leave
        // the first link selected.
        Element hidden = (Element) Container.collectSelectable(canvas.getScene(), null).elementAt(11);
        canvas.pointerPressed(hidden.marginTop + 1, hidden.marginLeft + 1);
        assertEquals("1", selected());
        Form form = canvas.getScene();
        // thumbTop is private, so it is read by reflection to find where the scroll bar's thumb is
        // drawn.
        java.lang.reflect.Field thumb = Form.class.getDeclaredField("thumbTop");
        thumb.setAccessible(true);
        // x is three pixels short of the form's marginTop + paddingTop edge, and y is two pixels
        // into the thumb, measured from the form's cachedHeight + 4; top keeps the hidden link's
        // place before the drag.
        int x = form.marginTop + form.paddingTop - 3, y = form.cachedHeight + 4 + thumb.getInt(form) + 2, top = hidden.marginLeft;
        canvas.pointerPressed(x, y); // the scroll bar's thumb, dragged down
        // A 20-pixel drag then a release, followed by a frame to lay the page out again; the
        // link's marginLeft must then be smaller.
        canvas.pointerDragged(x, y + 20);
        canvas.pointerReleased(x, y + 20);
        Emulator.frame();
        assertTrue(hidden.marginLeft < top, "dragging the thumb down brings the lower links up");
    }

    @Test
    void eachRowsBackgroundStartsWhereItsTableDoes() throws Exception {
        // tb w='-60' sets a negative width; the check is that each row's colour begins exactly at
        // column table.cachedWidth and not one pixel before it.
        show("<form nm='t' w='160' h='160'>x<br/><tb w='-60'><tr h='20' bc='ff0000'><td>a</td></tr>"
                + "<tr h='20' bc='00ff00'><td>b</td></tr></tb></form>");
        TableView table = (TableView) canvas.getScene().childAt(2);
        javax.microedition.lcdui.Image shot = Emulator.frame();
        for (int row = 0; row < 2; row++) {
            // Each row is 20 high, so 15 below its first cell's marginLeft is still inside that
            // row.
            int y = ((Container) table.childAt(row)).childAt(0).marginLeft + 15;
            int colour = row == 0 ? 0xFF0000 : 0x00FF00;
            assertEquals(colour, Emulator.rgb(shot, table.cachedWidth, y));
            assertNotEquals(colour, Emulator.rgb(shot, table.cachedWidth - 1, y));
        }
    }

    @Test
    void aScrolledTableDrawsTheRowsScrolledIn() throws Exception {
        show("<form nm='t' w='160' h='160'><tb nm='rsx' vsR='2'><tr><td><a>1</a></td></tr><tr><td><a>2</a></td></tr>"
                + "<tr><td><a>3</a></td></tr></tb></form>");
        TableView table = (TableView) canvas.getScene().childAt(0);
        Element second = ((Container) ((Container) table.childAt(1)).childAt(0)).childAt(0);
        Element third = ((Container) ((Container) table.childAt(2)).childAt(0)).childAt(0);
        int top = second.marginLeft;
        // scrollOffset is set directly to skip one row; after the frame the third row's link must
        // take the place the second had.
        table.scrollOffset = 1;
        Emulator.frame();
        assertEquals(top, third.marginLeft, "the third row drawn where the second was");
    }

    @Test
    void aLongTipWrapsToThePageNotToItsLink() throws Exception {
        // clock gets a known value, so the 1500 added below passes the one-second wait before the
        // tip shows.
        GameScreen.clock = 1000000L;
        show("<form nm='t' w='160' h='160'><a tip='冷却 1000ms'>攻击</a></form>");
        GameScreen.clock += 1500; // the tip shows a second after the last key
        javax.microedition.lcdui.Image shot = Emulator.frame();
        int widest = 0;
        // Scans every row of the frame for the longest run of pixels in colour 0xFBF8B1; a tip
        // wrapped to its link's width would be no wider than the link.
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0, run = 0; x < shot.getWidth(); x++) {
                run = Emulator.rgb(shot, x, y) == 0xFBF8B1 ? run + 1 : 0;
                widest = Math.max(widest, run);
            }
        }
        assertTrue(widest > canvas.getScene().getSelected().paddingTop + TextBox.charWidth, "one line, wider than its link");
    }

    @Test
    void aScriptFunctionOfTheFormCallsTwoFunctions() throws Exception {
        // Key 6 runs quit(), the page's own script function, which calls setOpe(false) and
        // close(); the page must close and the game be paused.
        press(Canvas.KEY_NUM6);
        assertNull(canvas.getScene());
        assertTrue(GameScreen.getPaused());
    }

    @Test
    void aCommandReachesTheHandlerWithTheInputText() throws Exception {
        InputField field = (InputField) canvas.getScene().childAt(3);
        field.pointerPressed(0, 0); // the phone's text box: type, then OK
        // editor and OK are private, so reflection sets the text box to 你好 and sends the OK
        // command as the phone would.
        java.lang.reflect.Field editor = InputField.class.getDeclaredField("editor"), ok = InputField.class.getDeclaredField("OK");
        editor.setAccessible(true);
        ok.setAccessible(true);
        ((javax.microedition.lcdui.TextBox) editor.get(field)).setString("你好");
        field.commandAction((javax.microedition.lcdui.Command) ok.get(null), null);
        // the canvas shown again starts its frame loop and packet sender, which would race the tests' own frames: stop them
        java.util.concurrent.CountDownLatch shown = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs only after the display has handled the canvas being shown again, so
        // stop() comes once the loop it starts is running.
        javax.microedition.lcdui.Display.getDisplay(canvas.midlet).callSerially(shown::countDown);
        shown.await();
        canvas.stop();
        Thread.sleep(200); // their last round
        // Key 5's command say:$msg must go out with $msg replaced by the typed text.
        press(Canvas.KEY_NUM5);
        assertEquals("say:你好", command());
    }

    @Test
    void aFailingScriptStillSendsTheCommand() throws Exception {
        // Key 7's oc names a script function the page does not define; its cmd must still be sent.
        press(Canvas.KEY_NUM7);
        assertEquals("still", command());
    }

    @Test
    void aBacktickEndsTheLineAsInTheTeamPage() throws Exception {
        canvas.resetScenes();
        // The page is loaded directly here, not through a packet. The backtick between the links
        // becomes a child of its own, so 乙 is child 2 and must sit lower than 甲.
        canvas.loadForm(Painter.open("<form w='160' h='160'><a>甲</a>`<a>乙</a></form>"));
        Emulator.frame();
        Form form = canvas.getScene();
        assertTrue(form.childAt(2).marginLeft > form.childAt(0).marginLeft);
    }
}
