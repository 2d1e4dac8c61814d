// A stand-in of the game server, for running and trying the client: it is not the real server, only a small
// world of two maps, a few characters, monsters, an item and four skills, answering the client's wire format
// (README; the client's NetConnection.send writes the requests, GameEngine.dispatch reads the replies).
// It listens on 127.0.0.1 only. Start it from the project's root:  java stubs/GameServer.java [port]
// (the port defaults to 8787).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.zip.DeflaterOutputStream;

public class GameServer {

    static final int NPC = 0, MONSTER = 1, OTHER = 2, PET = 3, ITEM = 4;
    static final long PLAYER_ID = 777;
    static final int LEVEL = 10, MAX_HP = 100, MAX_MP = 100;
    static final long WOLF = 2001, RABBIT = 2002, LI = 3001, MIAO = 3101;   // long: the id sets hold Long
    static final short[] LI_STATS = {0, 7, 1, -1, -1, -1, -1, 1001, -1, -1, -1};

    // The skill table, record i is skill i: title, then learned, cooldown, cast, rangeType, targetFlag, targetClass,
    // icon, castAnim, selfEffect, targetEffect, mana, range, and the damage this server deals with it.
    static final String[] SKILL_NAMES = {"攻击", "火球术", "治疗术", "雷霆一击"};
    static final int[][] SKILLS = {
        {1, 1000, 0, 1, 1, 2, 20, 4, -1, 1, 0, 40, 12},
        {1, 3000, 0, 1, 1, 2, 21, 5, 2, 3, 10, 80, 30},
        {1, 4000, 1500, 0, 0, 0, 22, 6, 4, -1, 15, 0, 0},
        {1, 5000, 0, 1, 1, 2, 23, 7, 5, 6, 500, 80, 50}};
    static final int HEAL = 2;

    static byte[] npcSheet, caveSheet, sprite1001;
    static final GameMap[] maps = new GameMap[3];
    static final Map<String, Session> sessions = new HashMap<>();
    static final Random random = new Random();

    /** One packet of a reply: int type, int length, then the bytes written here. */
    static class Packet {
        final int type;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Packet(int type) { this.type = type; }

        interface Field { void write(DataOutputStream out) throws IOException; }

        Packet put(Field f) {
            try { f.write(out); } catch (IOException e) { throw new UncheckedIOException(e); }
            return this;
        }

        Packet b(int v) { return put(o -> o.writeByte(v)); }
        Packet s(int v) { return put(o -> o.writeShort(v)); }
        Packet i(int v) { return put(o -> o.writeInt(v)); }
        Packet l(long v) { return put(o -> o.writeLong(v)); }
        Packet z(boolean v) { return put(o -> o.writeBoolean(v)); }
        Packet utf(String v) { return put(o -> o.writeUTF(v)); }
        Packet raw(byte[] v) { return put(o -> o.write(v)); }
        Packet block(byte[] v) { return i(v.length).raw(v); }
    }

    /** A map: tiles and cell types row by row, and its zones {x, y, w, h, target map, arrival col, arrival row}. */
    static class GameMap {
        final int w, h;
        final String name, sheet;
        final boolean bundled;
        final byte[] tiles, cells;
        final List<int[]> zones = new ArrayList<>();

        GameMap(String name, int w, int h, String sheet, boolean bundled) {
            this.name = name; this.w = w; this.h = h; this.sheet = sheet; this.bundled = bundled;
            tiles = new byte[w * h];
            cells = new byte[w * h];
            for (int c = 0; c < w; c++) { wall(c, 0); wall(c, h - 1); }
            for (int r = 0; r < h; r++) { wall(0, r); wall(w - 1, r); }
        }

        void set(int col, int row, int tile, int cell) { tiles[row * w + col] = (byte) tile; cells[row * w + col] = (byte) cell; }
        void wall(int col, int row) { set(col, row, 1, 20); }
        void block(int c0, int r0, int c1, int r1) {
            for (int r = r0; r <= r1; r++) for (int c = c0; c <= c1; c++) wall(c, r);
        }
        void zone(int x, int y, int zw, int zh, int target, int col, int row) {
            zones.add(new int[] {x, y, zw, zh, target, col, row});
            for (int r = y; r < y + zh; r++) for (int c = x; c < x + zw; c++) set(c, r, 2, 0);
        }
        boolean free(int col, int row) { return col > 0 && row > 0 && col < w && row < h && cells[row * w + col] == 0; }

        /** The map as the client reads it, before deflating: w, h (little-endian), then five blocks. */
        byte[] packed() {
            byte[] empty = new byte[w * h];
            Arrays.fill(empty, (byte) 255);
            Packet p = new Packet(0).b(w).b(w >> 8).b(h).b(h >> 8)
                    .block(tiles).block(new byte[w * h]).block(empty).block(new byte[w * h]).block(cells);
            return deflate(p.bytes.toByteArray());
        }
    }

    static class Actor {
        final long id;
        final int kind, map, homeCol, homeRow, level, maxHp, marker;
        final String name;
        int col, row, hp;
        boolean present = true;
        long diedAt;

        Actor(long id, int kind, String name, int map, int col, int row, int level, int maxHp, int marker) {
            this.id = id; this.kind = kind; this.name = name; this.map = map; this.level = level;
            this.maxHp = maxHp; this.hp = maxHp; this.marker = marker;
            this.col = homeCol = col; this.row = homeRow = row;
        }

        boolean alive() { return present && (kind == ITEM || hp > 0); }
    }

    /** What the server knows of one client run: its player, its copy of the world and what the client holds. */
    static class Session {
        int map = 1, x = px(6), y = px(6), hp = MAX_HP, mp = MAX_MP, weapon = 201, kills;
        long lastWander;
        boolean liAtEleven, mounted;
        boolean spriteHeld;                              // the client holds equipment sprite 1001
        final Set<String> sheets = new HashSet<>();     // tile sheets this client has received
        final Set<Integer> visited = new HashSet<>();
        final Set<Long> shown = new HashSet<>();        // actors the client has on its current map
        final Set<Long> team = new HashSet<>();
        final List<Actor> actors = new ArrayList<>();

        Session() {
            actors.add(new Actor(1001, NPC, "村长", 1, 8, 4, 30, 100, 1));
            actors.add(new Actor(1002, NPC, "矿石", 1, 4, 14, 1, 100, 5));
            actors.add(new Actor(WOLF, MONSTER, "野狼", 1, 12, 5, 5, 60, 0));
            actors.add(new Actor(RABBIT, MONSTER, "野兔", 1, 17, 16, 3, 60, 0));
            actors.add(new Actor(LI, OTHER, "李逍遥", 1, 9, 7, 12, 120, 0));
            actors.add(new Actor(LI + 1, PET, "小白", 1, 9, 7, 5, 50, 0));
            actors.add(new Actor(MIAO, OTHER, "黑苗战士", 1, 4, 8, 11, 110, 1));    // a player of the other side: marker is his side, the player's is 0
            actors.add(new Actor(4001, ITEM, "草药", 1, 7, 6, 0, 0, 100));
            actors.add(new Actor(2101, MONSTER, "山贼", 2, 12, 15, 8, 60, 0));
            actors.add(new Actor(2102, MONSTER, "山贼", 2, 16, 6, 8, 60, 0));
        }

        Actor find(long id) {
            for (Actor a : actors) if (a.id == id) return a;
            return null;
        }
    }

    static int px(int tile) { return tile * 16 + 8; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        npcSheet = Files.readAllBytes(Paths.get("stubs/npc.bsprite"));
        caveSheet = Files.readAllBytes(Paths.get("src/main/resources/tiles.bsprite"));
        sprite1001 = Files.readAllBytes(Paths.get("src/main/resources/tempgl/1.bsprite"));

        GameMap village = maps[1] = new GameMap("新手村", 30, 24, "tiles", true);
        for (int c = 1; c <= 26; c++) village.set(c, 11, 3, 0);          // the road
        village.block(10, 8, 12, 13);                                     // the house
        village.block(20, 3, 24, 7);                                      // the pocket: walls on its border only
        for (int r = 4; r <= 6; r++) for (int c = 21; c <= 23; c++) village.set(c, r, 0, 0);
        village.zone(27, 10, 2, 2, 2, 3, 10);
        GameMap field = maps[2] = new GameMap("野外", 24, 20, "cave", false);
        field.block(8, 5, 9, 12);
        field.zone(1, 9, 2, 2, 1, 25, 11);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GameServer::exchange);
        server.start();
        log("game server stand-in on http://127.0.0.1:" + port + "/game");
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static void exchange(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String sid = ex.getRequestHeaders().getFirst("X-Session");
            String via = ex.getRequestHeaders().getFirst("X-Online-Host");
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            synchronized (sessions) {
                answer(sid == null ? "none" : sid, via, body, new DataOutputStream(reply));
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, reply.size() == 0 ? -1 : reply.size());
            try (OutputStream out = ex.getResponseBody()) {
                reply.writeTo(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    static void answer(String sid, String via, byte[] body, DataOutputStream reply) throws IOException {
        Session s = sessions.get(sid);
        List<Packet> out = new ArrayList<>();
        String tag = "[s" + sid + "]" + (via != null ? " via " + via : "");
        if (s == null) {
            s = new Session();
            sessions.put(sid, s);
            log(tag + " new session: login");
            login(s, out);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        List<String> got = new ArrayList<>();
        while (in.available() >= 8) {
            int type = in.readInt();
            byte[] data = new byte[Math.max(0, Math.min(in.readInt(), in.available()))];
            in.readFully(data);
            String what;
            try {
                what = handle(s, type, new DataInputStream(new ByteArrayInputStream(data)), out);
            } catch (EOFException e) {
                what = "too short (" + data.length + " bytes), dropped";
            }
            got.add(String.format("0x%x ", type) + what);
        }
        log(tag + (got.isEmpty() ? " poll" : " <- " + String.join(", ", got)));
        tick(s, out);
        StringBuilder sent = new StringBuilder();
        for (Packet p : out) {
            reply.writeInt(p.type);
            reply.writeInt(p.bytes.size());
            p.bytes.writeTo(reply);
            sent.append(String.format(" 0x%x", p.type));
        }
        if (!out.isEmpty()) log("[s" + sid + "] ->" + sent);
    }

    // ---- what goes out ----

    static void login(Session s, List<Packet> out) {
        out.add(new Packet(0x2001001).utf("1").utf(maps[s.map].name).utf("").i((int) PLAYER_ID).i(0).i(0).i(0));
        out.add(new Packet(0x2001014).utf("进入" + maps[s.map].name + "..."));
        playerState(s, out);
        out.add(new Packet(0x3001008).raw(new byte[] {0, 1, 2, 3, 60, 63, 54, 58, 51, 52, 53, 55, 56, 57, 59, 62,
                64, 69, 70, 71, 72, 61, -1, -1}));
        out.add(equipment(s));
        enterMap(s, out, true);
        out.add(message("欢迎来到" + maps[s.map].name + "！", "村长"));
        s.lastWander = System.currentTimeMillis();      // the first wander comes 3 s later
    }

    static Packet equipment(Session s) {
        Packet p = new Packet(0x3001007).l(PLAYER_ID);
        short[] stats = {0, 7, 1, -1, -1, -1, -1, (short) s.weapon, -1, -1, -1};
        for (short v : stats) p.s(v);
        return p;
    }

    /** The player's state, then his place. */
    static void playerState(Session s, List<Packet> out) {
        s.mounted = false;                               // the client reads the state unmounted
        out.add(new Packet(0x3001000).i(40).i(100).l(PLAYER_ID).b(0).b(0).b(LEVEL).s(LEVEL)
                .utf("玩家").utf("").utf("[新手]").i(s.hp).i(s.mp).i(MAX_HP).i(MAX_MP).b(s.hp > 0 ? 0 : 2)
                .b(4).b(0).b(30).block(skillTable()));
        out.add(new Packet(0x3001009).i(s.x).i(s.y));
    }

    static byte[] skillTable() {
        Packet t = new Packet(0).b(SKILLS.length);
        for (int i = 0; i < SKILLS.length; i++) {
            int[] k = SKILLS[i];
            t.utf(SKILL_NAMES[i]).utf("").b(0).b(0).b(0).b(-1).b(k[3]).b(k[4]).b(k[0]).i(k[1]).i(k[2])
                    .b(k[5]).b(-1).b(k[6]).b(k[7]).b(k[8]).b(0).b(k[9]).b(0).b(0).b(0).b(0)
                    .b(0).s(k[10]).s(k[11]).b(0).b(0);
        }
        return deflate(t.bytes.toByteArray());
    }

    /** The map of the session (its tile sheet first when the client lacks it) and, on login, the sheets. */
    static void sendMap(Session s, List<Packet> out) {
        GameMap m = maps[s.map];
        if (!m.bundled && s.sheets.add(m.sheet)) {
            out.add(new Packet(0x2001007).block(caveSheet).utf(m.sheet).utf("载入" + m.name + "..."));
        }
        Packet p = new Packet(0x2001000).utf(m.name).b(0).b(0).b(m.zones.size());
        for (int[] z : m.zones) {
            p.i(z[0]).i(z[1]).i(z[2]).i(z[3]).utf(maps[z[4]].name).z(s.visited.contains(z[4]));
        }
        out.add(p.block(m.packed()).utf(m.sheet).z(false).z(m.bundled));
        s.visited.add(s.map);
        s.shown.clear();
    }

    static void enterMap(Session s, List<Packet> out, boolean login) {
        sendMap(s, out);
        if (login) out.add(new Packet(0x4001001).utf("npc").raw(npcSheet));
        else out.add(new Packet(0x2001002));
        if (!s.spriteHeld && s.find(LI).map == s.map) {          // 李逍遥's weapon sprite, before him
            out.add(new Packet(0x4001000).i(1001).raw(sprite1001));
            s.spriteHeld = true;
        }
        for (int kind = NPC; kind <= ITEM; kind++) {
            for (Actor a : s.actors) {
                if (a.kind == kind && a.map == s.map && a.alive()) show(s, a, out);
            }
        }
        out.add(new Packet(0x3001003).l(PLAYER_ID).s(3).utf("小黑").s(3).i(0xFFFFFF));     // the player's pet
        for (Long id : s.team) if (s.shown.contains(id)) out.add(new Packet(0xa001000).z(true).l(id));
    }

    static void show(Session s, Actor a, List<Packet> out) {
        if (a.kind == NPC || a.kind == MONSTER) {
            out.add(new Packet(0x3001002).l(a.id).utf("npc").i(px(a.col)).i(px(a.row)).b(a.kind == MONSTER ? 1 : 0)
                    .b(0).s(a.level).utf(a.name).s(0).i(a.hp).i(0).i(a.maxHp).i(1).b(0).b(2).b(a.marker)  // no mana: 0 of 1
                    .z(true).z(false));
        } else if (a.kind == OTHER) {
            Packet p = new Packet(0x3001001).l(a.id).i(px(a.col)).i(px(a.row)).b(0).b(a.marker).b(0).b(a.level).s(a.level)
                    .utf(a.name).utf("").utf("").i(a.hp).i(50).i(a.maxHp).i(50).b(0).b(4).b(0);
            for (short v : LI_STATS) p.s(v);
            out.add(p);
        } else if (a.kind == PET) {
            out.add(new Packet(0x3001003).l(LI).s(a.level).utf(a.name).s(a.level).i(0x55FE));
        } else {
            out.add(new Packet(0x3001004).l(a.id).i(px(a.col)).i(px(a.row)).utf(a.name).s(a.marker));
        }
        s.shown.add(a.id);
    }

    static Packet message(String text, String sender) {          // no '<': a reply holding "<wml>" is dropped
        return new Packet(0x1001001).utf(text.replace('<', '＜')).b(4).utf(sender);
    }

    /** The player takes an item lying on his map: it leaves the world and the client. */
    static boolean take(Session s, Actor item, List<Packet> out) {
        if (item == null || item.kind != ITEM || item.map != s.map || !item.present) return false;
        item.present = false;
        s.shown.remove(item.id);
        out.add(new Packet(0x3001006).l(item.id));
        out.add(message("获得 " + item.name, ""));
        return true;
    }

    static Packet hit(long id, int popup, int value, int hp, int mp, boolean dead) {
        return new Packet(0x7001000).l(id).b(popup).i(value).i(hp).i(mp).b(dead ? 2 : 0);
    }

    static Packet page(String name, String title, String body) {
        return new Packet(0x1001000).utf("<form nm='" + name + "' tl='" + title + "' w='140' h='120'>" + body + "</form>");
    }

    /** A page with one line of text and the back link. */
    static Packet info(String title, String text, String links) {
        return page("info", title, text + "<br/>" + links + "<a oc='close()' key='0'>0.返回</a>");
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    /** Once every 3 s: the rabbit wanders near its home, 李逍遥 walks between two tiles. */
    static void tick(Session s, List<Packet> out) {
        long now = System.currentTimeMillis();
        for (Actor a : s.actors) {
            if (a.kind == MONSTER && a.present && a.hp <= 0 && now - a.diedAt >= 8000) {
                a.hp = a.maxHp;
                if (s.shown.contains(a.id)) out.add(new Packet(0x3001006).l(a.id));   // a new one in its place
                if (a.map == s.map) show(s, a, out);
            }
        }
        if (now - s.lastWander < 3000) return;
        s.lastWander = now;
        Actor rabbit = s.find(RABBIT);
        if (rabbit.alive() && s.shown.contains(RABBIT)) {
            for (int tries = 0; tries < 10; tries++) {
                int col = rabbit.homeCol + random.nextInt(7) - 3, row = rabbit.homeRow + random.nextInt(7) - 3;
                if (maps[rabbit.map].free(col, row) && (col != rabbit.col || row != rabbit.row)) {
                    rabbit.col = col;
                    rabbit.row = row;
                    out.add(new Packet(0x3001005).l(RABBIT).s(row).s(col));
                    break;
                }
            }
        }
        Actor li = s.find(LI);
        if (s.shown.contains(LI)) {
            s.liAtEleven = !s.liAtEleven;
            li.col = s.liAtEleven ? 11 : 9;
            out.add(new Packet(0x3001005).l(LI).s(li.row).s(li.col));
        }
    }

    // ---- what comes in ----

    /** Applies one packet of a request; returns its decoded fields for the log. */
    static String handle(Session s, int type, DataInputStream in, List<Packet> out) throws IOException {
        switch (type) {
            case 0x3000000:
                s.x = in.readInt();
                s.y = in.readInt();
                return "pos x=" + s.x + " y=" + s.y + " facing=" + in.readByte();
            case 0x2000001: {
                int n = in.readByte();
                return "zone " + n + changeZone(s, n, out);
            }
            case 0x2000004:
                out.add(worldMap());
                return "world map";
            case 0x6000018: {
                long id = in.readLong();
                if (!take(s, s.find(id), out)) out.add(message("物品已被拾取", ""));
                return "pickup id=" + id;
            }
            case 0x6000019: {
                int mode = in.readByte();
                out.add(new Packet(0x7001001).b(mode).z(true).i(5000));
                int got = 0;
                for (Actor a : s.actors) {                          // the items within two tiles
                    if (Math.abs(px(a.col) - s.x) <= 32 && Math.abs(px(a.row) - s.y) <= 32 && take(s, a, out)) got++;
                }
                if (got == 0) out.add(message("附近没有物品", ""));
                return "loot mode=" + mode + ", " + got + " item(s)";
            }
            case 0x7000004:
                return "skill start skill=" + in.readByte() + " target=" + in.readLong();
            case 0x7000001: {
                int skill = in.readByte();
                long target = in.readLong();
                useSkill(s, skill, target, out);
                return "skill skill=" + skill + " target=" + target + " (hp " + s.hp + " mp " + s.mp + ")";
            }
            case 0x8000005: {
                long id = in.readLong();
                Actor a = s.find(id);
                out.add(message(a != null && a.kind == NPC && a.marker == 5 && a.map == s.map
                        ? "采集到 " + a.name : "无法采集", ""));
                return "gather target=" + id;
            }
            case 0xc000001: {
                long id = in.readLong();
                out.add(talk(s, id));
                return "talk target=" + id;
            }
            case 0x2000000e: {
                String name = xml(in.readUTF());
                out.add(page("reply", "回复 " + name, "<i nm='msg' w='80' tip='内容'/><br/>"
                        + "<a cmd='whisper:" + name + ":$msg' oc='close()' key='1'>1.发送</a> <a oc='close()' key='0'>0.返回</a>"));
                return "reply name=" + name;
            }
            case 0x3000002: out.add(questPage(s)); return "quests";
            case 0x6000000: out.add(shopPage(s)); return "shop";
            case 0x9000004:
                out.add(info("好友", "李逍遥 (" + maps[s.find(LI).map].name + ", 等级 " + s.find(LI).level + ")", ""));
                return "friends";
            case 0xb000005:
                out.add(info("帮派", "玩家 (等级 " + LEVEL + ") 还没有加入帮派", ""));
                return "guild";
            case 0xc000003:
                out.add(info("排行", "1. 李逍遥 等级 " + s.find(LI).level + "<br/>2. 玩家 等级 " + LEVEL
                        + " 生命 " + s.hp + "/" + MAX_HP, ""));
                return "ranking";
            case 0xd000000: {     // the skill page "sk": its links are named by skill id, the client sets their levels
                StringBuilder links = new StringBuilder();
                for (int i = 0; i < SKILL_NAMES.length; i++) {
                    links.append("<a nm='").append(i).append("' tip='冷却 ").append(SKILLS[i][1]).append("ms'>")
                            .append(SKILL_NAMES[i]).append("</a><br/>");
                }
                out.add(page("sk", "技能", links + "<a oc='close()' key='0'>0.返回</a>"));
                return "skills";
            }
            case 0x17000000:
                s.mounted = !s.mounted;
                out.add(new Packet(0x17001000).z(s.mounted));
                out.add(message(s.mounted ? "你骑上了坐骑" : "你下了坐骑", ""));
                return "mount " + s.mounted;
            case 0x4001011: {
                String id = in.readUTF();
                if (id.equals("1001")) s.spriteHeld = false;
                return "released sprite " + id;
            }
            case 0x1000000: {
                String cmd = in.readUTF();
                command(s, cmd, out);
                return "command \"" + cmd + "\"";
            }
            default:
                return "unknown packet, " + in.available() + " bytes";
        }
    }

    /** Takes the player through zone n of his map; returns what the log says of it. */
    static String changeZone(Session s, int n, List<Packet> out) {
        List<int[]> zones = maps[s.map].zones;
        if (n < 0 || n >= zones.size()) {
            out.add(new Packet(0x2001002));
            out.add(message("这里没有出口", ""));
            return " (no such zone)";
        }
        int[] z = zones.get(n);
        s.map = z[4];
        s.x = px(z[5]);
        s.y = px(z[6]);
        playerState(s, out);
        enterMap(s, out, false);
        out.add(message(maps[s.map].name, ""));
        return " -> " + maps[s.map].name + " col " + z[5] + " row " + z[6];
    }

    static Packet worldMap() {
        String[] names = {"新手村", "野外", "主城", "港口", "山谷"};
        int[][] at = {{60, 60}, {150, 80}, {100, 150}, {220, 140}, {40, 190}};
        Packet p = new Packet(0x2001004).s(1).utf("东海").s(250).s(40).s(names.length);
        for (int i = 0; i < names.length; i++) p.utf(names[i]).s(at[i][0]).s(at[i][1]);
        p.s(40).s(40);
        for (int i = 0; i < 40 * 40; i++) p.b(1);
        return p;
    }

    static void useSkill(Session s, int skill, long target, List<Packet> out) {
        if (s.hp <= 0 || skill < 0 || skill >= SKILLS.length) return;   // the dead cast nothing
        s.mp = Math.max(0, s.mp - SKILLS[skill][10]);
        int healed = 0, taken = 0;
        Actor m = s.find(target);
        if (skill == HEAL) {
            healed = Math.min(30, MAX_HP - s.hp);
            s.hp += healed;
        } else if (m != null && m.kind == MONSTER && m.map == s.map && m.alive()) {
            int damage = SKILLS[skill][12];
            m.hp = Math.max(0, m.hp - damage);
            out.add(hit(m.id, 0, damage, m.hp, 0, m.hp == 0));
            if (m.hp == 0) {
                m.diedAt = System.currentTimeMillis();
                if (m.id == WOLF) s.kills++;
            } else {                                          // it strikes back
                taken = Math.min(20, s.hp);
                s.hp -= taken;
            }
        }
        out.add(hit(PLAYER_ID, healed > 0 ? 5 : 0, healed + taken, s.hp, s.mp, s.hp == 0));   // and the mana spent
    }

    /** The shortest way on map m from a tile to another, as cells col * h + row from the first step on. */
    static Packet path(GameMap m, int col, int row, int toCol, int toRow) {
        int start = col * m.h + row, end = toCol * m.h + toRow;
        int[] from = new int[m.w * m.h];
        Arrays.fill(from, -1);
        from[start] = start;
        ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(start));
        while (!queue.isEmpty() && from[end] < 0) {
            int c = queue.poll();
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nc = c / m.h + d[0], nr = c % m.h + d[1];
                if (m.free(nc, nr) && from[nc * m.h + nr] < 0) {
                    from[nc * m.h + nr] = c;
                    queue.add(nc * m.h + nr);
                }
            }
        }
        LinkedList<Integer> cells = new LinkedList<>();
        for (int c = end; from[end] >= 0 && c != start; c = from[c]) cells.addFirst(c);
        Packet p = new Packet(0x2001008).z(true).s(cells.size());
        for (int c : cells) p.s(c);
        return p;
    }

    static Packet talk(Session s, long id) {
        if (id != 1001) {
            return page("npc", "对话", "……<br/><a oc='close()' key='0'>0.离开</a>");
        }
        return page("npc", "村长", "你好，玩家！你已击败野狼 " + s.kills + " 次。<br/>"
                + "<tb><tr><td><a cmd='quest' oc='close()' key='1'>1.任务</a></td>"
                + "<td><a cmd='shop' oc='close()' key='2'>2.商店</a></td></tr>"
                + "<tr><td><a cmd='worldmap' oc='close()' key='3'>3.地图</a></td>"
                + "<td><a oc='close()' key='4'>4.离开</a></td></tr></tb>"
                + "<a cmd='path' oc='close()' key='6'>6.带我去野外</a><br/>"
                + "<i nm='msg' w='80' tip='留言'/> <a cmd='say:$msg' oc='close()' key='5'>5.留言</a>");
    }

    static Packet questPage(Session s) {
        return info("任务", "击败野狼: " + Math.min(s.kills, 1) + "/1" + (s.kills > 0 ? " (完成)" : ""), "");
    }

    static Packet shopPage(Session s) {
        return info("商城", "你的武器: " + s.weapon, "<a cmd='equip' oc='close()' key='1'>1.换新武器</a><br/>");
    }

    static void command(Session s, String cmd, List<Packet> out) {
        int colon = cmd.indexOf(':');
        String verb = colon < 0 ? cmd : cmd.substring(0, colon);
        String arg = colon < 0 ? "" : cmd.substring(colon + 1);
        Actor a = s.find(parseId(arg));                       // the actor of "team:<id>", "look:<id>" ...
        switch (verb) {
            case "revive":
                s.hp = MAX_HP;
                out.add(hit(PLAYER_ID, 0, 0, s.hp, s.mp, false));
                out.add(message("你已复活", ""));
                break;
            case "equip":
                s.weapon = s.weapon == 201 ? 401 : 201;
                out.add(equipment(s));
                break;
            case "team":
                if (a != null && s.team.contains(a.id)) {
                    out.add(message(a.name + " 已在队伍中", ""));
                } else if (a != null && s.shown.contains(a.id) && a.kind != ITEM) {
                    s.team.add(a.id);
                    out.add(new Packet(0xa001000).z(true).l(a.id));
                    out.add(message(a.name + " 加入了队伍", ""));
                } else {
                    out.add(message("对方不在附近", ""));
                }
                break;
            case "leave":
                if (a != null && s.team.remove(a.id)) {
                    out.add(new Packet(0xa001000).z(false).l(a.id));
                    out.add(message(a.name + " 离开了队伍", ""));
                } else {
                    out.add(message("不是你的队员", ""));
                }
                break;
            case "look":
                if (a != null) out.add(info("查看", a.name + " 等级 " + a.level + " 生命 " + a.hp + "/" + a.maxHp, ""));
                else if (parseId(arg) == PLAYER_ID) out.add(info("查看", "玩家 等级 " + LEVEL + " 生命 " + s.hp + "/" + MAX_HP, ""));
                else out.add(message("找不到目标", ""));
                break;
            case "trade": out.add(message("对方拒绝了交易", "")); break;
            case "talk": out.add(talk(s, a == null ? 0 : a.id)); break;
            case "quest": out.add(questPage(s)); break;
            case "shop": out.add(shopPage(s)); break;
            case "worldmap": out.add(worldMap()); break;
            case "path": out.add(path(maps[s.map], s.x / 16, s.y / 16, 27, 10)); break;    // to the village's exit
            case "say": out.add(message("村长: 收到你的留言: " + arg, "村长")); break;
            case "whisper": {
                int c = arg.indexOf(':');
                String name = c < 0 ? arg : arg.substring(0, c);
                out.add(message("你对" + name + "说: " + (c < 0 ? "" : arg.substring(c + 1)), ""));
                break;
            }
            case "r1": {
                Actor m = arg.startsWith("team:") ? s.find(parseId(arg.substring(5))) : null;
                if (m != null && s.team.contains(m.id)) out.add(info("队员", m.name + " 生命 " + m.hp + "/" + m.maxHp,
                        "<a cmd='leave:" + m.id + "' oc='close()' key='1'>1.请他离队</a><br/>"));
                else out.add(info("队员", "不是你的队员", ""));
                break;
            }
            default:
                out.add(message("未知命令 " + cmd, ""));
        }
    }

    static long parseId(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static byte[] deflate(byte[] data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(b)) {
            d.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }
}
