/*
 * Holds the result of scoring one hand: its run and triplet counts, 14 pattern flags set by
 * TileHand, the fan total and the points derived from it.
 */
package mahjong;

public class ScoreInfo {
	
    public int runCount;
    
    public int tripletCount;  	
    
    public int points;
    
    public int fan;

    public boolean[] patterns;
    
  public ScoreInfo() {
	  patterns = new boolean[14];
	  reset();    
  } 

  public void reset() {
    points = 0;
    fan = 0;    
    tripletCount = 0;
    runCount = 0;
    points = 100;

    for (int i = 0; i < 14; ++i)
      patterns[i] = false;
  }

  // points = 100 doubled for each fan beyond the first
  public void calculatePoints() {
    // For fan 3 this gives 100, then 200, then 400; fan 0 leaves the 100 set by reset.
    for (int i = 0; i < fan; i++) {
      if (i == 0)
        points = 100;
      else
        points *= 2;
    }
  }  
}
