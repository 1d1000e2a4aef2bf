/*
 * Keeps one player's concealed hand, exposed melds and drawn tile, and moves them through a
 * per-frame state machine: claim check (0), action choice (1), discard (2), draw (3) and win (4,
 * which update leaves untouched). update reads the shared view's lastTile and keyPressed, asks
 * canWin, which fills searchState through TileHand.evaluate, and passes each discard back through
 * view.recordTile. Player 0 is driven by keys, while other players only discard their drawn tile
 * or move to state 4 when canWin succeeds. paint and drawTable draw the hand through the view, and
 * paint also cycles the highlighted kong or chow candidate. The constructor calls deal, which must
 * run before update.
 */
package mahjong;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class PlayerController
{
  private int screenWidth;
  private int screenHeight;
  private int playerNumber;
  private Random random;
  public int money;
  private MahjongGame view;
  /**
   * Concealed hand, filled from index 0 and kept ascending; tileCount counts the valid entries,
   * and compactTiles pads the rest with -1.
   */
  public int[] tiles = new int[13];
  /**
   * Exposed tiles, three entries for each pong, chow or kong; meldCount is the next free slot.
   */
  private int[] melds = new int[16];
  /**
   * Set at the first entry of a kong's three meld entries, where the paint methods draw a kong
   * mark.
   */
  private boolean[] meldRevealed = new boolean[16];
  /**
   * Tile drawn this turn, or -1 when there is none, as after resetTurn or a pong or chow.
   */
  private int drawnTile;
  private int meldCount = 0;
  public int tileCount = 0;
  private int pending;
  public int state = 0;
  /**
   * Options offered in state 1: 0 kong, 1 pong, 2 chow, 3 win, 4 pass on a discard (go on to
   * draw), 5 pass after a draw (go on to discard).
   */
  private boolean[] actionFlags = new boolean[6];
  /**
   * Position among the set flags only; actionCount is how many flags are set, and selectedAction
   * maps the position back to a flag index.
   */
  private int cursor = 0;
  private int actionCount = 0;
  /**
   * Hand slot selected in the discard phase; -1 selects drawnTile.
   */
  private int tileIndex = -1;
  private int frameCounter = 0;
  /**
   * One row per four-of-a-kind found after a draw, holding hand indices, with -1 in the slot taken
   * by the drawn tile.
   */
  private int[][] kongCandidates = new int[4][4];
  private boolean afterKong = false;
  private boolean concealedKongAvailable = false;
  private boolean kanAvailable = false;
  private int candidateCount = 0;
  private int candidateIndex = 0;
  /**
   * Pairs of hand indices, one per chow shape, so three rows are enough.
   */
  private int[][] chowCandidates = new int[3][2];
  private int chowCount = 0;
  private int chowIndex = 0;
  public ScoreInfo searchState = new ScoreInfo();
  /**
   * Twenty-seven rows of thirteen tiles; deal picks one at random for every player except player
   * 0.
   */
  private int[][] presetHands = { 
      {0,0,31,1,2,3,6,7,8,27,27,27,30},
      {0,8,9,17,18,26,27,28,29,30,7,8,33},
      {0,0,0,1,1,1,2,2,2,3,3,31,32},
      {9,10,11,18,19,20,23,24,25,14,15,16,30},
      {9,10,11,12,12,12,15,15,15,27,27,28,29},
      {18,19,20,12,13,14,6,7,8,0,0,18,25},
      {1,2,3,3,4,5,12,13,14,23,24,25,18},
      {9,10,11,11,12,12,13,15,15,16,16,16,16},
      {10,10,11,11,12,12,22,23,24,31,31,31,18},
      {0,1,2,5,6,7,9,10,11,20,23,30,30},
      {18,19,20,21,22,23,23,23,24,24,25,26,0},
      {27,27,27,28,28,28,29,29,29,9,10,30,31},
      {3,4,5,9,10,11,14,15,16,18,19,1,2},
      {0,4,5,9,10,11,14,15,16,18,28,28,28},
      {1,2,3,4,5,6,14,15,16,18,29,29,29},
      {1,1,1,5,5,5,15,15,15,31,31,31,33},
      {9,10,11,12,13,14,21,22,23,24,25,26,0},
      {18,19,20,21,22,23,23,15,16,17,18,19,19},
      {0,0,0,1,1,1,3,3,3,30,30,32,27},
      {9,10,11,12,13,14,15,16,16,16,17,17,27},
      {0,1,2,3,13,14,15,16,16,16,17,17,28},
      {9,10,11,12,13,14,15,16,16,16,19,19,23},
      {0,0,0,1,1,1,3,3,3,5,7,32,31},
      {27,27,27,1,1,1,32,32,32,5,5,28,31},
      {0,0,7,1,3,4,5,5,5,30,30,32,32},
      {0,0,1,2,0,1,2,4,5,6,5,6,32},
      {9,9,10,11,9,10,11,27,27,27,28,28,28} };

  public void update()
  {
switch (state)
    {
      case 0: // Check claims on the current tile
        // Set before the checks, so a turn with no claim goes to the draw on the next frame.
        state = 3;
        resetTurn();
        // lastTile is -1 when there is no discard to claim.
        if (view.lastTile != -1)
          if (playerNumber == 0)
          {
            // drawnTile is -1 after resetTurn, so this counts only hand copies: exactly three plus
            // the discard make a kong.
            if (hasTileCount(view.lastTile, 3))
            {
              actionFlags[0] = true;
              actionCount++;
            }
            if (hasPair(view.lastTile))
            {
              actionFlags[1] = true;
              actionCount++;
            }
            if (findChows(view.lastTile))
            {
              actionFlags[2] = true;
              actionCount++;
            }
            if (canWin(view.lastTile, false))
            {
              actionFlags[3] = true;
              actionCount++;
            }
            // Pass is offered only alongside a real claim.
            if ((actionFlags[0]) || (actionFlags[1]) || (actionFlags[2]) || (actionFlags[3]))
            {
              actionFlags[4] = true;
              actionCount++;
              cursor = 0;
              state = 1;
            }
          }
          else if (canWin(view.lastTile, false))
          {
            state = 4;
          }
        break;
      case 1: // Action choice
        if (view.keyPressed[2])
        {
          cursor--;
          if (cursor < 0)
            cursor = (actionCount - 1);
        }
        else if (view.keyPressed[3])
        {
          cursor++;
          if (cursor > actionCount - 1)
            cursor = 0;
        }
        else if ((view.keyPressed[0]) || (view.keyPressed[4]))
        {
          // The action is chosen by confirm (keyPressed[0] or [4]); cursor is first mapped to a
          // flag index.
          switch(selectedAction())
          {
          case 0:
            // The drawn tile takes a hand slot of the candidate that paint is highlighting, then
            // kongTile moves that candidate's tile into the melds.
            if (concealedKongAvailable)
            {
              tiles[kongCandidates[candidateIndex][1]] = drawnTile;
              kongTile(tiles[kongCandidates[candidateIndex][0]]);
            }
            else if (kanAvailable)
            {
              // An exposed triplet matching the drawn tile is marked as a kong, and the drawn tile
              // is used up.
              markMeld(drawnTile);
              drawnTile = -1;
            }
            else
              kongTile(view.lastTile);
            // After a kong the player draws again. afterKong is passed on to TileHand.evaluate.
            afterKong = true;
            // Cleared here because the draw state only ever sets these, so stale values would
            // carry into the next draw.
            concealedKongAvailable = false;
            kanAvailable = false;
            candidateCount = 0;
            state = 3;
            break;
          case 1:
            // After a pong or chow there is no drawn tile, so the selector starts on the last hand
            // tile.
            pongTile(view.lastTile);
            state = 2;
            tileIndex = (tileCount - 1);
            break;
          case 2:
            chowTile(view.lastTile);
            state = 2;
            tileIndex = (tileCount - 1);
            break;
          case 3:
            state = 4;
            break;
          // Passing on a discard continues to the draw.
          case 4:
            state = 3;
            break;
          // Passing after a draw goes to the discard with the drawn tile selected.
          case 5:
            state = 2;
            tileIndex = -1;
          }
          // Every confirm clears all options; the next claim or draw sets them again.
          for (int i = 0; i < 6; i++)
            actionFlags[i] = false;
        }
        break;
      case 2: // Discard phase
        // Player 1 always throws away the tile it just drew.
        if (playerNumber == 1)
        {
          state = 0;
          view.recordTile(drawnTile);
          drawnTile = -1;
        }
        else if (view.keyPressed[2])
        {
          // Moving left runs through the hand and then to the drawn tile. With 13 tiles and a
          // drawn tile: 0 goes to -1, and -1 goes to 12.
          if (tileIndex > 0)
          {
            tileIndex--;
          }
          else if (tileIndex == 0)
          {
            if (drawnTile != -1)
            {
              tileIndex = -1;
            }
            else
            {
              tileIndex = (tileCount - 1);
            }
          }
          else if (tileIndex == -1)
          {
            tileIndex = (tileCount - 1);
          }
        }
        else if (view.keyPressed[3])
        {
          // Moving right wraps from the last slot to -1 when a tile was drawn, and from -1 the
          // increment lands on 0.
          tileIndex++;
          if (tileIndex > tileCount - 1)
            if (drawnTile != -1)
            {
              tileIndex = -1;
            }
            else
            {
              tileIndex = 0;
            }
        }
        else if ((view.keyPressed[0]) || (view.keyPressed[4]))
        {
          state = 0;
          // Discarding a hand tile puts the drawn tile in its place; with no drawn tile the hand
          // shrinks by one and is compacted, and either way it is sorted again.
          if (tileIndex == -1)
          {
            view.recordTile(drawnTile);
          }
          else
          {
            view.recordTile(tiles[tileIndex]);
            if (drawnTile != -1)
            {
              tiles[tileIndex] = drawnTile;
            }
            else
            {
              tiles[tileIndex] = -1;
              tileCount--;
              compactTiles();
            }
            sortTiles();
          }
          drawnTile = -1;
        }
        break;
      case 3: // Draw new tile
        drawnTile = view.drawTile();
        if (playerNumber == 0)
        {
          int t = 0;
          actionCount = 0;
          // Groups the hand indices of each tile with exactly four copies, counting drawnTile,
          // into rows of four. Example: hand 5s at indices 2, 3 and 4 with a drawn 5 give the row
          // {2,3,4,-1} and candidateCount 1.
          for (int i = 0; i < tileCount; i++)
          {
            if (hasTileCount(tiles[i], 4))
            {
              concealedKongAvailable = true;
              kongCandidates[candidateCount][t] = i;
              t++;
              if ((t == 3) && (drawnTile == tiles[i]))
              {
                kongCandidates[candidateCount][t] = -1;
                t++;
              }
            }
            if (t == 4)
            {
              t = 0;
              candidateCount++;
            }
          }
          // A drawn tile matching an exposed triplet allows adding it to that meld as a kong.
          if (hasTriplet(drawnTile))
          {
            kanAvailable = true;
          }
          if ((concealedKongAvailable) || (kanAvailable))
          {
            state = 1;
            actionFlags[0] = true;
            actionCount++;
            cursor = 0;
            candidateIndex = 0;
            // The pass-after-draw option is added only once, even when both a kong and a win are
            // offered.
            if (!actionFlags[5])
            {
              actionFlags[5] = true;
              actionCount++;
            }
          }
          if (canWin(drawnTile, true))
          {
            state = 1;
            actionFlags[3] = true;
            actionCount++;
            cursor = 0;
            if (!actionFlags[5])
            {
              actionFlags[5] = true;
              actionCount++;
            }
          }
          // With nothing to choose, go straight to the discard with the drawn tile selected.
          if (actionCount == 0)
          {
            tileIndex = -1;
            state = 2;
          }
        }
        else
        {
          // Other players discard at once unless the drawn tile completes a win.
          state = 2;
          if (canWin(drawnTile, true))
          {
            state = 4;
          }
        }
      }
  }

  public PlayerController(MahjongGame view, int playerNumber, Random rand)
  {
    random = rand;
    this.view = view;
    screenWidth = MahjongCanvas.screenWidth;
    screenHeight = MahjongCanvas.screenHeight;
    this.playerNumber = playerNumber;
    deal();
  }

  public void deal()
  {
    // Clearing the sign bit keeps the remainder in 0 to 26, one per preset row.
    int x = (random.nextInt() & 0x7FFFFFFF) % 27;
    for (int i = 0; i < 13; i++)
    {
      if (playerNumber == 0)
      {
        tiles[i] = view.drawTile();
      }
      else
      {
        // Preset tiles do not come from view.drawTile; each is passed to view.releaseTile instead.
        tiles[i] = presetHands[x][i];
        view.releaseTile(tiles[i]);
      }
        
    }
    tileCount = 13;
    sortTiles();
    for (int i = 0; i < 16; i++)
    {
      melds[i] = -1;
      meldRevealed[i] = false;
    }
    meldCount = 0;
    state = 0;
  }

  /**
   * Clears per-turn data; called at the start of each claim check.
   */
  private void resetTurn() {
    drawnTile = -1;
    actionCount = 0;
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < 4; j++)
        kongCandidates[i][j] = -1;
    kanAvailable = false;
    afterKong = false;
    concealedKongAvailable = false;
    candidateCount = 0;
    frameCounter = 0;
    for (int i = 0; i < 3; i++)
    {
      chowCandidates[i][0] = -1;
      chowCandidates[i][1] = -1;
    }
    chowCount = 0;
    chowIndex = 0;
  }

  /**
   * Returns the index of the cursor-th set flag. Example: flags 0, 2 and 4 set with cursor 1 gives
   * 2. It returns 0 when the cursor is past every set flag.
   */
  private int selectedAction()
  {
    int p = cursor;
    for (int i = 0; i < 6; i++)
      if (actionFlags[i])
      {
        if (p == 0)
          return i;
        p--;
      }
    return 0;
  }

  /**
   * n holds hand, meld entries and the tested tile, while m holds only the hand and the tile; n
   * has 14 slots, so tileCount + meldCount must stay at most 13.
   */
  private boolean canWin(int tile, boolean selfDrawn)
  {
    int[] n = new int[14];
    for (int i = 0; i < tileCount; i++)
      n[i] = tiles[i];
    for (int i = 0; i < meldCount; i++)
      n[tileCount + i] = melds[i];
    n[(tileCount + meldCount)] = tile;
    int[] m = new int[tileCount + 1];
    for (int i = 0; i < tileCount; i++)
      m[i] = tiles[i];
    m[tileCount] = tile;
    searchState.reset();
    int score = TileHand.evaluate(n, m, tileCount + 1, selfDrawn, afterKong, searchState);
    // Any score above zero counts as a win, and is stored as fan before points are computed.
    if (score > 0)
    {
      searchState.fan = score;
      searchState.calculatePoints();
      return true;
    }
    return false;
  }

  private boolean hasTriplet(int tile)
  {
    // Looks for three equal meld entries in a row.
    for (int i = 0; i < meldCount - 2; i++)
      if ((melds[i] == tile) && (melds[(i + 1)] == tile) && (melds[(i + 2)] == tile))
        return true;
    return false;
  }

  private void markMeld(int tile)
  {
    // Marks the first meld entry equal to tile, which is the start of its triplet.
    for (int i = 0; i < meldCount - 2; i++)
      if (melds[i] == tile)
      {
        meldRevealed[i] = true;
        return;
      }
  }

  /**
   * Removes every hand copy of tile. Example: three 7s in hand and a discarded 7 lower tileCount
   * by 3, while melds gains three 7 entries.
   */
  private void kongTile(int tile)
  {
    int n = tileCount;
    for (int i = 0; i < n; i++)
      if (tiles[i] == tile)
      {
        tiles[i] = -1;
        tileCount -= 1;
      }
    compactTiles();
    sortTiles();
    meldRevealed[meldCount] = true;
    for (int i = 0; i < 3; i++)
      melds[(meldCount++)] = tile;
  }

  private boolean hasPair(int tile)
  {
    int p = 0;
    for (int i = 0; i < tileCount; i++)
      if (tiles[i] == tile)
        p++;
    return p >= 2;
  }

  private void pongTile(int tile)
  {
    int n = tileCount;
    int p = 0;
    // Stops after clearing two copies; the claimed tile is the third meld entry.
    for (int i = 0; i < n; i++)
    {
      if (tiles[i] == tile)
      {
        p++;
        tiles[i] = -1;
      }
      if (p == 2)
        break;
    }
    tileCount -= 2;
    compactTiles();
    sortTiles();
    for (int i = 0; i < 3; i++)
      melds[(meldCount++)] = tile;
  }

  private boolean findChows(int tile)
  {
    // Tiles above 26 never form chows; t is the position within a run of nine.
    if (tile > 26)
      return false;
    // Tests tile as lowest, middle and highest of a run. Example: tile 13 has t = 4 and checks 14
    // and 15, then 12 and 14, then 12 and 11, each in the same run of nine.
    int t = tile % 9;
    if (t <= 6)
    {
      int i = indexOfTile(tile + 1);
      int j = indexOfTile(tile + 2);
      if ((i != -1) && (j != -1))
      {
        chowCandidates[chowCount][0] = i;
        chowCandidates[chowCount][1] = j;
        chowCount += 1;
      }
    }
    if ((t >= 1) && (t <= 7))
    {
      int i = indexOfTile(tile - 1);
      int j = indexOfTile(tile + 1);
      if ((i != -1) && (j != -1))
      {
        chowCandidates[chowCount][0] = i;
        chowCandidates[chowCount][1] = j;
        chowCount += 1;
      }
    }
    if (t >= 2)
    {
      int i = indexOfTile(tile - 1);
      int j = indexOfTile(tile - 2);
      if ((i != -1) && (j != -1))
      {
        chowCandidates[chowCount][0] = i;
        chowCandidates[chowCount][1] = j;
        chowCount += 1;
      }
    }
    return chowCount > 0;
  }

  private void chowTile(int tile)
  {
    if (chowCount == 0)
      return;
    // Uses the shape paint highlighted when the player confirmed; the claimed tile is stored last.
    int i = chowCandidates[chowIndex][0];
    int j = chowCandidates[chowIndex][1];
    melds[(meldCount++)] = tiles[i];
    melds[(meldCount++)] = tiles[j];
    melds[(meldCount++)] = tile;
    tiles[i] = -1;
    tiles[j] = -1;
    tileCount -= 2;
    compactTiles();
    sortTiles();
  }

  private int indexOfTile(int tile)
  {
    for (int i = 0; i < tileCount; i++)
      if (tiles[i] == tile)
        return i;
    return -1;
  }

  /**
   * Slides valid entries to the front and fills the other slots of all 13 with -1.
   */
  private void compactTiles()
  {
    int[] n = new int[13];
    int count = 0;
    for (int i = 0; i < 13; i++)
      if (tiles[i] != -1)
        n[(count++)] = tiles[i];
    for (int i = 0; i < 13; i++)
      tiles[i] = -1;
    for (int i = 0; i < count; i++)
      tiles[i] = n[i];
  }

  /**
   * Bubble sort, ascending over the first tileCount entries, stopping early after a pass with no
   * swap.
   */
  private void sortTiles()
  {
    boolean changed = true;
    for (int i = 0; i < tileCount - 1; i++)
    {
      if (!changed)
        break;
      changed = false;
      for (int j = 0; j < tileCount - 1; j++)
      {
        int c = tiles[j];
        int d = tiles[(j + 1)];
        if (c > d)
        {
          tiles[j] = d;
          tiles[(j + 1)] = c;
          changed = true;
        }
      }
    }
  }
  
  public void paint(Graphics g)
  {
    int x = 0;
    if (playerNumber == 0)
    {
      // Bottom row, 12 pixels per tile: melds first, then the hand, then the drawn tile near the
      // right edge.
      int y = screenHeight - 19;
      for (int i = 0; i < meldCount; i++)
      {
        view.drawTileFace(x + i * 12, y, melds[i], 1, g);
      }
      for (int i = 0; i < 16; i++)
      {
        if (meldRevealed[i])
          view.drawKongMark(x + 4 + i * 12, y, g);
      }
      x += meldCount * 12;
      for (int i = 0; i < tileCount; i++)
      {
        view.drawTileFace(x + i * 12, y, tiles[i], 0, g);
      }
      if (drawnTile != -1)
      {
        view.drawTileFace(screenWidth - 16, y, drawnTile, 0, g);
      }
      if (state == 2)
      {
        view.drawSelector(meldCount, tileIndex, g);
      }
      else if (state == 1)
      {
        view.drawStatusBar(actionFlags, selectedAction(), g);      
      
        // While kong is selected, the selector steps through the concealed-kong candidates, moving
        // to the next one every 11 frames and wrapping at candidateCount.
        if (selectedAction() == 0)
        {
          if (concealedKongAvailable)
          {
            for (int i = 0; i < 4; i++)
            {
              view.drawSelector(meldCount, kongCandidates[candidateIndex][i], g);
            }
            frameCounter++;
            if (frameCounter > 10)
            {
              frameCounter = 0;
              candidateIndex++;
              if (candidateIndex >= candidateCount)
              {
                candidateIndex = 0;
              }
            }
          }
        }
        else if (selectedAction() == 2)
        {
          // The chow shape shown when the player confirms is the one chowTile uses.
          for (int i = 0; i < 2; i++)
          {
            view.drawSelector(meldCount, chowCandidates[chowIndex][i], g);
          }
          frameCounter++;
          if (frameCounter > 10)
          {
            frameCounter = 0;
            chowIndex++;
            if (chowIndex >= chowCount)
            {
              chowIndex = 0;
            }
          }
        }
      }
    }
    else
    {
      // Unless inputFlags[3] is set, melds are face-up and the hand is drawn as tile backs on the
      // top row; otherwise the hand is drawn face-up.
      if (!view.inputFlags[3])
      {
        x = 11;
        int y = 0;
        for (int i = 0; i < meldCount; i++)
        {
          view.drawTileFace(x + i * 12, y, melds[i], 3, g);
        }
        for (int i = 0; i < 16; i++)
        {
          if (meldRevealed[i])
            view.drawKongMark(x + 4 + i * 12, y, g);
        }
        for (int i = 0; i < tileCount; i++)
          view.drawTileBack(x + i * 12, y, g);
        if (state == 2 && drawnTile != -1)
        {
          view.drawTileBack(0, 0, g);
        }
      }
      else
      {
        try
        {
          int y = 0;
          x = 11;
          for (int i = 0; i < 16; i++)
          {
            if (meldRevealed[i])
              view.drawKongMark(x + 4 + i * 12, y, g);
          }
          for (int i = 0; i < tileCount; i++)
            view.drawTileFace(x + i * 12, y, tiles[i], 0, g);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Draws melds and hand face-up on row y, with mode 1 for player 0 and 3 otherwise, and adds the
   * winning tile at the right edge in state 4.
   */
  public void drawTable(int y, Graphics g)
  {
    int x = 0;
    int e = 0;
    if (playerNumber == 0)
    {
      e = 1;
    }
    else
    {
      e = 3;
    }
    for (int i = 0; i < meldCount; i++)
    {
      view.drawTileFace(x + i * 12, y, melds[i], e, g);
    }
    for (int i = 0; i < 16; i++)
    {
      if (meldRevealed[i])
        view.drawKongMark(x + 4 + i * 12, y, g);
    }
    x += meldCount * 12;
    for (int i = 0; i < tileCount; i++)
    {
      view.drawTileFace(x + i * 12, y, tiles[i], e, g);
    }
    if (state == 4)
    {
      if (drawnTile != -1)
      {
        view.drawTileFace(screenWidth - 14, y, drawnTile, e, g);
      }
      else
      {
        // With no drawn tile, the win came from the discard at view.lastTile.
        view.drawTileFace(screenWidth - 14, y, view.lastTile, e, g);
      }
    }
  }

  /**
   * Counts hand copies plus drawnTile and needs an exact match, so five copies fail a test for
   * four.
   */
  private boolean hasTileCount(int tile, int cnt)
  {
    int p = 0;
    for (int i = 0; i < tileCount; i++)
      if (tiles[i] == tile)
        p++;
    if (drawnTile == tile)
      p++;
    return p == cnt;
  }
}
