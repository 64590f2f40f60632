/*
 * Keeps the game's actors in three fixed-size slot arrays plus one combined entities list, which
 * is kept sorted by descending getDepth. register places an actor in its array and inserts it into
 * entities. remove clears the actor from its array and from entities. When removing an Enemy
 * empties actors while hitCount is zero or less, phase is set to 10. start2 and stop resume or
 * pause music and set gameThread, while randomInt gives non-negative random values.
 */
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen
    extends GameCanvas
    implements Runnable {
  /**
   * register fills the highest-index null slot of actors (Enemy), enemies (non-item Tower) or
   * items (item Tower), and remove nulls it again.
   */
  protected static Enemy[] actors = null;
  private static Tower[] enemies = null;
  private static Tower[] items = null;
  private static Random random = new Random(System.currentTimeMillis());
  /**
   * Holds every registered actor from all three arrays in descending depth order; each change
   * builds a new array rather than editing in place.
   */
  private static Actor[] entities = new Actor[0];
  private static byte saveSlot = -1;
  private static byte actorCount = 0;
  private static byte hitCount = 0;
  private static byte selectedIndex = 0;
  private static boolean loadingData = false;
  private static byte phase = 0;
  /**
   * sortTasks uses these static fields as its loop counters and swap holder, so all callers share
   * them.
   */
  private static int loopIndex = 0;
  private static int loopIndex2 = 0;
  private static int lastRandom = 0;
  private static int minIndex = 0;
  private static Actor currentSprite = null;
  private static int currentTrack = -1;
  private static int difficulty = 60;
  private byte cursor = 2;
  private volatile Thread gameThread = null;

  /**
   * Each call starts a new thread running this canvas; stop only clears gameThread and pauses
   * music.
   */
  final synchronized void start2() {
    resumeMusic();
    gameThread = new Thread(this);
    gameThread.start();
  }

  final synchronized void stop() {
    gameThread = null;
    pauseMusic();
  }

  private final static void register(Actor actor, boolean isItem) {
    int idx = -1;

    // If the matching array is full, or the actor is neither Enemy nor Tower, idx stays -1 and the
    // method returns before attach, so the actor never enters entities.
    if (actor instanceof Enemy) {
      for (idx = actors.length - 1; idx != -1; idx--) {
        if (actors[idx] == null) {
          actors[idx] = (Enemy) actor;
          break;
        }
      }
    }

    else if ( ( (actor instanceof Tower)) && !isItem) {
      for (idx = enemies.length - 1; idx != -1; idx--) {
        if (enemies[idx] == null) {
          enemies[idx] = (Tower) actor;
          drawEnergyDisplay(actorCount + 1);
          break;
        }
      }
    }

    else if ( ( (actor instanceof Tower)) && isItem) {
      for (idx = items.length - 1; idx != -1; idx--) {
        if (items[idx] == null) {
          items[idx] = (Tower) actor;
          break;
        }
      }
    }

    if (idx == -1) {
      return;
    }
    actor.attach();
    Actor[] va = new Actor[entities.length + 1];
    int dv = actor.getDepth();
    // entities stay ordered by descending depth
    int vidx;
    // Stops at the first entry whose depth is not greater: for depths [9,5,2] and a new depth 5,
    // vidx is 1, giving [9,new 5,5,2], so a newcomer goes before equal depths.
    for (vidx = 0; vidx < entities.length && entities[vidx].getDepth() > dv; vidx++) {
    }
    if (vidx > 0) {
      System.arraycopy(entities, 0, va, 0, vidx);
    }
    System.arraycopy(entities, vidx, va, vidx + 1, entities.length - vidx);
    va[vidx] = actor;
    entities = null;
    entities = va;
  }

  /**
   * info must be non-zero, since % by zero throws. A negative raw value is negated first: nextInt
   * -17 with info 5 gives 17 % 5 = 2.
   */
  protected final static int randomInt(int info) {
    lastRandom = random.nextInt();
    if (lastRandom < 0) {
      return -lastRandom % info;
    }
    return lastRandom % info;
  }

  protected final static void remove(Actor actor, boolean isItem) {
    int idx = -1;

    if (actor instanceof Enemy) {
      for (idx = actors.length - 1; idx != -1; idx--) {
        if (actors[idx] == actor) {
          actors[idx] = null;
          // Only when hitCount is zero or less and no Enemy slot is still filled are loadingData
          // cleared and phase set to 10.
          if (hitCount <= 0) {
            boolean counter = true;
            for (int i = actors.length - 1; i != -1; i--) {
              if (actors[i] != null) {
                counter = false;
                break;
              }
            }
            if (counter) {
              loadingData = false;
              phase = 10;
            }
          }
          break;
        }
      }
    }

    else if ( ( (actor instanceof Tower)) && !isItem) {
      for (idx = enemies.length - 1; idx != -1; idx--) {
        if (enemies[idx] == actor) {
          enemies[idx].release();
          enemies[idx] = null;
          drawEnergyDisplay(actorCount - 1);
          break;
        }
      }
    }

    else if ( ( (actor instanceof Tower)) && isItem) {
      for (idx = items.length - 1; idx != -1; idx--) {
        if (items[idx] == actor) {
          items[idx].release();
          items[idx] = null;
          // Unlike the other two arrays, items shrinks by one: removing slot 1 of [a,b,c] leaves
          // [a,c].
          Tower[] newVector = new Tower[items.length - 1];
          System.arraycopy(items, 0, newVector, 0, idx);
          if (idx < newVector.length) {
            System.arraycopy(items, idx + 1, newVector, idx, newVector.length - idx);
          }
          items = null;
          items = newVector;
          break;
        }
      }
    }

    if (idx == -1) {
      return;
    }
    idx = entities.length - 1;
    for (; idx != -1; idx--) {
      if (entities[idx] == actor) {
        break;
      }
    }

    // A one-entry list is replaced by the empty array without copying.
    if (entities.length - 1 <= 0) {
      entities = new Actor[0];
      return;
    }
    // Copies the entries before and after idx into an array one shorter, keeping their depth
    // order.
    Actor v[] = new Actor[entities.length - 1];
    System.arraycopy(entities, 0, v, 0, idx);
    if (idx < v.length) {
      System.arraycopy(entities, idx + 1, v, idx, v.length - idx);
    }
    entities = null;

    entities =
        v;
  }

  /**
   * Selection sort from the back: each pass finds the smallest depth in entities[0..loopIndex2-1]
   * and swaps it into slot loopIndex2-1, giving the same descending order register keeps; depths
   * [2,7,5] become [5,7,2], then [7,5,2].
   */
  private final static void sortTasks() {
    loopIndex2 = entities.length;

    while (loopIndex2 > 0) {
      minIndex = (loopIndex2 - 1);
      loopIndex = (loopIndex2 - 2);

      while (loopIndex != -1) {
        // Strict < keeps the highest index among equal minimum depths, so a tie already in the
        // last unsorted slot is not swapped.
        if (entities[loopIndex].getDepth() < entities[minIndex].getDepth()) {
          minIndex = loopIndex;
        }
        loopIndex--;
      }

      if ( (loopIndex2 - 1) != minIndex) {
        currentSprite = entities[minIndex];

        entities[minIndex] = entities[loopIndex2 - 1];

        entities[loopIndex2 - 1] = currentSprite;
        currentSprite = null;
      }

      loopIndex2--;
    }
  }
}
