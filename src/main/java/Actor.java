/**
 * Keeps every game object in one of five doubly linked layer lists, each ordered by a sort key,
 * and builds those objects from level data records. Each frame, updateAll runs type-specific logic
 * and updateLayers draws the first three layers in two passes. The player (type 55) walks tile by
 * tile along a path from a shared PathFinder, which searches a grid copied from tile layer 3, and
 * a companion (type 56) replays a short trail of the player's recent positions. Interactive types
 * 102–106 react to player contact or pointer input by issuing commands through Config, SaveData
 * and GameCanvas state changes. Much of the state is static and shared, so initPathfinding must
 * run before any path is planned, and the type 55 and 56 actors must exist before updateAll
 * reaches code that uses the player or companion.
 */
final class Actor {
   
   /**
    * Heads of the five layer lists. insertSorted keeps each list in ascending sort-key order, and
    * unlink moves the head forward when the first actor is removed.
    */
   static Actor[] layerHeads = new Actor[5];
   private static int listValues = 0;
   /**
    * Compared with a type-106 actor's state to decide which of its data slots becomes the command,
    * and whether that actor is recorded as the command owner.
    */
   public static int lastState = -1;
   static int spareCount;
   /**
    * Set by a type-53 actor at the moment it starts the camera pan towards itself.
    */
   static Actor panTarget;
   /**
    * Frame counter for a type-110 actor in anim 38. The actor is removed when the count reaches
    * 10, and the counter is reset when a type 110 actor is created.
    */
   private static int checkpointTicks = 0;
   /**
    * Set once a type-110 actor has triggered its save. While it is false, a type-110 actor found
    * in anim 38 is removed at once.
    */
   static boolean checkpointSaved = false;
   int state;
   /**
    * Shared player direction, read by setVelocity: 64 moves down (+Y), 192 up, 128 right (+X), 256
    * left.
    */
   static int heading;
   /**
    * Index into the current path. It counts down from pathLength - 2 to 0, and step 0 aims at the
    * home point instead of a tile centre.
    */
   static int pathStep;
   /**
    * Fixed-point point the player is walking to on the current leg. The leg ends once the player
    * reaches or passes it on the axis of motion.
    */
   private static int waypointX;
   private static int waypointY;
   static boolean pointerOnActor;
   /**
    * Actor (type 105 or 106) whose activation started the current path, or null for paths from
    * planPath. When that actor's data[15] has bit 4 or 8, vertical walking stops at endY on the
    * last two steps.
    */
   private static Actor pathOwner;
   /**
    * Direction given to the companion. It is copied from trail slot 2 while following, or from
    * heading when the player is turned to face something.
    */
   static int followHeading;
   /**
    * 1 when the companion should take trail slot 2 and walk, otherwise 0. The player logic
    * recomputes it after every move.
    */
   static int followMode;
   static Actor companion;
   /**
    * Last five player positions and headings, newest in slot 0. Each successful player step shifts
    * them by one slot.
    */
   static int[] trailX = new int[5];
   static int[] trailY = new int[5];
   static int[] trailHeading = new int[5];
   /**
    * Row-major copy of tile layer 3 (index y * width + x), filled once by initPathfinding and
    * handed to PathFinder.init. Later setTile changes are not copied into it.
    */
   private static byte[] terrain;
   /**
    * Path start as {tileX, tileY}. It is set from the player's tile before each search.
    */
   private static int[] startTile;
   /**
    * Path goal as {tileX, tileY}. findFreeTile or planPath set it, and adjustGoal may shift it by
    * one tile.
    */
   private static int[] goalTile;
   private static int reserved;
   /**
    * straightCost, diagonalCost, turnPenalty and neighborCount are fixed in initPathfinding and passed
    * unchanged to every PathFinder.init call.
    */
   private static int straightCost;
   private static int diagonalCost;
   private static int turnPenalty;
   private static int neighborCount;
   /**
    * -1 when there is no path and 0 while one is being planned; otherwise it holds
    * PathFinder.getPathLength(). The player leaves its idle state only when this is above 0.
    */
   public static int pathLength;
   /**
    * Fixed-point end point of the whole walk, used in place of the last tile centre when pathStep
    * reaches 0.
    */
   private static int endX;
   private static int endY;
   private static PathFinder pathFinder;
   /**
    * Neighbours in the layer list. Both are null and layer is -1 while the actor is not linked.
    */
   Actor next;
   private Actor prev;
   int layer = -1;
   int type;
   int groupId;
   /**
    * Position in fixed point with 8 fraction bits: pixel = posX >> 8 and tile = pixel / 20. For
    * example, posX 12800 is pixel 50, which lies in tile 2.
    */
   int posX;
   int posY;
   /**
    * High part of the sort key. It is 50 by default and 0 or 100 for some types, so lower
    * priorities sort, and are drawn, earlier in the list.
    */
   private int priority;
   /**
    * Position before the last move. The player uses it to judge whether it moved away from the
    * companion; types 57–64 and 81 use it to release the tile they left.
    */
   int prevX;
   int prevY;
   int velX;
   int velY;
   int timer;
   /**
    * Pixel position relative to the scrolled view, refreshed by updateScreenPos. For types 101–108
    * it starts out as data[2] and data[3].
    */
   private int screenX;
   int screenY;
   /**
    * Cached key from computeSortKey. resortLayer compares it with a fresh value to find actors
    * that moved.
    */
   private int sortKey;
   /**
    * Bit set loaded from data[4]. Bits 2 and 4 stop drawing, bit 16 selects the second draw pass,
    * and the other bits are per-type markers set and cleared in the update code.
    */
   int flags;
   /**
    * Level record. Slot 1 is the group, slots 2 and 3 are pixel x and y, slot 4 is the initial
    * flags and slot 5 is usually the starting anim; the remaining slots mean different things per
    * type.
    */
   int[] data;
   Sprite anim;
   /**
    * Paired actor, for example an edge indicator or a type-300 effect. A type-300 effect links
    * back to its owner.
    */
   private Actor linked;
   /**
    * Actor that a type-105 actor animates alongside itself (looked up from data[16]), or the
    * type-105 actor driving a type-53 actor's anims.
    */
   private Actor owner;
   int sideOffset;
   private int sideAlpha;
   
   /**
    * Runs one logic step for every actor in all five layers, dispatching on type. The next actor
    * is saved before each step because a step may unlink the current one, and unlink clears next.
    */
   static void updateAll() {
      for(int i = 0; i < 5; i++) {
         Actor a = layerHeads[i];
         
         while(a != null) {
            Actor n = a.next;
            
            switch(a.type) {
            // createActor turns unknown types into -1, so these actors leave the list on their
            // first update.
            case -1:
               a.unlink();
               break;
            case 53:

               // Pixel position, not tile; it is used as the base of the trigger box further down.
               int tX = a.posX >> 8;
               int tY = a.posY >> 8;
               // Only actors showing anim 9 or 11 get an edge indicator or a trigger check; all
               // type-53 actors then fall through to updateBehavior.
               if(a.anim.getAnimId() == 9 || a.anim.getAnimId() == 11) {
                  if(!a.isOnScreen()) {
                     // off-screen: show an edge indicator pointing towards the actor
                     if(a.linked == null) {
                        a.linked = GameCanvas.addActor(301, 0, 0, 0);
                     }

                     a.setFlag('\u0100');
                     // Actor and player positions are compared with the view centre (scroll + 200,
                     // +120) of the 400x240 view. For example, with scroll (0,0) and the actor at
                     // (210,-50), distX is 10 and the actor is above the centre, so the indicator
                     // goes to the top-edge midpoint (200,0) with anim 17.
                     int ex = a.posX >> 8;
                     int ey = a.posY >> 8;
                     int sx = GameCanvas.scrollX + 200;
                     int sy = GameCanvas.scrollY + 120;
                     int px = GameCanvas.player.posX >> 8;
                     int py = GameCanvas.player.posY >> 8;
                     int distX = GameCanvas.absValue(ex - sx);
                     int distY = GameCanvas.absValue(ey - sy);
                     if(distX < 40 && ey < sy) {
                        GameCanvas.crossX = sx;
                        GameCanvas.crossY = GameCanvas.scrollY;
                        a.linked.anim.setAnim(17, -1);
                     } else if(distX < 40 && ey > sy) {
                        GameCanvas.crossX = sx;
                        GameCanvas.crossY = GameCanvas.scrollY + 240;
                        a.linked.anim.setAnim(16, -1);
                     } else if(ex < sx && distY < 40) {
                        GameCanvas.crossX = GameCanvas.scrollX;
                        GameCanvas.crossY = sy;
                        a.linked.anim.setAnim(35, -1);
                     } else if(ex > sx && distY < 40) {
                        GameCanvas.crossX = GameCanvas.scrollX + 400;
                        GameCanvas.crossY = sy;
                        a.linked.anim.setAnim(36, -1);
                     } else if(ex < sx && ey < sy) {
                        if(GameCanvas.segmentIntersect(ex, ey, px, py, GameCanvas.scrollX, GameCanvas.scrollY, sx, GameCanvas.scrollY) != 1) {
                           GameCanvas.segmentIntersect(ex, ey, px, py, GameCanvas.scrollX, GameCanvas.scrollY, GameCanvas.scrollX, sy);
                        }

                        a.linked.anim.setAnim(37, -1);
                     } else if(ex > sx && ey < sy) {
                        if(GameCanvas.segmentIntersect(ex, ey, px, py, GameCanvas.scrollX + 400, GameCanvas.scrollY, sx, GameCanvas.scrollY) != 1) {
                           GameCanvas.segmentIntersect(ex, ey, px, py, GameCanvas.scrollX + 400, GameCanvas.scrollY, GameCanvas.scrollX + 400, sy);
                        }

                        a.linked.anim.setAnim(38, -1);
                     } else if(ex < sx && ey > sy) {
                        if(GameCanvas.segmentIntersect(ex, ey, px, py, GameCanvas.scrollX, GameCanvas.scrollY + 240, sx, GameCanvas.scrollY + 240) != 1) {
                           GameCanvas.segmentIntersect(ex, ey, px, py, GameCanvas.scrollX, GameCanvas.scrollY + 240, GameCanvas.scrollX, sy);
                        }

                        a.linked.anim.setAnim(39, -1);
                     } else if(ex > sx && ey > sy) {
                        if(GameCanvas.segmentIntersect(ex, ey, px, py, GameCanvas.scrollX + 400, GameCanvas.scrollY + 240, sx, GameCanvas.scrollY + 240) != 1) {
                           GameCanvas.segmentIntersect(ex, ey, px, py, GameCanvas.scrollX + 400, GameCanvas.scrollY + 240, GameCanvas.scrollX + 400, sy);
                        }

                        a.linked.anim.setAnim(40, -1);
                     }

                     // Near the left edge (less than 52 px in) or past 144 px from it, the
                     // indicator's y is kept at least 33 px below the top. For example, (scrollX +
                     // 10, scrollY) becomes (scrollX + 10, scrollY + 33).
                     if(GameCanvas.crossX - GameCanvas.scrollX < 52) {
                        if(GameCanvas.crossY < GameCanvas.scrollY + 33) {
                           GameCanvas.crossY = GameCanvas.scrollY + 33;
                        }
                     } else if(GameCanvas.crossX - GameCanvas.scrollX > 144 && GameCanvas.crossY < GameCanvas.scrollY + 33) {
                        GameCanvas.crossY = GameCanvas.scrollY + 33;
                     }

                     // Converts the chosen pixel position back to fixed point for the indicator
                     // actor.
                     a.linked.posX = GameCanvas.crossX << 8;
                     a.linked.posY = GameCanvas.crossY << 8;
                  } else {
                     // Once the actor is back on screen, its indicator is removed and the link is
                     // dropped.
                     if(a.linked != null) {
                        GameCanvas.removeActor(a.linked);
                        a.linked = null;
                     }

                     // Trigger box at pixel offset (data[13], data[14]) with size data[15] x
                     // data[16]. Flag 4096 makes it fire only once.
                     if(!a.hasFlag(4096) && isTouchingPlayer(tX + a.data[13], tY + a.data[14], a.data[15], a.data[16])) {
                        Actor player = GameCanvas.player;
                        // dir points from the player towards the actor when the two are within 20
                        // px on one axis. For example, dx = 5 and dy = -60 give 192, so the player
                        // moves up at 2560, which is 10 px per update. Being within 20 px on both
                        // axes, or on neither, leaves dir at 0.
                        int dx = a.posX - player.posX >> 8;
                        int dy = a.posY - player.posY >> 8;
                        int dir = 0;
                        if(GameCanvas.absValue(dx) < 20) {
                           if(GameCanvas.absValue(dy) < 20) {
                              dir = 0;
                           } else if(dy < 0) {
                              dir = 192;
                           } else {
                              dir = 64;
                           }
                        } else if(GameCanvas.absValue(dy) < 20) {
                           if(dx < 0) {
                              dir = 256;
                           } else {
                              dir = 128;
                           }
                        }

                        if(dir != 0) {
                           heading = dir;
                           waypointX = a.posX;
                           waypointY = a.posY;
                           player.setVelocity(heading, 2560);
                           // Snaps the coordinate across the motion to a tile centre so the player
                           // stays on the grid line. For example, pixel y 47 becomes 2 * 20 + 10 =
                           // 50.
                           if(player.velX != 0) {
                              player.posY = snapToTile(waypointY, false);
                           } else {
                              player.posX = snapToTile(waypointX, true);
                           }
                        }

                        a.setFlag(4096);
                     }
                  }
               }

               a.updateBehavior();
               break;
            case 55:

               // Player logic. State 0 waits for a path; state 1 walks it leg by leg through
               // steerPlayer.
               switch(a.state) {
               case 0:
                  if(pathLength > 0) {
                     a.state = 1;
                     // The walk starts at index pathLength - 2. With a path of length 1 this is
                     // -1, so no steering happens and the zero-velocity check below returns the
                     // player to state 0.
                     if((pathStep = pathLength - 2) >= 0) {
                        steerPlayer(true);
                     }
                  }
                  break;
               case 1:
                  byte nextState = 0;
                  int collide = 0;
                  // A leg ends when the player reaches or passes waypointX or waypointY in its
                  // direction of travel.
                  if(a.velX < 0 && a.posX <= waypointX) {
                     nextState = 1;
                  } else if(a.velX > 0 && a.posX >= waypointX) {
                     nextState = 1;
                  } else if(a.velY < 0) {
                     if(a.posY <= waypointY) {
                        nextState = 1;
                     }

                     // On the last two steps of a walk started by an actor whose data[15] has bit
                     // 4 or 8, vertical motion is clamped to endY. This ends the walk instead of
                     // turning.
                     if(pathOwner != null && a.posY <= endY && pathStep < 2 && ((pathOwner.data[15] & 4) != 0 || (pathOwner.data[15] & 8) != 0)) {
                        a.posY = endY;
                        collide = 1;
                     }
                  } else if(a.velY > 0) {
                     if(a.posY >= waypointY) {
                        nextState = 1;
                     }

                     if(pathOwner != null && pathStep < 2 && a.posY >= endY && ((pathOwner.data[15] & 4) != 0 || (pathOwner.data[15] & 8) != 0)) {
                        a.posY = endY;
                        collide = 1;
                     }
                  }

                  // Still mid-leg: the walk marker sits on the centre of the path's index-0
                  // tile. For example, tile (3,5) gives pixel (70,110).
                  if(nextState == 0 && collide == 0) {
                     if(pathLength > 1) {
                        GameCanvas.walkMarker.posX = pathFinder.getPathX(0) * 20 + 10 << 8;
                        GameCanvas.walkMarker.posY = pathFinder.getPathY(0) * 20 + 10 << 8;
                        GameCanvas.walkMarker.anim.setAnim(17, -1);
                        GameCanvas.walkMarker.clearFlag(4);
                     }
                  } else if(--pathStep >= 0 && collide == 0) {
                     steerPlayer(false);
                  } else {
                     pathOwner = null;
                     a.state = 0;
                     a.setVelocity(heading, 0);
                     if(pathLength > 1) {
                        GameCanvas.walkMarker.setFlag(4);
                     }

                     pathLength = -1;
                     pathStep = 0;
                  }
               }

               // Zero velocity always means idle, whatever the state logic above decided.
               if(a.velX == 0 && a.velY == 0) {
                  a.state = 0;
               }

               if(a.state != 0) {

                  // Tests the tile that the next position would fall in. Only layer-3 tiles with
                  // value 0 inside the layer bounds can be entered, and any other value stops the
                  // walk.
                  int nx = a.posX + a.velX >> 8;
                  int ny = a.posY + a.velY >> 8;

                  int tileX = nx / 20;
                  int tileY = ny / 20;
                  if(tileY >= 0 && tileY < Sprite.getHeight(3) && tileX >= 0 && tileX < Sprite.getWidth(3) && Sprite.getTile(3, tileX, tileY) == 0) {
                     a.prevX = a.posX;
                     a.prevY = a.posY;
                     a.posX += a.velX;
                     a.posY += a.velY;

                     if(a.velX != 0) {
                        a.posY = snapToTile(a.posY, false);
                     } else {
                        a.posX = snapToTile(a.posX, false);
                     }

                     // shift the trail the companion follows
                     for(int k = 4; k > 0; --k) {
                        trailX[k] = trailX[k - 1];
                        trailY[k] = trailY[k - 1];
                        trailHeading[k] = trailHeading[k - 1];
                     }

                     trailX[0] = a.posX;
                     trailY[0] = a.posY;
                     trailHeading[0] = heading;
                     // Follow only if this step moved the player away from the companion and they
                     // are now more than 20 px apart (400 is 20 squared). For example, a companion
                     // 25 px behind gives 625, which is above 400.
                     if(distanceSquared(a.prevX, a.prevY, companion.posX, companion.posY) < distanceSquared(a.posX, a.posY, companion.posX, companion.posY) && distanceSquared(a.posX, a.posY, companion.posX, companion.posY) > 400) {
                        followMode = 1;
                     } else {
                        followMode = 0;
                     }
                  } else {
                     // Blocked: the player stops, the path is cancelled and the marker is hidden
                     // with flag 4.
                     a.velX = 0;
                     a.velY = 0;
                     a.state = 0;
                     a.setVelocity(heading, 0);
                     pathLength = -1;
                     pathStep = 0;
                     GameCanvas.walkMarker.setFlag(4);
                  }
               } else {
                  followMode = 0;
               }
               // A companion with flag 4096, which createActor sets on level 0, never follows.
               if(companion.hasFlag(4096)) {
                  break;
               }
               // The companion is placed at trail slot 2, two player steps behind, and walks at
               // the player's speed in the heading recorded there.
               if(followMode == 1) {
                  companion.posX = trailX[2];
                  companion.posY = trailY[2];
                  followHeading = trailHeading[2];
                  companion.setVelocity(followHeading, 2560);
               } else {
                  companion.setVelocity(followHeading, 0);
               }
               break;
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 81:
               // Only actors within 40 px of the view maintain tile occupancy in layer 3. The
               // value 100 blocks the player's move check, which needs tile value 0.
               if(isInView(a.screenX, a.screenY)) {
                  int tx = (a.posX >> 8) / 20;
                  int ty = (a.posY >> 8) / 20;
                  int ox = (a.prevX >> 8) / 20;
                  int oy = (a.prevY >> 8) / 20;
                  if(!(ty < 0 || ty >= Sprite.getHeight(3) || tx < 0 || tx >= Sprite.getWidth(3))) {

                     // mark the occupied tile and release the one just left
                     if(Sprite.getTile(3, tx, ty) == 0 || Sprite.getTile(3, tx, ty) == 1) {
                        Sprite.setTile(3, a.posX >> 8, a.posY >> 8, 100, -1);
                     }

                     // After moving into a new tile, the old tile is released only if it still
                     // holds the occupancy value 100.
                     if(tx != ox || ty != oy) {
                        if(Sprite.getTile(3, ox, oy) == 100) {
                           Sprite.setTile(3, a.prevX >> 8, a.prevY >> 8, 0, -1);
                        }

                     }

                     // An actor with flag 2 gives its tile back and keeps its old prevX/prevY.
                     if(a.hasFlag(2)) {
                        if(Sprite.getTile(3, tx, ty) == 100) {
                           Sprite.setTile(3, a.posX >> 8, a.posY >> 8, 0, -1);
                        }
                        break;
                     }

                     a.prevX = a.posX;
                     a.prevY = a.posY;
                  }
               }
               break;
            case 102:
               // Fires when the actor is within 40 px of the view, lacks flag 2, and the player
               // stands inside its data[5] x data[6] box. data[8] and data[9] name the source and
               // destination actors that Config.startStage receives together with data[7].
               if(isInView(a.screenX, a.screenY) && !a.hasFlag(2) && isTouchingPlayer(a.posX >> 8, a.posY >> 8, a.data[5], a.data[6])) {
                  Actor src = GameCanvas.findActor(a.data[8]);
                  Actor dest = GameCanvas.findActor(a.data[9]);
                  Config.startStage(a.data[7], src, dest);
                  GameCanvas.setScene(102);
               }
               break;
            case 103:

               // data[5] chooses the condition. 0 always fires. 3 fires while the player is inside
               // the data[13] x data[14] box. 1 fires once none of the actor ids in data[6..8]
               // (ids above 0) still exist. 2 and 4 fire when every listed actor (ids 0 or above)
               // has Config info bit 4 or bit 8 respectively; a listed actor no longer there has neither.
               if(!a.hasFlag(2)) {
                  boolean act = true;

                  if(a.data[5] == 0) {
                     act = true;
                  } else if(a.data[5] == 3) {
                     if(isTouchingPlayer(a.posX >> 8, a.posY >> 8, a.data[13], a.data[14])) {
                        act = true;
                     } else {
                        act = false;
                     }
                  } else if(a.data[5] == 1) {
                     byte b = 0;

                     while(b < 3) {
                        if(a.data[b + 6] > 0 && GameCanvas.findActor(a.data[b + 6]) != null) {
                           act = false;
                           break;
                        }
                        ++b;
                     }
                  } else if(a.data[5] == 2) {
                     byte b = 0;

                     while(b < 3) {
                        if(a.data[b + 6] >= 0) {
                           Actor listed = GameCanvas.findActor(a.data[b + 6]);
                           if(listed == null || (Config.getStageStatus(listed.data[7]) & 4) == 0) {
                              act = false;
                              break;
                           }
                        }
                        ++b;
                     }
                  } else if(a.data[5] == 4) {
                     for(int b = 0; b < 3; ++b) {
                        if(a.data[b + 6] >= 0) {
                           Actor listed = GameCanvas.findActor(a.data[b + 6]);
                           if(listed == null || (Config.getStageStatus(listed.data[7]) & 8) == 0) {
                              act = false;
                              break;
                           }
                        }
                     }
                  }

                  // data[12] chooses the effect on the ids in data[9..11]. With 0, a missing id
                  // plays the cinematic with that id and an existing actor gets setEnabled(true).
                  // With 2, the data[9] actor becomes the current command and is removed. Any
                  // other value applies setEnabled(false) to the listed actors. The actor then
                  // removes itself, so it acts once.
                  if(act) {
                     if(a.data[12] == 0) {
                        byte k = 0;

                        while(k < 3) {
                           Actor l;
                           if((l = GameCanvas.findActor(a.data[k + 9])) == null) {
                              GameCanvas.playCinematicById(a.data[k + 9]);
                           } else {
                              l.setEnabled(true);
                           }
                           ++k;
                        }
                     } else if(a.data[12] == 2) {
                        Actor l;
                        if((l = GameCanvas.findActor(a.data[9])) != null) {
                           GameCanvas.setScene(103);
                           SaveData.startScript(l.data[7], l.data[8], l.data[16]);
                           SaveData.commandOwner = l;
                           l.setEnabled(false);
                           GameCanvas.removeActor(l);
                        }
                     } else {
                        byte k = 0;

                        while(k < 3) {
                           Actor l;
                           if((l = GameCanvas.findActor(a.data[k + 9])) != null) {
                              l.setEnabled(false);
                           }

                           ++k;
                        }
                     }

                     a.setEnabled(false);
                     GameCanvas.removeActor(a);
                  }
               }
               break;
            case 105:

               // The actor named in data[9] having Config info bit 4 calls setEnabled(true) on
               // this one, and the actor in data[10] having bit 4 calls setEnabled(false). When
               // both hold, the second call is the one that sticks.
               if(a.data[9] >= 0) {
                  Actor l = GameCanvas.findActor(a.data[9]);
                  if(l != null && (Config.getStageStatus(l.data[7]) & 4) != 0) {
                     a.setEnabled(true);
                  }
               }

               if(a.data[10] >= 0) {
                  Actor l = GameCanvas.findActor(a.data[10]);
                  if(l != null && (Config.getStageStatus(l.data[7]) & 4) != 0) {
                     a.setEnabled(false);
                  }
               }

               if(!a.hasFlag(2)) {
                  // The owner (data[16]) cycles through anims: data[5] is its rest anim,
                  // data[5] + 1 is shown while this actor is not yet activated, and data[5] + 2
                  // plays once on activation and returns to data[5] when it finishes.
                  a.owner = GameCanvas.findActor(a.data[16]);
                  if(a.owner != null && a.owner.type != 98 && a.owner.type != 53) {
                     if(a.owner.anim.getAnimId() == a.owner.data[5] && !a.hasFlag(16384)) {
                        a.owner.anim.setAnim(a.owner.data[5] + 1, -1);
                     } else if(a.owner.anim.getAnimId() == a.owner.data[5] + 2 && a.owner.anim.isFinished()) {
                        a.owner.anim.setAnim(a.owner.data[5], -1);
                     }
                  }

                  // State 1 lasts while this actor's type-300 effect plays, and flag 4096 marks it
                  // as used up; both skip the rest of the step.
                  if(a.state == 1 || a.hasFlag(4096)) {
                     break;
                  }

                  // Pointer input inside the 50x45 area at (350,0) never counts as activating this
                  // actor.
                  boolean clicked = isTapped(a.screenX, a.screenY, a.data[5], a.data[6]);
                  if(isTapped(350, 0, 50, 45)) {
                     clicked = false;
                  }

                  if(isPressed(a.screenX, a.screenY, a.data[5], a.data[6]) && !a.hasFlag(4)) {
                     pointerOnActor = true;
                  }
                  boolean inContact = isTouchingPlayer(a.posX >> 8, a.posY >> 8, a.data[5], a.data[6]);
                  boolean lineUp = a.isInLineWithTarget();
                  boolean shouldAcquire = false;

                  if(clicked) {
                     if(!a.hasFlag(4)) {
                        pointerOnActor = true;
                     }

                     // Input while touching with data[12] == 0 activates at once. Otherwise the
                     // player is sent on a path to a free tile beside the actor, pathOwner is set,
                     // flag 8192 records the walk, and the rest of this step is skipped.
                     if(inContact && a.data[12] == 0) {
                        shouldAcquire = true;
                     } else if(a.findFreeTile()) {
                        startTile[0] = (GameCanvas.player.posX >> 8) / 20;
                        startTile[1] = (GameCanvas.player.posY >> 8) / 20;
                        pathLength = 0;
                        if(adjustGoal()) {
                           pathFinder.init(Sprite.getWidth(3), Sprite.getHeight(3), terrain, straightCost, diagonalCost, turnPenalty, neighborCount);
                           pathFinder.search(startTile[0], startTile[1], 0, goalTile[0], goalTile[1]);
                           pathLength = pathFinder.getPathLength();
                           // The home point is the horizontal centre of the box, 2 px above its
                           // bottom. For example, pixel (100,60) with data[5] = 40 and data[6] =
                           // 30 gives (120,88).
                           endX = ((a.posX >> 8) + a.data[5] / 2 << 8);
                           endY = ((a.posY >> 8) + a.data[6] - 2 << 8);
                           pathOwner = a;
                           a.setFlag(8192);
                           break;
                        }
                     }
                  }

                  Actor l;
                  // The actor named in data[14] plays anim 31 once when the player first lines up
                  // (clearing its flag 4) and anim 32 when the player is not lined up.
                  if(a.data[14] > 0 && (l = GameCanvas.findActor(a.data[14])) != null) {
                     l.owner = a;
                     if(l.hasFlag(4) && lineUp) {
                        l.anim.setAnim(31, 1);
                        l.clearFlag(4);
                     } else if(!lineUp && l.anim.getAnimId() != 32) {
                        l.anim.setAnim(32, 1);
                     }
                  }

                  // While the player walks here, the first frame of contact, or lining up with the
                  // player idle, activates. Flag 2048 remembers contact so activation fires once
                  // for each time the player enters the box.
                  if(a.hasFlag(8192)) {
                     if(!a.hasFlag(2048) && inContact || lineUp && GameCanvas.player.state == 0) {
                        shouldAcquire = true;
                        stopPlayer();
                     }

                     if(inContact) {
                        a.setFlag(2048);
                     } else {
                        a.clearFlag(2048);
                     }
                  } else if(inContact) {
                     if(!a.hasFlag(2048) && (a.data[12] == 0 || a.data[12] == 2)) {
                        shouldAcquire = true;
                        stopPlayer();
                        a.setFlag(2048);
                     }
                  } else {
                     a.clearFlag(2048);
                  }

                  // Flag 256 issues the command directly and is then cleared (-257 is ~256).
                  if((a.flags & 256) != 0) {
                     GameCanvas.setScene(103);
                     SaveData.startScript(a.data[7], a.data[8], a.data[16]);
                     SaveData.commandOwner = a;
                     a.flags &= -257;
                  } else {
                     if(clicked && lineUp) {
                        shouldAcquire = true;
                     }

                     // First activation: the player (and the companion, unless it has flag 4096)
                     // turns to the side given by the lowest of data[15]'s bits 1, 2, 4 and 8,
                     // which means headings 192, 64, 128 and 256. Flag 16384 records this step.
                     if(shouldAcquire && !a.hasFlag(16384)) {
                        if((a.data[15] & 1) != 0) {
                           GameCanvas.player.anim.setAnim(0, -1);
                           heading = 192;
                           if(!companion.hasFlag(4096)) {
                              companion.anim.setAnim(0, -1);
                              followHeading = heading;
                           }
                        } else if((a.data[15] & 2) != 0) {
                           GameCanvas.player.anim.setAnim(2, -1);
                           heading = 64;
                           if(!companion.hasFlag(4096)) {
                              companion.anim.setAnim(2, -1);
                              followHeading = heading;
                           }
                        } else if((a.data[15] & 4) != 0) {
                           GameCanvas.player.anim.setAnim(3, -1);
                           heading = 128;
                           if(!companion.hasFlag(4096)) {
                              companion.anim.setAnim(3, -1);
                              followHeading = heading;
                           }
                        } else if((a.data[15] & 8) != 0) {
                           GameCanvas.player.anim.setAnim(1, -1);
                           heading = 256;
                           if(!companion.hasFlag(4096)) {
                              companion.anim.setAnim(1, -1);
                              followHeading = heading;
                           }
                        }

                        a.setFlag(16384);
                        // data[13] of 1 or 2 spawns a type-300 effect at the top centre of the
                        // box, using second argument 0 or 31. State 1 then holds this actor until
                        // the effect finishes and resets it.
                        if(a.data[13] > 0) {
                           int cx = a.screenX + a.data[5] / 2 + GameCanvas.scrollX << 8;
                           int cy = a.screenY + GameCanvas.scrollY << 8;
                           if(a.data[13] == 1) {
                              a.linked = GameCanvas.addActor(300, 0, cx, cy);
                              a.linked.anim.setAnim(2, 1);
                              a.linked.linked = a;
                              a.state = 1;
                           } else if(a.data[13] == 2) {
                              a.linked = GameCanvas.addActor(300, 31, cx, cy);
                              a.linked.anim.setAnim(2, 1);
                              a.linked.linked = a;
                              a.state = 1;
                           }
                        }

                        if(a.owner != null && a.owner.type != 98 && a.owner.anim.getAnimId() == a.owner.data[5] + 1) {
                           a.owner.anim.setAnim(a.owner.data[5] + 2, 1);
                        }
                     }

                     // With an owner, the command waits until the owner is back in its rest
                     // anim data[5]; until then the step ends here.
                     if(a.owner != null && a.owner.type != 98 && a.owner.type != 53) {
                        if(a.owner.anim.getAnimId() != a.owner.data[5]) {
                           break;
                        }

                        shouldAcquire = true;
                     }

                     // Issues the command: the walk flags are cleared, the facing is applied
                     // again, the state switches to 103, and data[7], data[8] and data[16] go to
                     // SaveData. When data[11] is 0 the actor is single use, so it is removed and
                     // marked with 4096.
                     if(shouldAcquire) {
                        a.clearFlag(8192);
                        a.clearFlag(16384);
                        if((a.data[15] & 1) != 0) {
                           GameCanvas.player.anim.setAnim(0, -1);
                           heading = 192;
                           if(!companion.hasFlag(4096)) {
                              companion.anim.setAnim(0, -1);
                              followHeading = heading;
                           }
                        } else if((a.data[15] & 2) != 0) {
                           GameCanvas.player.anim.setAnim(2, -1);
                           heading = 64;
                           if(!companion.hasFlag(4096)) {
                              companion.anim.setAnim(2, -1);
                              followHeading = heading;
                           }
                        } else if((a.data[15] & 4) != 0) {
                           GameCanvas.player.anim.setAnim(3, -1);
                           heading = 128;
                           if(!companion.hasFlag(4096)) {
                              companion.anim.setAnim(3, -1);
                              followHeading = heading;
                           }
                        } else if((a.data[15] & 8) != 0) {
                           GameCanvas.player.anim.setAnim(1, -1);
                           heading = 256;
                           if(!companion.hasFlag(4096)) {
                              companion.anim.setAnim(1, -1);
                              followHeading = heading;
                           }
                        }

                        GameCanvas.setScene(103);
                        SaveData.startScript(a.data[7], a.data[8], a.data[16]);
                        SaveData.commandOwner = a;
                        if(a.data[11] == 0) {
                           a.setEnabled(false);
                           GameCanvas.removeActor(a);
                           a.setFlag(4096);
                        }
                     }
                  }
                  break;
               }
               break;
            case 106:
               // Like type 105 but with no contact test. Input while not lined up starts a walk;
               // input while lined up, or arriving lined up with the player idle, activates.
               if(!a.hasFlag(2)) {
                  boolean clicked = isTapped(a.screenX, a.screenY, a.data[5], a.data[6]);
                  if(isPressed(a.screenX, a.screenY, a.data[5], a.data[6])) {
                     pointerOnActor = true;
                  }

                  boolean lineUp = a.isInLineWithTarget();
                  if(clicked) {
                     pointerOnActor = true;
                  }

                  boolean shouldAcquire = false;
                  if(clicked && !lineUp) {
                     if(a.findFreeTile()) {
                        startTile[0] = (GameCanvas.player.posX >> 8) / 20;
                        startTile[1] = (GameCanvas.player.posY >> 8) / 20;
                        pathLength = 0;
                        if(adjustGoal()) {
                           pathFinder.init(Sprite.getWidth(3), Sprite.getHeight(3), terrain, straightCost, diagonalCost, turnPenalty, neighborCount);
                           pathFinder.search(startTile[0], startTile[1], 0, goalTile[0], goalTile[1]);
                           pathLength = pathFinder.getPathLength();
                           endX = ((a.posX >> 8) + a.data[5] / 2 << 8);
                           endY = ((a.posY >> 8) + a.data[6] - 2 << 8);
                           pathOwner = a;
                           a.setFlag(8192);
                           break;
                        }
                  
                     }
                  }

                  Actor l;
                  if(a.data[16] > 0 && (l = GameCanvas.findActor(a.data[16])) != null) {
                     l.owner = a;
                     if(l.hasFlag(4) && lineUp) {
                        l.anim.setAnim(31, 1);
                        l.clearFlag(4);
                     } else if(!lineUp && l.anim.getAnimId() != 32) {
                        l.anim.setAnim(32, 1);
                     }
                  }

                  if(a.hasFlag(8192)) {
                     if(lineUp && GameCanvas.player.state == 0) {
                        shouldAcquire = true;
                     }
                  } else {
                     // Contact flag 2048 is cleared whenever no walk to this actor is in progress.
                     a.clearFlag(2048);
                  }

                  if(clicked && lineUp) {
                     pointerOnActor = true;
                     shouldAcquire = true;
                  }

                  if(shouldAcquire) {
                     a.clearFlag(8192);
                     if((a.data[15] & 1) != 0) {
                        GameCanvas.player.anim.setAnim(0, -1);
                        heading = 192;
                        if(!companion.hasFlag(4096)) {
                           companion.anim.setAnim(0, -1);
                           followHeading = heading;
                        }
                     } else if((a.data[15] & 2) != 0) {
                        GameCanvas.player.anim.setAnim(2, -1);
                        heading = 64;
                        if(!companion.hasFlag(4096)) {
                           companion.anim.setAnim(2, -1);
                           followHeading = heading;
                        }
                     } else if((a.data[15] & 4) != 0) {
                        GameCanvas.player.anim.setAnim(3, -1);
                        heading = 128;
                        if(!companion.hasFlag(4096)) {
                           companion.anim.setAnim(3, -1);
                           followHeading = heading;
                        }
                     } else if((a.data[15] & 8) != 0) {
                        GameCanvas.player.anim.setAnim(1, -1);
                        heading = 256;
                        if(!companion.hasFlag(4096)) {
                           companion.anim.setAnim(1, -1);
                           followHeading = heading;
                        }
                     }

                     GameCanvas.setScene(103);
                     // The command slot depends on state: 0 uses data[7], a state equal to
                     // lastState uses data[9], and any other state uses data[8]. The owner is not
                     // recorded when the state equals lastState.
                     if(a.state == 0) {
                        SaveData.startScript(a.data[7], -1, -1);
                     } else if(a.state == lastState) {
                        SaveData.startScript(a.data[9], -1, -1);
                     } else {
                        SaveData.startScript(a.data[8], -1, -1);
                     }

                     if(a.state != lastState) {
                        SaveData.commandOwner = a;
                     }

                     if(a.data[11] == 0) {
                        a.setEnabled(false);
                        GameCanvas.removeActor(a);
                        a.setFlag(4096);
                     }
                  }
                  break;
               }
               break;
            case 110:
               if(!a.hasFlag(2)) {
                  // Trigger box at pixel offset (data[6], data[7]) with size data[8] x data[9].
                  boolean touching = isTouchingPlayer((a.posX >> 8) + a.data[6], (a.posY >> 8) + a.data[7], a.data[8], a.data[9]);
                  // Touching while in anim 37 switches to anim 38 and records each of the
                  // actorCount actors in the save markers (as removed when it shares this actor's group). It
                  // then saves and sets checkpointSaved. checkpointTicks starts at 1 here.
                  if(a.anim.getAnimId() == 37 && touching) {
                     ++checkpointTicks;
                     GameCanvas.saveExists = true;
                     a.anim.setAnim(38, 1);

                     for(int j = GameCanvas.actorCount; --j >= 0; ) {
                        if(GameCanvas.actors[j].groupId == a.groupId) {
                           GameCanvas.addSaveMarker(GameCanvas.actors[j], true);
                        } else {
                           GameCanvas.addSaveMarker(GameCanvas.actors[j], false);
                        }
                     }

                     GameCanvas.saveGame(false);
                     checkpointSaved = true;

                     break;
                  }

                  // In anim 38 without checkpointSaved the actor is removed at once and the collected
                  // and total counts reset from Config. Otherwise it gets flag 4 when the anim finishes and
                  // is removed once checkpointTicks reaches 10; counting from 1, that is the ninth
                  // following update.
                  if(a.anim.getAnimId() == 38) {
                     if(!checkpointSaved) {
                        checkpointTicks = 0;
                        GameCanvas.removeActor(a);
                        GameCanvas.collectedCount = Config.collectedCount;
                        GameCanvas.totalCount = Config.totalCount;
                        break;
                     }

                     if(a.anim.isFinished()) {
                        a.setFlag(4);
                     }
                     if(++checkpointTicks >= 10) {
                        checkpointTicks = 0;
                        GameCanvas.removeActor(a);
                        GameCanvas.collectedCount = Config.collectedCount;
                        GameCanvas.totalCount = Config.totalCount;
                     }
                     break;
                  } else {
                     break;
                  }
               }
               break;
            case 300:
               // An unlinked type-300 actor does nothing here.
               if(a.linked == null) {
                  break;
               }

               // For a type-105 owner, an effect whose current frame is neither sprites[31] nor
               // sprites[0] moves by its velocity and is removed once past the right view edge.
               // Otherwise it is removed when its anim finishes. Either way the owner's state
               // returns to 0, releasing it.
               if(a.linked.type == 105) {
                  if (!(a.anim.getSheet() == GameCanvas.sprites[31] || a.anim.getSheet() == GameCanvas.sprites[0])) {
                     a.posX += a.velX;
                     a.posY += a.velY;
                     if (a.posX > 400 + GameCanvas.scrollX << 8) {
                        a.linked.state = 0;
                        a.linked.linked = null;
                        GameCanvas.removeActor(a);
                     }
                     break;
                  }

                  if (a.anim.isFinished()) {
                     a.linked.state = 0;
                     a.linked.linked = null;
                     GameCanvas.removeActor(a);
                  }
                  break;
               }

               // For a type-91 owner, the effect's finished anim stops the player, switches to
               // state 103 with command 34, and hides the effect with flag 4.
               if (a.linked.type == 91) {
                  if (a.anim.isFinished()) {
                     stopPlayer();
                     GameCanvas.setScene(103);
                     SaveData.startScript(34, -1, -1);
                     a.linked = null;
                     a.setFlag(4);
                     break;
                  }
                  break;
               }
               break;

            }
            
            a = n;
         }
      }

   }
   
   /**
    * Runs the draw step for layers 0 to 2 only. behind selects the pass: true draws only actors
    * with flag 16, false only those without it.
    */
   static void updateLayers(boolean behind) {
      for(int i = 0; i < 3; i++) {
         updateLayer(i, behind);
      }

   }
   
   static void updateLayer(int layer, boolean behind) {
      for(Actor a = layerHeads[layer]; a != null; a = a.next) {
         a.draw(behind);
      }

   }
   
   /**
    * Each unlink moves the head forward, so the loop empties a layer one actor at a time.
    */
   static void removeAll() {
      for(int i = 0; i < 5; i++) {
         while(layerHeads[i] != null) {
            layerHeads[i].unlink();
         }
      }

   }
	
   /**
    * Linear insertion that stops before the first actor whose live key is not smaller. An actor
    * with a key equal to existing ones therefore goes in front of them; for example, 20 inserted
    * into 10, 20, 30 lands before the old 20.
    */
   static void insertSorted(Actor actor, int layer) {
      actor.layer = layer;
      actor.sortKey = actor.computeSortKey();
      Actor prev = null;
      Actor cursor = layerHeads[layer];
      
      while(cursor != null && actor.sortKey > cursor.computeSortKey()) {
         prev = cursor;
         cursor = cursor.next;
      }
      
      actor.prev = prev;
      actor.next = cursor;
      if(prev == null) {
         layerHeads[layer] = actor;
      } else {
         prev.next = actor;
      }
      
      if(cursor != null) {
         cursor.prev = actor;
      }
   }
   
   /**
    * Scans layer 1 and detaches every actor whose key changed into a stack, then reinserts each
    * one. The following actor is saved before detaching, because unlink clears next.
    */
   static void resortLayer(int layer) {
      Actor actor = layerHeads[1];
      Actor staleList = null;
      
      Actor a;
      for(a = null; actor != null; actor = a) {
         a = actor.next;
         int sortKey;
         if((sortKey = actor.computeSortKey()) != actor.sortKey) {
            actor.sortKey = sortKey;
            actor.unlink();
            actor.next = staleList;
            staleList = actor;
         }
      }
      
      while(staleList != null) {
         a = staleList.next;
         insertSorted(staleList, 1);
         staleList = a;
      }
      
   }
   
   /**
    * Must only run on a linked actor. With prev null it writes layerHeads[layer], so the layer
    * index has to be valid.
    */
   final void unlink() {
      if(prev != null) {
         prev.next = next;
      } else {
         layerHeads[layer] = next;
      }

      if(next != null) {
         next.prev = prev;
      }

      layer = -1;
      next = null;
      prev = null;
   }
   
   final boolean hasFlag(int flag) {
      if((flags & flag) != 0) {
         return true;
      }
      return false;
   }
   
   final void setFlag(int flag) {
      flags |= flag;
   }
   
   final void clearFlag(int flag) {
      flags &= ~flag;
   }
   
   public final void setMirrored(boolean mirrored) {
      if(mirrored) {
         anim.drawFlags |= 1;
      } else {
         anim.drawFlags &= ~1;
      }
   }
   
   /**
    * true clears flag 2, and a type-53 actor in anim 34 also gets 8192, which starts its camera
    * pan. false sets flag 2, except that a type-53 actor in anim 9 or 2 switches to anim 8 and
    * stays drawn.
    */
   public final void setEnabled(boolean blocked) {
      if(blocked) {
         flags &= ~2;
         if(type == 53 && anim.getAnimId() == 34) {
            setFlag(8192);
         }
      } else {
         if(type == 53 && (anim.getAnimId() == 9 || anim.getAnimId() == 2)) {
            anim.setAnim(8, -1);
         } else {
            flags |= 2;
         }
      }
   }
   
   /**
    * Uses data[15]: bits 1 and 2 need the player's x within the actor's width and the player
    * within 100 px vertically, and bit 1 also rejects a player above the actor's top. Bits 4 and 8
    * need the player's y within the actor's height and the player within 100 px horizontally. For
    * example, an actor at (100,200), width 40, bit 1: a player at (120,250) is in line, one at
    * (120,150) is not.
    */
   private boolean isInLineWithTarget() {
      int px = GameCanvas.player.posX >> 8;
      int py = GameCanvas.player.posY >> 8;
      int tx = posX >> 8;
      int ty = posY >> 8;
      if (type == 106) {
         if ((data[15] & 1) != 0 || (data[15] & 2) != 0) {
            if (px >= tx && px <= tx + data[5] && GameCanvas.absValue(ty - py) < 100) {
               if ((data[15] & 1) != 0 && py < ty) {
                  return false;
               }
               return true;
            }
            return false;
         }

         if ((data[15] & 4) != 0 || (data[15] & 8) != 0) {
            if (py >= ty && py <= ty + data[6] && GameCanvas.absValue(tx - px) < 100) {
               return true;
            } 
            return false;
         }
      } else {
         if ((data[15] & 1) != 0 || (data[15] & 2) != 0) {
            if (px >= tx && px <= tx + data[5] && GameCanvas.absValue(ty - py) < 100) {
               if ((data[15] & 1) != 0 && py < ty) {
                  return false;
               }
               return true;
            }
            return false;
         }

         if ((data[15] & 4) != 0 || (data[15] & 8) != 0) {
            if (py >= ty && py <= ty + data[6] && GameCanvas.absValue(tx - px) < 100) {
               return true;
            } 
            return false;
         }
      }  return false;
   }
   
   /**
    * Picks a goal tile for walking to this actor. The centre tile is used if it is free; otherwise
    * up to two more tiles are scanned in the one direction chosen by the lowest data[15] bit: 1
    * down, 2 up, 4 left, 8 right. Returns false, leaving goalTile unchanged, when none of them is
    * free.
    */
   private boolean findFreeTile() {
      int tx = ((posX >> 8) + data[5] / 2) / 20;
      int ty = ((posY >> 8) + data[6] / 2) / 20;
      int type = this.type;
      int dirs = data[15];

      if(Sprite.getTile(3, tx, ty) == 0) {
         goalTile[0] = tx;
         goalTile[1] = ty;
         return true;
      } else if((dirs & 1) != 0) {
         for(int i = 0; i < 3; ++i) {
            if(Sprite.getTile(3, tx, ty + i) == 0) {
               goalTile[0] = tx;
               goalTile[1] = ty + i;
               return true;
            }
         }
      } else if((dirs & 2) != 0) {
         for(int i = 0; i < 3; ++i) {
            if(Sprite.getTile(3, tx, ty - i) == 0) {
               goalTile[0] = tx;
               goalTile[1] = ty - i;
               return true;
            }
         }
      } else if((dirs & 4) != 0) {
         for(int i = 0; i < 3; ++i) {
            if(Sprite.getTile(3, tx - i, ty) == 0) {
               goalTile[0] = tx - i;
               goalTile[1] = ty;
               return true;
            }
         }
      } else if((dirs & 8) != 0) {
         for(int i = 0; i < 3; ++i) {
            if(Sprite.getTile(3, tx + i, ty) == 0) {
               goalTile[0] = tx + i;
               goalTile[1] = ty;
               return true;
            }
         }
      }
      return false;
   }
   
   /**
    * Strictly inside the 400x240 view, unlike isInView, which adds a 40 px margin on every side.
    */
   private boolean isOnScreen() {
      if(screenX > 0 && screenX < 400 && screenY > 0 && screenY < 240) {
         return true;
      }
      return false;
   }
   
   private static boolean isInView(int x, int y) {
      if(x > -40 && x < 440 && y > -40 && y < 280) {
         return true;
      }
      return false;
   }
   
   /**
    * Per-frame logic for type-53 actors, also run once at creation. Flag 1024 removes the actor
    * when its anim ends. A finished anim-36 actor with 4096 waits data[17] updates and replays.
    * data[10] and data[11] name actors whose Config info bit 4 calls setEnabled(true) or
    * setEnabled(false) on this one, or switches anim 9 or 11 to anim 8.
    */
   private void updateBehavior() {
      Actor a;
      if(hasFlag(1024)) {
         if(anim.isFinished()) {
            GameCanvas.removeActor(this);
         }
      } else {
         if(hasFlag(4096) && type == 53 && anim.getAnimId() == 36) {
            timer++;
            if(timer >= data[17]) {
               clearFlag(4096);
               clearFlag(4);
               anim.playAnim(36, 1, true);
            }
         } else {
            if(data[10] >= 0) {
               a = GameCanvas.findActor(data[10]);
               if(a != null && (Config.getStageStatus(a.data[7]) & 4) != 0) {
                  setEnabled(true);
               }
            }

            if(data[11] >= 0) {
               a = GameCanvas.findActor(data[11]);
               if(a != null && (Config.getStageStatus(a.data[7]) & 4) != 0) {
                  if(anim.getAnimId() < 11) {
                     setEnabled(false);
                  } else if(anim.getAnimId() == 9 || anim.getAnimId() == 11) {
                     anim.setAnim(8, -1);
                  }
               }
            }
            
            int x = posX >> 8;
            int y = posY >> 8;
            
            // data[12] of 0 or more makes the touch box at offset (data[6], data[7]) with size
            // data[8] x data[9] set showZoneText and zoneTextId = 248 + data[12].
            if(data[12] >= 0) {
               if(isTouchingPlayer(x + data[6], y + data[7], data[8], data[9])) {
                  GameCanvas.showZoneText = true;
                  GameCanvas.zoneTextId = 248 + data[12];
               }
            }
            
            if(!hasFlag(2) && GameCanvas.scene == 101) {
               // An anim-36 actor replays after a pause of data[18] updates. Input on its box
               // spawns a type-300 effect, queues command 12 and adds 1 to the score, capped at
               // 999. When the effect finishes, both actors are removed and the data[16] command
               // is issued.
               if(type == 53 && anim.getAnimId() == 36) {
                  if(hasFlag(4)) {
                     timer++;
                     if(timer > data[18]) {
                        clearFlag(4);
                        anim.playAnim(36, 1, true);
                     }
                  } else if(anim.isFinished()) {
                     setFlag(4);
                     timer = 0;
                  }
                  if(isPressed(screenX + data[6], screenY + data[7], data[8], data[9])) {
                     pointerOnActor = true;
                  }
                  if(linked == null) {
                     if(isTapped(screenX + data[6], screenY + data[7], data[8], data[9])) {
                        pointerOnActor = true;
                        GameCanvas.playMusic(12, false);
                        linked = GameCanvas.addActor(300, 0, screenX + GameCanvas.scrollX << 8, screenY + GameCanvas.scrollY << 8);
                        linked.anim.setAnim(1, 1);
                        setFlag(4);
                        if(Config.score < 999) {
                           Config.score += 1;
                        }
                     }
                  } else if(linked.anim != null && linked.anim.isFinished()) {
                     GameCanvas.removeActor(this);
                     GameCanvas.removeActor(linked);
                     stopPlayer();
                     GameCanvas.setScene(103);
                     SaveData.startScript(data[16], -1, -1);
                  }
               } else {
                  // Takes flag 4 once the owner has flag 2 or 4096.
                  if(owner != null && (owner.hasFlag(2) || owner.hasFlag(4096))) {
                     setFlag(4);
                  }

                  if(anim.getAnimId() == 11 && anim.isFinished()) {
                     anim.setAnim(9, -1);
                  }

                  if(anim.getAnimId() == 34) {
                     if(!isOnScreen()) {
                        // Off screen with 8192: the camera pans towards this actor. The drag
                        // offset from the current scroll is divided by 10, and when both parts are
                        // under 10 they are rescaled so the larger one is exactly ±10. For
                        // example, dx 4 and dy 2 give press (10, 5). The return skips the rest of
                        // this step.
                        if(hasFlag(8192)) {
                           // pan the camera towards the off-screen actor
                           panTarget = this;
                           GameCanvas.cameraMode = 3;
                           GameCanvas.setCameraTarget(posX, posY);
                           GameCanvas.anchorX = GameCanvas.scrollX;
                           GameCanvas.anchorY = GameCanvas.scrollY;
                           int dx = (GameCanvas.cameraTargetX - GameCanvas.anchorX) / 10;
                           int dy = (GameCanvas.cameraTargetY - GameCanvas.anchorY) / 10;
                           int ax = GameCanvas.absValue(dx);
                           int ay = GameCanvas.absValue(dy);
                           if(ax < 10 && ay < 10) {
                              if(ax > ay) {
                                 GameCanvas.cameraStepX = dx < 0 ? -10 : 10;
                                 GameCanvas.cameraStepY = dy < 0 ? -(ay * 10 / ax) : ay * 10 / ax;
                              } else {
                                 GameCanvas.cameraStepY = dy < 0 ? -10 : 10;
                                 GameCanvas.cameraStepX = dx < 0 ? -(ax * 10 / ay) : ax * 10 / ay;
                              }
                           } else {
                              GameCanvas.cameraStepY = dy;
                              GameCanvas.cameraStepX = dx;
                           }

                           GameCanvas.setPressed(-1);
                           clearFlag(8192);
                           return;
                        }
                     } else if(hasFlag(8192)) {
                        anim.setAnim(11, 1);
                        clearFlag(8192);
                     }
                  }

                  if(anim.getAnimId() != 9 && anim.getAnimId() != 11 && hasFlag(256) && linked != null) {
                     GameCanvas.removeActor(linked);
                     linked = null;
                  }
               }
            } else if(linked != null) {
               GameCanvas.removeActor(linked);
               linked = null;
            }
         }
      }
      
   }
   
   /**
    * Reports whether the input point lies in the box while GameCanvas.touchReleased is set. pointerY is
    * tested against the horizontal range and pointerX against a range counted up from the bottom of
    * the 240 px view. For example, box y 100, h 40 gives top = 100, so pointerX must lie in (100,140).
    */
   static boolean isTapped(int x, int y, int w, int h) {
      if(!GameCanvas.touchReleased) {
         return false;
      }
      int top = 240 - y - h;
      if(GameCanvas.pointerX > top && GameCanvas.pointerX < top + h && GameCanvas.pointerY > x && GameCanvas.pointerY < x + w) {
         return true;
      }
      return false;
   }
   
   /**
    * Tests one fixed region while GameCanvas.pointerDown is set: pointerDownX in (195,240) and pointerDownY
    * in (350,400).
    */
   static boolean isInPanelZone(int x, int y, int w, int h) {
      if(!GameCanvas.pointerDown) {
         return false;
      }
      if(GameCanvas.pointerDownX > 195 && GameCanvas.pointerDownX < 240 && GameCanvas.pointerDownY > 350 && GameCanvas.pointerDownY < 400) {
         return true;
      }
      return false;
   }
   
   /**
    * The same geometry as isTapped, but gated on GameCanvas.pointerDown instead of touchReleased.
    */
   static boolean isPressed(int x, int y, int w, int h) {
      if(!GameCanvas.pointerDown) {
         return false;
      }
      int top = 240 - y - h;
      if(GameCanvas.pointerX > top && GameCanvas.pointerX < top + h && GameCanvas.pointerY > x && GameCanvas.pointerY < x + w) {
         return true;
      }
      return false;
   }
   
   /**
    * Inclusive box test against the player's pixel position; it is false while no player exists.
    */
   private static boolean isTouchingPlayer(int x, int y, int w, int h) {
      if(GameCanvas.player == null) {
         return false;
      }
      
      int px = GameCanvas.player.posX >> 8;
      int py = GameCanvas.player.posY >> 8;
      if(px >= x && px <= x + w && py >= y && py <= y + h) {
         return true;
      }
      return false;
   }
   
   public final void update() {
      draw(false);
   }
   
   /**
    * Draw step. inv selects the pass, so each actor is drawn in exactly one of the two passes
    * chosen by flag 16. Types 53 and 54 only get the current anim speed while near the view.
    */
   private void draw(boolean inv) {
      if(inv && !hasFlag(16)) {
         return;
      }

      if(!inv && hasFlag(16)) {
         return;
      }
      
      if(anim != null && (type != 53 && type != 54 || isInView(screenX, screenY))) {
         anim.update(GameCanvas.animSpeed);
      }
      
      switch(type) {
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
      case 80:
      case 81:
      case 91:
         // Player and companion screen positions are refreshed even off view, because the other
         // character types stop here when outside it.
         updateScreenPos();

         if(type != 55 && type != 56 && !isInView(screenX, screenY)) {
            return;
         }

         if(!hasFlag(2) && !hasFlag(4)) {
            if(anim == null) {
               return;
            }

            // The shadow (sprites[69]) and the anim are both drawn 20 px below screenY. Any
            // exception from anim.draw is swallowed, so it never leaves this method.
            anim.setPosition(screenX, screenY + 20);
            GameCanvas.sprites[69].drawFrame(GameCanvas.screenGraphics, 0, screenX, screenY + 20, 0);
            try {
               anim.draw();
            } catch(Exception ex) {}
         }
         return;
      case 101:
      case 102:
      case 103:
      case 104:
      case 105:
      case 106:
      case 108:
         // Types 101–108 have no anim; only their screen position is kept current for the box
         // tests in updateAll.
         updateScreenPos();
         return;
      default:
         if(type == 92) {
            return;
         }

         updateScreenPos();
         if(!isInView(screenX, screenY)) {
            return;
         }

         if(!hasFlag(2) && !hasFlag(4)) {
            if(anim == null) {
               return;
            }

            if(type == 300 && GameCanvas.hideIndicators) {
               return;
            }

            anim.setPosition(screenX, screenY);
            try {
               // Flag-16 actors are drawn with Sprite.stampFrame at world pixel coordinates rather
               // than through anim.draw.
               if(hasFlag(16)) {
                  Sprite.stampFrame(0, anim.getSheet(), anim.getFrameIndex(), posX >> 8, posY >> 8, anim.drawFlags);
               } else {
                  anim.draw();
               }
            } catch(Exception ex) {}

            // A type-53 actor returns from anim 31 to its data[5] anim when it finishes, and anim
            // 32 ending hides it with flag 4.
            if(type == 53) {
               if(anim.getAnimId() == 31 && anim.isFinished()) {
                  anim.setAnim(data[5], -1);
               }

               if(anim.getAnimId() == 32 && anim.isFinished()) {
                  setFlag(4);
                  return;
               }
            } else if(type == 110 && checkpointSaved && checkpointTicks > 0 && (anim.getAnimId() == 37 || anim.getAnimId() == 38)) {
               GameCanvas.drawText(118, 0, GameCanvas.getText(3118), 200, 230, 33);
            }
         }
         return;
      }
   }
   
   private void updateScreenPos() {
      screenX = GameCanvas.toPixel(posX) - GameCanvas.scrollX;
      screenY = GameCanvas.toPixel(posY) - GameCanvas.scrollY;
   }
   
   // priority in the high bits, then row, then column
   private int computeSortKey() {
      // For example, priority 50 at pixel (30,100) gives 52428800 + 102400 + 30 = 52531230. The
      // order holds only while x and y stay below 1024.
      return (this.priority << 20) + (GameCanvas.toPixel(this.posY) << 10) + GameCanvas.toPixel(this.posX);
   }
   
   /**
    * Shifts the fixed-point differences down to pixels before squaring, so the result is in pixels
    * squared.
    */
   private static int distanceSquared(int x1, int y1, int x2, int y2) {
      int dx = x1 - x2 >> 8;
      int dy = y1 - y2 >> 8;
      return dx * dx + dy * dy;
   }
   
   /**
    * Stops the player and cancels any path. Player and companion drop to the idle anim id % 4, so
    * walk anim 6 becomes idle 2.
    */
   private static void stopPlayer() {
      GameCanvas.player.velX = 0;
      GameCanvas.player.velY = 0;
      
      GameCanvas.player.state = 0;
      pathLength = -1;
      GameCanvas.player.anim.setAnim(GameCanvas.player.anim.getAnimId() % 4, -1);
      companion.anim.setAnim(GameCanvas.player.anim.getAnimId() % 4, -1);

   }
   
   /**
    * Turns the player towards path index pathStep. Horizontal difference wins over vertical: a
    * path tile to the left gives 256, to the right 128, above 192, below 64. When the heading
    * changes mid-walk, the player is first put on the previous target point so turns happen
    * exactly there. The new target is the tile centre, or the home point at step 0.
    */
   static void steerPlayer(boolean reset) {
      int px = pathFinder.getPathX(pathStep);
      int py = pathFinder.getPathY(pathStep);
      
      int destX = (GameCanvas.player.posX >> 8) / 20;
      int destY = (GameCanvas.player.posY >> 8) / 20;
      
      int oldHeading = heading;
      if (px < destX) {
         heading = 256;
      } else if (px > destX) {
         heading = 128;
      } else if (py < destY) {
         heading = 192;
      } else if (py > destY) {
         heading = 64;
      }

      if(!reset) {
         if(oldHeading != heading) {
            GameCanvas.player.posX = waypointX;
            GameCanvas.player.posY = waypointY;
         }
      }
      
      if(pathStep == 0) {
         waypointX = endX;
         waypointY = endY;
      } else {
         waypointX = px * 20 + 10 << 8;
         waypointY = py * 20 + 10 << 8;
      }

      GameCanvas.player.setVelocity(heading, 2560);
   }

   /**
    * Returns the fixed-point centre of the 20 px tile containing i. For example, pixel 47 is in
    * tile 2 and maps to 50 << 8.
    */
   private static int snapToTile(int i, boolean move) {
      int t = (i >> 8) / 20;
      return t * 20 + 10 << 8;
   }
	
   /**
    * Clears both components, then sets one from dir with a walk anim from 4 to 7. Any other dir
    * leaves the actor still. A speed of 0 then drops to the idle anim id % 4, the same mapping
    * headingFromIndex reverses.
    */
   final void setVelocity(int dir, int speed) {
      velX = 0;
      velY = 0;
      if(dir == 128) {
         anim.setAnim(7, -1);
         velX = speed;
      } else if(dir == 256) {
         anim.setAnim(5, -1);
         velX = -speed;
      } else if(dir == 192) {
         anim.setAnim(4, -1);
         velY = -speed;
      } else if(dir == 64) {
         anim.setAnim(6, -1);
         velY = speed;
      }
      
      if(speed == 0) {
         anim.setAnim(anim.getAnimId() % 4, -1);
      }
   }

   /**
    * Maps anim id % 4 to a heading: 3 gives 128, 1 gives 256, 0 gives 192, and 2 gives 64. For
    * example, anim 7 gives 128.
    */
   static int headingFromIndex(int idx) {
      if (idx % 4 == 3) {
         return 128;
      } else if (idx % 4 == 1) {
         return 256;
      } else if (idx % 4 == 0) {
         return 192;
      }
      return 64;
   }

   /**
    * Performs the same order as a type-102 trigger for the actor with the given id. That actor
    * must exist, since its data is read directly.
    */
   static void startMiniGame(int id) {
      Actor item = GameCanvas.findActor(id);

      Actor dest, src;
      src = GameCanvas.findActor(item.data[8]);
      dest = GameCanvas.findActor(item.data[9]);
      Config.startStage(item.data[7], src, dest);
      GameCanvas.setScene(102);
   }
   
   /**
    * Accepts goalTile if free, or else moves it to the first free tile among right, left, below
    * and above. Returns false when all are blocked or the goal equals startTile, since then there
    * is nothing to walk.
    */
   private static boolean adjustGoal() {
      if (Sprite.getTile(3, goalTile[0], goalTile[1]) == 0) {
         if (startTile[0] == goalTile[0] && startTile[1] == goalTile[1]) {
            return false;
         }
         return true;
      }

      if (Sprite.getTile(3, goalTile[0] + 1, goalTile[1]) == 0) {
         goalTile[0]++;
         if (startTile[0] == goalTile[0] && startTile[1] == goalTile[1]) {
            return false;
         }
         return true;
      } else if (Sprite.getTile(3, goalTile[0] - 1, goalTile[1]) == 0) {
         goalTile[0]--;
         if (startTile[0] == goalTile[0] && startTile[1] == goalTile[1]) {
            return false;
         }
         return true;
      } else if (Sprite.getTile(3, goalTile[0], goalTile[1] + 1) == 0) {
         goalTile[1]++;
         if (startTile[0] == goalTile[0] && startTile[1] == goalTile[1]) {
            return false;
         }
         return true;
      } else if (Sprite.getTile(3, goalTile[0], goalTile[1] - 1) == 0) {
         goalTile[1]--;
         if (startTile[0] == goalTile[0] && startTile[1] == goalTile[1]) {
            return false;
         }
         return true;
      }
      return false;
   }

   /**
    * Must run after tile layer 3 is loaded, because terrain is copied from it only here. It also
    * resets the start, goal and path state and creates the shared PathFinder.
    */
   static void initPathfinding() {
      int w = Sprite.getWidth(3);
      int h = Sprite.getHeight(3);
      int i = 0;
      terrain = new byte[w * h];
      for (int j = 0; j < h; j++) {
         for (int l = 0; l < w; l++) {
            terrain[i++] = (byte) Sprite.getTile(3, l, j);
         }
      }

      startTile = new int[2];
      goalTile = new int[2];
      startTile[0] = -1;
      startTile[1] = -1;
      goalTile[0] = -1;
      goalTile[1] = -1;
      reserved = 0;
      straightCost = 10;
      diagonalCost = 10;
      turnPenalty = 5;
      neighborCount = 4;
      pathLength = -1;

      pathFinder = new PathFinder();
   }
      
   /**
    * Plans a walk from the player's tile to the tile under the camera screen point. The home point
    * is that exact point, not a tile centre, and pathOwner is cleared. Returns false when
    * adjustGoal rejects the goal.
    */
   static boolean planPath() {
      startTile[0] = (GameCanvas.player.posX >> 8) / 20;
      startTile[1] = (GameCanvas.player.posY >> 8) / 20;
      
      goalTile[0] = GameCanvas.getPointerMapX() / 20;
      goalTile[1] = GameCanvas.getPointerMapY() / 20;
      pathLength = 0;
      pathOwner = null;
      if (adjustGoal()) {
         pathFinder.init(Sprite.getWidth(3), Sprite.getHeight(3), terrain, straightCost, diagonalCost, turnPenalty, neighborCount);
         pathFinder.search(startTile[0], startTile[1], 0, goalTile[0], goalTile[1]);
         pathLength = pathFinder.getPathLength();
         endX = GameCanvas.getPointerMapX() << 8;
         endY = GameCanvas.getPointerMapY() << 8;
         return true;
      }
      return false;
   }
   
   /**
    * Builds an actor from a level record: positions come from data[2] and data[3] in pixels and
    * are converted to fixed point. Each type range picks its atlas and sort priority, and the new
    * actor is inserted into the given layer.
    */
   public static Actor create(int type, int layer, int[] data) {
      Actor actor;
      (actor = new Actor()).type = type;
      actor.data = data;
      if(data != null) {
         actor.groupId = data[1];
         actor.id = data[1];
         actor.flags = actor.data[4];
      }
      
      actor.priority = 50;
      actor.posX = GameCanvas.toFixed(data[2]);
      actor.posY = GameCanvas.toFixed(data[3]);
      
      switch(actor.type) {
      case 52:
      case 53:
      case 54:
         // Type 53 with start anim 6 sorts last (priority 100); other types in this range get 0.
         if(actor.type == 53 && data[5] == 6) {
            actor.priority = 100;
         } else {
            actor.priority = 0;
         }
         
         // Atlas index 30 + type - 52, so types 52, 53 and 54 use sprites 30, 31 and 32.
         Sprite2 sAtlas = GameCanvas.sprites[30 + actor.type - 52];
         
         actor.anim = new Sprite(sAtlas, actor.screenX, actor.screenY);
         
         try {
            actor.anim.setAnim(data[5], -1);
         } catch(Exception ex) {
         }
         
         if(actor.type == 53) {
            actor.updateBehavior();
         }
         break;
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
      case 80:
      case 81:
         // Type 62 is treated as 60 from here on, including its atlas (41 + type - 55).
         if(actor.type == 62) {
            actor.type = 60;
         }
         
         actor.updateScreenPos();
         Sprite2 cAtlas = GameCanvas.sprites[41 + actor.type - 55];
         // Type 61 always uses sprites[41] with anim 0 and starts hidden by flag 4.
         if(actor.type == 61) {
            actor.anim = new Sprite(GameCanvas.sprites[41], actor.screenX, actor.screenY);
            actor.anim.setAnim(0, -1);
            actor.setFlag(4);
         } else {
            actor.anim = new Sprite(cAtlas, actor.screenX, actor.screenY);
            actor.anim.setAnim(data[5], -1);
         }
         
         if(actor.type == 55) {
            // Registers the player, takes its heading from the start anim, and fills the whole
            // trail with the start position so the companion does not jump at the first step.
            GameCanvas.player = actor;
            heading = headingFromIndex(actor.anim.getAnimId());
            for(int i = 0; i < 5; i++) {
               trailX[i] = actor.posX;
               trailY[i] = actor.posY;
               trailHeading[i] = heading;
            }
         } else {
            if(actor.type == 56) {
               companion = actor;
               if(GameCanvas.chapterIndex == 0) {
                  actor.setFlag(4096);
               }
            }
         }
         break;
      case 91:
      case 92:
      case 93:
      case 94:
      case 95:
      case 96:
      case 97:
      case 98:
         actor.priority = 0;
         // Atlas index 33 + type - 91. Levels 2 and 4 call prepare(1) on the atlas for types 93
         // and 95 respectively.
         Sprite2 sources = GameCanvas.sprites[33 + actor.type - 91];
         if(GameCanvas.chapterIndex == 2 && actor.type == 93) {
            sources.setPalette(1);
         }

         if(GameCanvas.chapterIndex == 4 && actor.type == 95) {
            sources.setPalette(1);
         }
         
         actor.anim = new Sprite(sources, actor.screenX, actor.screenY);
         
         try {
            actor.anim.setAnim(data[5], -1);
         } catch(Exception ex) {
            System.out.println(actor.groupId);
         }
         break;
      case 101:
      case 102:
      case 103:
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
         // Types 101–108 have no anim, and their screen coordinates are taken straight from the
         // record.
         actor.screenX = data[2];
         actor.screenY = data[3];
         actor.state = 0;
         break;
      case 110:
         actor.updateScreenPos();
         Sprite2 atlas = GameCanvas.sprites[31];
         actor.anim = new Sprite(atlas, actor.screenX, actor.screenY);
         actor.anim.setAnim(data[5], -1);
         checkpointTicks = 0;
         actor.priority = 0;
         break;
      default:
         // Unknown types are marked -1 and leave the list on the first updateAll.
         actor.type = -1;
      }
      
      // Flag 1 in the record mirrors the anim (bit 0 of its drawFlags).
      if(actor.anim != null && actor.hasFlag(1)) {
         actor.setMirrored(true);
      }
      
      insertSorted(actor, layer);
      return actor;
   }
   
   /**
    * mask true gives offset -127 and alpha 255; false gives 127 and 0.
    */
   public final void setSide(int side, boolean mask) {
      if(mask) {
         sideOffset = -127;
         sideAlpha = 255;
      } else {
         sideOffset = 127;
         sideAlpha = 0;
      }

   }
    // the id of the actor's map record (data[1]); saved markers and findActor name an actor by it
    int id;
    // set by GameCanvas, which keeps actorCount and actorKind in the save record; nothing in this class reads them
    static int activeIndex;
    static int pendingCount;
    static int sharedTimer;
    static int globalMode;
    static int actorCount;
    static int actorKind;
}
