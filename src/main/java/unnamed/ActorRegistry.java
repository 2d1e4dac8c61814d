/*
 * Keeps the shared list of actors and the player's current target, all in static state. Actors
 * enter through add and leave through remove or clear. Each frame, refresh updates every actor,
 * recomputes its visibility, and drops a target that has gone hidden or out of range, falling back
 * to the player. selectNext and advanceTarget pick new targets from the list, using isNear as the
 * range test, while findAt, findById and get look actors up.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;
import main.GameCanvas;

public final class ActorRegistry
{
    /**
     * The selected actor. It is set here only through setTarget, and is nulled by clear or by
     * removing an actor with the same id.
     */
    public static GameCharacter currentTarget = null;
    /**
     * List order matters: findAt, selectNext and advanceTarget scan front to back, and sortByDepth
     * reorders the list.
     */
    private static Vector actors = new Vector(10);
    /**
     * Distance limit that selectNext, advanceTarget and refresh pass to isNear.
     */
    public static int range = 100;
    public static byte sightRange = 60;
    /**
     * When this actor is removed, its kind is set to 100 instead of its onTick being called.
     */
    public static GameCharacter focusTarget = null;
    
    /**
     * Once 200 actors are registered, further adds are silently ignored.
     */
    public static synchronized void add(final Sprite sp) {
        if (ActorRegistry.actors.size() < 200) {
            // An actor with this id is already registered: remove it first (pets, all of id 0, stay side by side)
            final Sprite old = findById(sp.id);
            if (old != null && sp.kind != 9) remove(old);
            ActorRegistry.actors.addElement(sp);
        }
    }
    
    public static synchronized void remove(final Sprite sp) {
        // Matching by id rather than by reference also clears the target when a different object
        // with the same id is removed.
        if (ActorRegistry.currentTarget != null && ActorRegistry.currentTarget.id == sp.id) {
            ActorRegistry.currentTarget = null;
        }
        if (sp instanceof OtherPlayer) {
            if (sp.equals(ActorRegistry.focusTarget) && ActorRegistry.focusTarget != null) {
                ActorRegistry.focusTarget.kind = 100;
            } else {
                ((OtherPlayer)sp).onTick();
            }
        }
        ActorRegistry.actors.removeElement(sp);
    }
    
    public static void clear() {
        currentTarget = null;
        actors.removeAllElements();
    }

    public static int size() {
        return actors.size();
    }
    
    /**
     * An actor matches when targetX is within one of its frame and targetY equals its height or is
     * up to three less. For example, an actor at frame 10, height 20 is hit by targetX 9 to 11
     * with targetY 17 to 20. The first visible match in list order wins.
     */
    public static synchronized Sprite findAt(final short targetY, final short targetX) {
        final byte[][] offsets = { // x, y offsets
            { 0, 0 }, { -1, 0 }, { 1, 0 }, 
            { 0, -1 }, { -1, -1 }, { 1, -1 }, 
            { 0, -2 }, { -1, -2 }, { 1, -2 }, 
            { 0, -3 }, { -1, -3 }, { 1, -3 } 
        };
        final int count = ActorRegistry.actors.size();
        for (int i = 0; i < count; ++i) {
            final Sprite sp = (Sprite)ActorRegistry.actors.elementAt(i);
            for (int j = 0, len = offsets.length; j < len; ++j) {
                if (sp.visible && sp.frame + offsets[j][0] == targetX && sp.height + offsets[j][1] == targetY) {
                    // A frozen actor at the first match blocks the lookup
                    if (isFrozen(sp)) return null;
                    return sp;
                }
            }
        }
        return null;
    }
    
    /**
     * Squared distance from the player must be strictly below dist squared. With dist 100, an
     * actor 60 across and 80 down (6400 + 3600 = 10000) is not near. Hostile actors in state 2,
     * kinds 9 and 10, and actors whose screen position lies outside the canvas are never near.
     */
    public static boolean isNear(final GameCharacter m, final int dist) {
        if (m == null || !m.isVisible()) return false;
        if (m.hostile && m.state == 2) return false;
        if (m.kind != 9 && m.kind != 10) {
            if (m.getScreenX() < 0 || m.getScreenX() > GameCanvas.screenWidth || m.getScreenY() < 0 || m.getScreenY() > GameCanvas.screenHeight) return false;
            final int dx = Math.abs(m.getX() - PlayerCharacter.getInstance().getX());
            final int dy = Math.abs(m.getY() - PlayerCharacter.getInstance().getY());
            return dx * dx + dy * dy < dist * dist;
        }
        return false;
    }
    
    /**
     * Null and hostile state-2 actors are ignored. Otherwise the player's queued move and pending
     * stop are cancelled, and keys are cleared only when forceClear is set.
     */
    public static void setTarget(final GameCharacter m, final boolean forceClear) {
        if (m != null) {
            if (m.hostile && m.state == 2) return;
            ActorRegistry.currentTarget = m;
            PlayerCharacter.getInstance().moveQueued = false;
            PlayerCharacter.getInstance().stopPending = false;
            if (forceClear) GameCanvas.instance.clearKeys();
        }
    }
    
    /**
     * Cycles from the current target's position, wrapping round, to the first near actor that is
     * not frozen, not kind 9 or 1, and has a different id. The current target itself is skipped by
     * that id check, and nothing changes if no actor qualifies.
     */
    public static void selectNext() {
        int startIdx = actors.indexOf(currentTarget);
        if (startIdx < 0) startIdx = 0;
        final int count = actors.size();
        for (int i = 0; i < count; ++i) {
            final int idx = (startIdx + i) % count;
            final Sprite sp = (Sprite)actors.elementAt(idx);
            if (!isFrozen(sp) && sp.kind != 9 && sp.kind != 1 && (currentTarget == null || sp.id != currentTarget.id)) {
                if (isNear((GameCharacter)sp, range)) {
                    setTarget((GameCharacter)sp, true);
                    break;
                }
            }
        }
    }
    
    /**
     * Chooses a near target, preferring one standing on the player's own frame and height, and
     * returns whether currentTarget changed.
     */
    public static boolean advanceTarget() {
        GameCharacter old = currentTarget;
        GameCharacter newTarget = null;
        final GameCharacter player = PlayerCharacter.getInstance();
        boolean found = false;
        
        final Vector candidates = new Vector();
        final int count = actors.size();
        
        for (int i = 0; i < count; ++i) {
            final Sprite sp = (Sprite)actors.elementAt(i);
            if (isFrozen(sp)) continue;
            if (sp.hostile && sp.state == 2) continue;
            // Candidates exclude the player, kinds 1 and 9, and anything isNear rejects.
            if (sp == player || sp.kind == 1 || sp.kind == 9 || !isNear((GameCharacter)sp, range)) continue;
            candidates.addElement(sp);
            // With several actors on the player's cell, the last one in list order wins.
            if (sp.frame == player.frame && sp.height == player.height) {
                newTarget = (GameCharacter)sp;
                found = true;
            }
        }
        
        // Otherwise the facing picks a half-plane: 0 keeps actors with smaller Y, 1 larger Y, 2
        // smaller X and 3 larger X. Any other facing leaves no pick.
        if (!found) {
            int bestDist = 1000000;
            GameCharacter bestMonster = null;
            final int d = player.facing;
            if (d == 0) {
                for (int k = 0, size = candidates.size(); k < size; ++k) {
                    final GameCharacter m = (GameCharacter)candidates.elementAt(k);
                    if (m.hostile && m.state == 2) continue;
                    int dx = Math.abs(player.getX() - m.getX());
                    int dy = Math.abs(player.getY() - m.getY());
                    // Distance off the facing axis counts double. Kind 2 then triples the score
                    // and any other non-hostile actor multiplies it by ten. For facing 0, a
                    // hostile actor 10 across and 30 along scores 2*10+30 = 50; a friendly one
                    // scores 500.
                    dx <<= 1;
                    int dist = dx + dy;
                    if (m.kind == 2) dist *= 3;
                    else if (!m.hostile) dist *= 10;
                    if (bestDist > dist && player.getY() > m.getY()) {
                        bestDist = dist;
                        bestMonster = m;
                    }
                }
            } else if (d == 1) {
                for (int k = 0, size = candidates.size(); k < size; ++k) {
                    final GameCharacter m = (GameCharacter)candidates.elementAt(k);
                    if (m.hostile && m.state == 2) continue;
                    int dx = Math.abs(player.getX() - m.getX());
                    int dy = Math.abs(player.getY() - m.getY());
                    dx <<= 1;
                    int dist = dx + dy;
                    if (m.kind == 2) dist *= 3;
                    else if (!m.hostile) dist *= 10;
                    if (bestDist > dist && player.getY() < m.getY()) {
                        bestDist = dist;
                        bestMonster = m;
                    }
                }
            } else if (d == 2) {
                for (int k = 0, size = candidates.size(); k < size; ++k) {
                    final GameCharacter m = (GameCharacter)candidates.elementAt(k);
                    if (m.hostile && m.state == 2) continue;
                    int dx = Math.abs(player.getX() - m.getX());
                    int dy = Math.abs(player.getY() - m.getY());
                    dy <<= 1;
                    int dist = dx + dy;
                    if (m.kind == 2) dist *= 3;
                    else if (!m.hostile) dist *= 10;
                    if (bestDist > dist && player.getX() > m.getX()) {
                        bestDist = dist;
                        bestMonster = m;
                    }
                }
            } else if (d == 3) {
                for (int k = 0, size = candidates.size(); k < size; ++k) {
                    final GameCharacter m = (GameCharacter)candidates.elementAt(k);
                    if (m.hostile && m.state == 2) continue;
                    int dx = Math.abs(player.getX() - m.getX());
                    int dy = Math.abs(player.getY() - m.getY());
                    dy <<= 1;
                    int dist = dx + dy;
                    if (m.kind == 2) dist *= 3;
                    else if (!m.hostile) dist *= 10;
                    if (bestDist > dist && player.getX() < m.getX()) {
                        bestDist = dist;
                        bestMonster = m;
                    }
                }
            }
            newTarget = bestMonster;
        }

        // With no pick, the current target is kept, or the player is used when there is none.
        if (newTarget == null) {
            newTarget = (currentTarget == null) ? player : currentTarget;
        }
        
        // A hostile current target stays locked. A non-hostile one is replaced only if the new
        // pick is closer under the same axis weighting; for example, facing 2 weighs X by 1 and Y
        // by 2.
        if (currentTarget != null && currentTarget != player) {
            if (!currentTarget.hostile) {
                int xMul = (player.facing == 2 || player.facing == 3) ? 1 : 2;
                int yMul = (player.facing == 0 || player.facing == 1) ? 1 : 2;
                if (Math.abs(player.getX() - currentTarget.getX()) * xMul + Math.abs(player.getY() - currentTarget.getY()) * yMul 
                    > Math.abs(player.getX() - newTarget.getX()) * xMul + Math.abs(player.getY() - newTarget.getY()) * yMul) {
                    setTarget(newTarget, true);
                }
            }
        } else {
            setTarget(newTarget, true);
        }
        // Compares references, so false also covers setTarget refusing the pick.
        return currentTarget != old;
    }
    
    /**
     * Linear scan returning the first actor with this id, or null.
     */
    public static Sprite findById(final long id) {
        final int count = ActorRegistry.actors.size();
        for (int i = 0; i < count; ++i) {
            final Sprite sp = (Sprite)ActorRegistry.actors.elementAt(i);
            if (id == sp.id) return sp;
        }
        return null;
    }
    
    /**
     * Indices at or past the end give null.
     */
    public static Sprite get(final int index) {
        return (index < ActorRegistry.actors.size()) ? ((Sprite)ActorRegistry.actors.elementAt(index)) : null;
    }
    
    public static void setAllActive(final boolean visible) {
        for (int i = 0, count = ActorRegistry.actors.size(); i < count; ++i) {
            ((Sprite)ActorRegistry.actors.elementAt(i)).visible = visible;
        }
    }
    
    /**
     * update runs on each actor before its visibility is decided. The target check at the end runs
     * after all visibility is recomputed, so it sees this frame's values.
     */
    public static void refresh() {
        for (final Enumeration enu = ActorRegistry.actors.elements(); enu.hasMoreElements(); ) {
            final Sprite sp = (Sprite)enu.nextElement();
            sp.update();
            if (sp.id == PlayerCharacter.getInstance().id) {
                // The player's own sprite hides in states 11 and 12.
                if (sp.state == 11 || sp.state == 12) {
                    sp.visible = false;
                } else {
                    sp.visible = true;
                }
            } else if (sp.kind == 9) {
                // Other players' pets hide when Sprite.counter is 2 or more, or when their leader
                // is in state 10, 11 or 12. The player's own pet follows only the player's states
                // 11 and 12.
                if (((Pet)sp).playerId != PlayerCharacter.getInstance().id) {
                    if (Sprite.counter >= 2) {
                        sp.visible = false;
                    } else {
                        final GameCharacter h = ((Pet)sp).leader;
                        if (h.state == 11 || h.state == 12 || h.state == 10) {
                            sp.visible = false;
                        } else {
                            sp.visible = true;
                        }
                    }
                } else {
                    if (PlayerCharacter.getInstance().state == 12 || PlayerCharacter.getInstance().state == 11) {
                        sp.visible = false;
                    } else {
                        sp.visible = true;
                    }
                }
            } else if (sp.kind != 3) {
                // At Sprite.counter 3 or more, a non-hostile actor that is not kind 2 or 10 shows
                // only if the player's findTarget knows its id. Every other non-kind-3 actor hides
                // in states 10 to 12, and kind 3 is always shown.
                if (Sprite.counter >= 3 && sp.kind != 3 && sp.kind != 10 && sp.kind != 2 && !sp.hostile) {
                    if (PlayerCharacter.getInstance().findTarget(sp.id) != null) {
                        sp.visible = true;
                    } else {
                        sp.visible = false;
                    }
                } else {
                    if (sp.state == 11 || sp.state == 12 || sp.state == 10) {
                        sp.visible = false;
                    } else {
                        sp.visible = true;
                    }
                }
            } else {
                sp.visible = true;
            }
        }
        
        // A target that is no longer visible or in range falls back to the player, without
        // clearing keys, and inBattle is reset.
        if (currentTarget instanceof PlayerCharacter) {
            PlayerCharacter.inBattle = false;
        } else if (currentTarget == null || !currentTarget.isVisible() || !isNear(currentTarget, range)) {
            setTarget(PlayerCharacter.getInstance(), false);
            PlayerCharacter.inBattle = false;
        }
    }

    /**
     * Bubble sort by ascending yFixed; the strict comparison keeps actors with equal yFixed in
     * their current order.
     */
    public static synchronized void sortByDepth() {
        if (actors.size() < 2) return;
        final int len = actors.size() - 1;
        
        for (int i = 0; i < len; ++i) {
            for (int j = 0; j < len - i; ++j) {
                if (((Sprite)actors.elementAt(j)).yFixed > ((Sprite)actors.elementAt(j + 1)).yFixed) {
                    Sprite temp = (Sprite)actors.elementAt(j);
                    actors.setElementAt(actors.elementAt(j + 1), j);
                    actors.setElementAt(temp, j + 1);
                }
            }
        }
    }
    
    /**
     * Npc instances with effectType 6 count as frozen. selectNext and advanceTarget skip them, and
     * findAt returns null when one is hit.
     */
    private static boolean isFrozen(final Sprite sp) {
        return sp instanceof Npc && ((Npc)sp).effectType == 6;
    }
}
