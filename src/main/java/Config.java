public final class Config {
  boolean enabled;
	
  boolean visible;
	
  int width, height, x,y,speed;
  boolean paused;
  int score, lives,level ,timer;
  boolean finished;
  int maxScore,minScore;
  int offset;
  /**
   * Arrays start null; nothing here ties frameCount or soundCount to their lengths.
   */
  int[] frames, sounds;
  int frameCount;
  int[] tiles;
  int soundCount;
  int[] colors;
  int tileCount;
  int[] scores;
}
