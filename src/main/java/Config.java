public final class Config {
  boolean enabled;
	
  boolean visible;
	
  int score, roundCounter, timeLeft,skipsLeft,speed;
  boolean allWordsSolved;
  int bonusPoints, selectedWord,daysSinceEpoch ,roundTime;
  boolean finished;
  int wordIndex,minScore;
  int currentWordLength;
  /**
   * Arrays start null; nothing here ties wordCount or tileCount to their lengths.
   */
  int[] popupSprites, letterOrders;
  int frameCount;
  int[] wordElapsed;
  int wordCount;
  int[] wordEntries;
  int tileCount;
  int[] scores;
}
