/*
 * Scores a 14-tile hand of values 0 to 33, where value/9 gives three numbered suits plus a group
 * of values 27 and up. evaluate sorts and counts outTiles into distinct values with counts and
 * tries decompose, which recursively removes triplets or runs until a single pair is left. If that
 * succeeds, it repeats the steps on hand, filling info's run and triplet counts, and scoreHand
 * then adds the pattern bonuses. Otherwise a thirteen-orphans check on the counted outTiles gives
 * 13 or 14.
 */
package mahjong;

public class TileHand {
	/**
	 * Parallel arrays: entry k holds a distinct tile value and its number of copies, and only the
	 * first distinctCount entries are meaningful.
	 */
	private int[] tileValues = new int[14];
	private int[] tileCounts= new int[14];
	private int distinctCount;
	/**
	 * The sorted distinct values that isThirteenOrphans compares against; only the first 13
	 * entries are read.
	 */
	private static int[] KOKUSHI_PATTERN = {0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 34};
	
	public TileHand() {
		distinctCount = 0;
	}

	/**
	 * Copies only entries with a count above zero into dst, keeping their order, so values used up
	 * by decompose drop out and neighbouring entries can again be tested as a run.
	 */
	private static void compact(TileHand src, TileHand dst) 
	{
		dst.distinctCount = 0;
		
		int srcCount = src.distinctCount;
		int i = 0;
		for (; i < srcCount; ++i)
		{
			if (src.tileCounts[i] > 0) //not empty
			{
				dst.tileValues[dst.distinctCount] = src.tileValues[i];
				dst.tileCounts[dst.distinctCount] = src.tileCounts[i];
				dst.distinctCount = dst.distinctCount + 1;
			}
		}
	}

	/**
	 * Groups tiles in first-seen order; sorted input gives ascending values, which isRun and
	 * isThirteenOrphans rely on, so 3,3,4 gives values 3,4 with counts 2,1.
	 */
	private static void	countTiles(int[] tiles, int length, TileHand handDst)
	{
		handDst.distinctCount = 0;
		
		int i = 0;
		for (; i < length; ++i)
		{
			boolean foundExisting = false;
			
			int j = 0;	
			for (; j < handDst.distinctCount; ++j)
			{
				if (tiles[i] == handDst.tileValues[j])
				{
					//existing tile value
					handDst.tileCounts[j] = handDst.tileCounts[j] + 1;
					foundExisting = true;
					break;
				}
			}
			
			if (!foundExisting) //new tile value
			{
				handDst.tileValues[handDst.distinctCount] = tiles[i];
				handDst.tileCounts[handDst.distinctCount] = 1;
				handDst.distinctCount = handDst.distinctCount + 1;
			}
		}
	}

	// Recursively splits the hand into triplets and runs, leaving a single pair
	private static boolean decompose(TileHand hand, ScoreInfo info) 
	{
		int distinctCount = hand.distinctCount;

		// Base case: a lone remaining value is accepted only if it is exactly the pair.
		if (distinctCount == 1)
			return hand.tileCounts[0] == 2;

		TileHand newHand = new TileHand();
		
		// hand is changed in place and newHand is reused, so counts are restored after each failed
		// branch before the next option is tried.
		for (int i = 0; i < distinctCount; ++i)
		{
			if (hand.tileCounts[i] >= 3) 
			{
				hand.tileCounts[i] -= 3;
				compact(hand, newHand);
				
				if (decompose(newHand, info))
				{
					// Counts are added only as a successful recursion unwinds, so info ends with
					// the counts of the first decomposition found.
					info.tripletCount++;
					return true;
				}
				
				hand.tileCounts[i] += 3;
			}
			
			if (distinctCount > i + 2)
				if (isRun(hand.tileValues[i],hand.tileValues[i + 1],hand.tileValues[i + 2]))
				{
					hand.tileCounts[i]--;
					hand.tileCounts[i + 1]--;
					hand.tileCounts[i + 2]--;
					compact(hand, newHand);
					
					if (decompose(newHand, info))
					{
						info.runCount++;
						return true;
					}
					
					hand.tileCounts[i]++;
					hand.tileCounts[i + 1]++;
					hand.tileCounts[i + 2]++;
				}				
		}

		return false;
	}

	/**
	 * Sorts the three values and requires them to be consecutive within one suit, so 7,8,9 fails
	 * because 9/9 is 1 while 7/9 is 0; a first argument of 27 or more always fails.
	 */
	private static boolean isRun(int i, int j, int k) 
	{
		int[] tiles = { i, j, k };
		sortTiles(tiles, 3);
		
		if (i >= 27) 
			return false;
		
		int[] suits = { i / 9, j / 9, k / 9 };		
		return (tiles[2] - tiles[1]) == 1 && (tiles[1] - tiles[0]) == 1 && 
				suits[0] == suits[1] && suits[1] == suits[2];
	}

	/**
	 * In-place bubble sort of the first length entries, in ascending order.
	 */
	private static void sortTiles(int[] tiles, int length) {
		int i = 0;
		
		while (i < length - 1)
		{
			int j = length - 1;
			while (j > i)
			{
				if (tiles[j - 1] > tiles[j])
				{					
					int temp = tiles[j];
					tiles[j] = tiles[j - 1];
					tiles[j - 1] = temp;
				}
				
				j--;
			}
			
			i++;
		}
	}

	/**
	 * Requires 13 distinct values equal to the pattern in order; with 14 tiles this means exactly
	 * one count is 2, which sets foundPair.
	 */
	private static boolean isThirteenOrphans(TileHand hand) 
	{
		boolean foundPair = false;
		
		if (hand.distinctCount != 13)
			return false;

		for (int i = 0; i < 13; ++i) {
			if (KOKUSHI_PATTERN[i] != hand.tileValues[i])
				return false;
			
			if (hand.tileCounts[i] == 2)
				foundPair = true;
		}

		return foundPair;
	}

	/**
	 * Works on a sorted copy, so tiles is left unchanged. The large patterns assign score instead
	 * of adding to it, so when several match, the last one checked sets the base before the
	 * additive bonuses.
	 */
	private static int scoreHand(int[] tiles, boolean selfDrawn, boolean afterKong, ScoreInfo info) {
		TileHand hand = new TileHand();

		int[] sortedTiles = new int[14];

		for (int i = 0; i < 14; ++i)
			sortedTiles[i] = tiles[i];

		sortTiles(sortedTiles, 14);
		countTiles(sortedTiles, 14, hand);

		int tripletCount = 0;
		int suitCount = 0;
		int[] tileCounts = new int[34];
		int[] suitCounts = new int[4];

		for (int i = 0; i < 34; i++)
			tileCounts[i] = 0;

		for (int i = 0; i < 4; i++)
			suitCounts[i] = 0;

		for (int i = 0; i < 14; i++)
			tileCounts[sortedTiles[i]]++;

		for (int i = 0; i < 34; i++) {
			if (tileCounts[i] == 3)
				tripletCount++;
		}

		// suitCounts[3] counts values 27 and up, while suitCount counts only the three numbered
		// suits that are present.
		for (int i = 0; i < 14; i++)
			suitCounts[sortedTiles[i] / 9]++;

		for (int i = 0; i < 3; i++)
			if (suitCounts[i] > 0)
				suitCount++;

		int score = 0;

		if (tileCounts[0] > 0 && tileCounts[8] > 0 && tileCounts[9] > 0
				&& tileCounts[17] > 0 && tileCounts[18] > 0 && tileCounts[26] > 0
				&& tileCounts[27] > 0 && tileCounts[28] > 0 && tileCounts[29] > 0
				&& tileCounts[30] > 0 && tileCounts[31] > 0 && tileCounts[32] > 0
				&& tileCounts[33] > 0) 
		{
			if (tileCounts[0] + tileCounts[8] + tileCounts[9] + tileCounts[17] + 
					tileCounts[18] + tileCounts[26] + tileCounts[27] + tileCounts[28] + 
					tileCounts[29] + tileCounts[30] + tileCounts[31] + tileCounts[32] + 
					tileCounts[33] > 13) 	            
			{ 		
				score = 13;
				info.patterns[13] = true;
			}
		}
		// At least two each of 31, 32 and 33 sets the score to 5, and three each replaces it with
		// 10.
		if (tileCounts[31] > 1 && tileCounts[32] > 1 && tileCounts[33] > 1)
		{
			score = 5;
			info.patterns[1] = true;
		}
		if (tileCounts[31] > 2 && tileCounts[32] > 2 && tileCounts[33] > 2)
		{
			score = 10;
			info.patterns[0] = true;
		}

		if (tileCounts[27] > 1 && tileCounts[28] > 1 && tileCounts[29] > 1
				&& tileCounts[30] > 1) 
		{
			score = 10;
			info.patterns[3] = true;
		}

		if (tileCounts[27] > 2 && tileCounts[28] > 2 && tileCounts[29] > 2
				&& tileCounts[30] > 2) 
		{
			score = 13;
			info.patterns[2] = true;
		}

		// A single numbered suit with no values of 27 or up adds 7; one numbered suit mixed with
		// them adds 3.
		if (suitCount == 1 && suitCounts[3] == 0) 
		{
			score += 7;
			info.patterns[4] = true;
		}
		
		if (suitCount == 1 && suitCounts[3] > 0) 
		{
			score += 3;
			info.patterns[12] = true;
		}
		
		if (tripletCount > 3)
		{
			score += 3;
			info.patterns[5] = true;
		}
		
		// runCount was filled by the decompose call on hand in evaluate.
		if (info.runCount == 4) 
		{
			score++;
			info.patterns[6] = true;
		}
		
		if (selfDrawn) 
		{
			if (afterKong)
			{
				score += 2;
				info.patterns[11] = true;
			}
			else
			{
				score++;
				info.patterns[7] = true;
			}
		}
		
		// The per-value triplet bonuses for 31, 32 and 33 apply only when the two-each check above
		// failed.
		if ((tileCounts[31] > 1 && tileCounts[32] > 1 && tileCounts[33] > 1)==false)
		{
			if (tileCounts[31] > 2)
			{
				info.patterns[8] = true;
				score++;
			}
			
			if (tileCounts[32] > 2)
			{
				info.patterns[9] = true;
				score++;
			}
			
			if (tileCounts[33] > 2)
			{
				info.patterns[10] = true;
				score++;
			}
		}

    return score;
  }

  /**
   * Sorts both arrays in place. tempInfo absorbs the counts from outTiles, so info gets only the
   * counts from hand. If either decomposition fails, control falls through to the thirteen-orphans
   * check.
   */
  public static int evaluate(int[] hand, int[] outTiles, int count, boolean selfDrawn, boolean afterKong, ScoreInfo info)
  {
    TileHand tempHand = new TileHand();
    ScoreInfo tempInfo = new ScoreInfo();

    sortTiles(outTiles, count);
    countTiles(outTiles, count, tempHand);
    
    if (decompose(tempHand, tempInfo))
    {    	
      TileHand oneHand = new TileHand();
      sortTiles(hand, 14);
      countTiles(hand, 14, oneHand);
      if (decompose(oneHand, info))
        return	scoreHand(hand, selfDrawn, afterKong, info);
    }

    // Checked on the outTiles counts; with selfDrawn set the result is 13 + 1 = 14.
    if (isThirteenOrphans(tempHand))
    {    
      info.patterns[13] = true;
      
      if (selfDrawn)
      {
        info.patterns[7] = true;
    	return 14;       
      }
      else
    	return 13;
    }
    // 0 means neither the decomposition nor the thirteen-orphans check passed.
    return 0;
  }
}
