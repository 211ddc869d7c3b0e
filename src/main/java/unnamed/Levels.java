/*
 * Holds the Level enum, whose ordinals are High 0, Medium 1 and Low 2.
 */
package unnamed;

public class Levels {
	
	public enum Level {
		High, Medium, Low
	}
}
