package main;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.ActorRegistry;
import unnamed.Effects;
import unnamed.Element;
import unnamed.ElementHandler;
import unnamed.Form;
import unnamed.GameConfig;
import unnamed.GameEngine;
import unnamed.GameCharacter;
import unnamed.NetConnection;
import unnamed.PacketHandler;
import unnamed.Painter;
import unnamed.PlayerCharacter;
import unnamed.Sprite;
import unnamed.SpriteRegistry;
import unnamed.TextBox;
import unnamed.TileMap;
import unnamed.TileRenderer;
import unnamed.WorldMap;

/**
 * The game's canvas: the state of the game, its drawing, and the handler of its forms.
 */
public class GameCanvas extends GameEngine implements ElementHandler {

    public static GameCanvas instance;
    public static NetConnection netConnection = new NetConnection();
    /** The icon sheet; it also draws the frames of the forms. */
    public static Painter imageSet = new Painter("/icons.bsprite");
    /** 0 connecting, 3 entering the world, 4 in the world, 7 the world map. */
    public static int gameState;
    public static long lastRequestTime;
    /** 0 playing, 1 changing zone. */
    public static byte subState;
    public static boolean lookingNpc;
    /** The messages on screen, each {text, time}. */
    static Vector messages = new Vector();
    private static long cacheOwner;

    public GameCanvas(MIDlet m) {
        super(m);
        instance = this;
        GameConfig.viewWidth = screenWidth;
        // The bottom 32 pixels belong to the skill bar; the map and the actors use the rest.
        GameConfig.viewHeight = screenHeight - 32;
        GameConfig.halfViewWidth = GameConfig.viewWidth >> 1;
        GameConfig.halfViewHeight = GameConfig.viewHeight >> 1;
        TileMap.viewHeight = GameConfig.viewHeight;
        TextBox.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        setOverlay(imageSet);
        SpriteRegistry.loadCharacterSprite();
        Effects.load();
        PlayerCharacter.getInstance().initSprite();
    }

    public void renderScene(Graphics g) {
        // The finally clears the paint flag even when drawing throws, so packet handling is not
        // left shut out.
        lockPaint();
        try {
            drawScene(g);
        } finally {
            PaintLock.busy = false;
        }
    }

    private void drawScene(Graphics g) {
        g.setFont(TextBox.font); // the font that the forms and labels measure with
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // State 4 begins only once the sprite has loaded after entering the world; until then the
        // loading text shows.
        if (gameState == 3 && PacketHandler.spriteLoaded) {
            gameState = 4;
            if (PlayerCharacter.getInstance().sprite != null) {
                PlayerCharacter.getInstance().sprite.resetPosition(); // the pet that came while entering
            }
        }
        if (gameState == 7) {
            WorldMap.drawMap(g);
            return;
        }
        // Every state other than 4 and 7 shows only the loading text.
        if (gameState != 4) {
            g.setColor(0xFFFFFF);
            g.drawString(Utils.text, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        PlayerCharacter player = PlayerCharacter.getInstance();
        // Refreshed and sorted every frame, so later entries draw over earlier ones.
        ActorRegistry.refresh();
        ActorRegistry.sortByDepth();
        TileMap.paintMap(TileRenderer.scrollX, TileRenderer.scrollY, g);
        // viewX/viewY keep the scroll the map was drawn with; shakenX/shakenY take the player's
        // shake.
        int viewX = TileRenderer.scrollX, viewY = TileRenderer.scrollY, shakenX = viewX, shakenY = viewY;
        g.setClip(0, 0, screenWidth, GameConfig.viewHeight); // the actors stay above the skill bar
        for (int i = 0; i < ActorRegistry.size(); i++) {
            Sprite sp = ActorRegistry.get(i);
            if (sp instanceof GameCharacter) {
                ((GameCharacter) sp).getOwner().setPosition(sp.getX() - TileRenderer.scrollX, sp.getY() - TileRenderer.scrollY);
            }
            if (sp.visible) {
                sp.paint(g);
            }
            if (sp == player) { // its paint shakes the view for the next frame; this one is drawn as the map was
                shakenX = TileRenderer.scrollX;
                shakenY = TileRenderer.scrollY;
                TileRenderer.scrollX = viewX;
                TileRenderer.scrollY = viewY;
            }
        }
        Effects.draw(g);
        // The effects were drawn with the map's scroll; only now does the shake take hold, for the
        // next frame.
        TileRenderer.scrollX = shakenX;
        TileRenderer.scrollY = shakenY;
        player.drawSprites(g);
        player.paintGather(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (player.subtitle != null) {
            g.setColor(0xFFFFFF);
            g.drawString(player.subtitle, 10, 2, Graphics.TOP | Graphics.LEFT);
        }
        // Each step of getInfoOffset moves the player's info down one 11-pixel line.
        paintPlayerInfo(g, player, 10, 2 + player.getInfoOffset() * 11, 18);
        GameCharacter target = ActorRegistry.currentTarget;
        if (target != null && target != player) {
            paintPlayerInfo(g, target, screenWidth - 62, 2, 18);
        }
        if (player.hasTargets()) {
            player.paintTargets(g);
        }
        player.paintSkillBar(g);
        int y = screenHeight * 2 / 3; // below the player and his name
        for (int i = 0; i < messages.size(); i++) {
            Object[] message = (Object[]) messages.elementAt(i);
            // Messages older than 3000 ms go; i-- keeps the one that moves into this slot from
            // being skipped.
            if (clock - ((Long) message[1]).longValue() > 3000) {
                messages.removeElementAt(i--);
            } else {
                Utils.drawText(g, (String) message[0], screenWidth >> 1, y, 0, 0xFFFF00, Graphics.TOP | Graphics.HCENTER);
                y += TextBox.lineHeight + 2;
            }
        }
        if (getPaused()) { // waiting for the server's answer
            Utils.drawText(g, "请稍候...", screenWidth >> 1, y, 0, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws a character's name with its life and mana bars below, h high in all.
     */
    public static void paintPlayerInfo(Graphics g, GameCharacter m, int x, int y, int h) {
        // maxLife and maxMana must not be zero, or the bar widths divide by zero.
        m.validateCounts();
        g.setColor(m.flagged ? 0xFFFF00 : 0xFFFFFF);
        g.drawString(m.text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x404040);
        // The backing is 50 wide and 6 high: life fills the top 2 pixels, mana the bottom 2, and
        // the middle stays grey. Life 30 of 120 draws 12 pixels.
        g.fillRect(x, y + h - 6, 50, 6);
        g.setColor(0xE03030);
        g.fillRect(x, y + h - 6, 50 * m.life / m.maxLife, 2);
        g.setColor(0x3060E0);
        g.fillRect(x, y + h - 2, 50 * m.mana / m.maxMana, 2);
    }

    public static void addMessage(String text, int kind) {
        messages.addElement(new Object[]{text, new Long(clock)});
        // At most three messages stay; a fourth pushes the oldest out.
        if (messages.size() > 3) {
            messages.removeElementAt(0);
        }
    }

    public static void setSubState(byte state) {
        subState = state;
    }

    /**
     * After a revival: closes the death page and takes input again.
     */
    public void setSubState(boolean play) {
        setActive(play);
        if (play) {
            Form.closeByName("death");
        }
    }

    public static void enterState(byte state) {
        gameState = state;
        PacketHandler.spriteLoaded = false;
        Effects.clearEffects();
    }

    /**
     * Another character logs in: the caches of the last one go.
     */
    public static void applyCache(long id) {
        // Only a new id resets the data, so the same character logging in again keeps its caches.
        if (id != cacheOwner) {
            cacheOwner = id;
            PlayerCharacter.getInstance().resetData((byte) 0);
        }
    }

    public void showPage(String path) {
        loadForm(getClass().getResourceAsStream(path));
    }

    /**
     * Shows the form of the stream above the forms already open.
     */
    public void loadForm(InputStream in) {
        Form form = (Form) Element.createElement(in, this, this);
        // With no scene yet the form becomes the first one; otherwise it opens over the topmost.
        if (getScene() == null) {
            bindForm(form);
        } else {
            getScene().getTopmost().bindForm(form);
        }
    }

    public void showWorldMap() {
        // Input stays off until activate turns it on again.
        setActive(false);
        netConnection.send(0x2000004, null);
    }

    public void showTeamPage() {
        loadForm(Painter.open(PlayerCharacter.getInstance().buildTargetForm("team")));
    }

    public void resetPlayer() {
        PlayerCharacter.getInstance().resetData((byte) 1);
    }

    /**
     * Closes the forms so that the new screen shows.
     */
    public void refresh() {
        resetScenes();
    }

    public void activate() {
        setActive(true);
    }

    /**
     * A form's command goes to the server.
     */
    public void handle(Element element, String value) {
        netConnection.send(0x1000000, value);
    }

    public void onPointerPressed(int x, int y) {
        // Presses reach the world map in state 7 and the player in state 4; in other states they
        // are dropped.
        if (gameState == 7) {
            WorldMap.handleClick(x, y);
        } else if (gameState == 4) {
            PlayerCharacter.getInstance().onPointerDown(x, y);
        }
    }

    public void onPointerDragged(int x, int y) {
        PlayerCharacter.getInstance().onPointerDragged(y);
    }

    public void onPointerReleased(int x, int y) {
        PlayerCharacter.getInstance().onPointerReleased();
    }
}
