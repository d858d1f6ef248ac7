/**
 * Builds the German display strings for the status line, the level intro, and the won and lost
 * screens. Each one joins a fixed label with one number taken from the model.
 */
public final class StatusMessages {

	/** HUD status line: "Punkte: P Bubbles: B". */
	public static String statusLine(int points, int bubbles) {
		return "Punkte: " + points + " Bubbles: " + bubbles;
	}

	/** Level banner: "Level L". */
	public static String levelText(int level) {
		return "Level " + level;
	}

	/**
	 * Shows the intro countdown, which runs from 10 to -1.
	 */
	public static String playTimeText(long countdown) {
		return "Spieleinstieg " + countdown;
	}

	public static String bubblesText(int n) {
		return "Bubbles: " + n;
	}

	public static String bubbleTypeText(int type) {
		return "Bubble Typ: " + type;
	}

	public static String levelBonusText(int points) {
		return "Level bonus: " + points;
	}

	public static String levelDoneText(long level) {
		return "Level " + level + " geschafft!!!";
	}

	public static String totalBubblesText(int n) {
		return "Gesamt-Bubbles: " + n;
	}

	public static String levelPointsText(int points) {
		return "Level Punkte: " + points;
	}

	public static String totalPointsText(int points) {
		return "Gesamtpunkte: " + points;
	}

	public static String levelFailedText(long level) {
		return "Level " + level + " nicht geschafft";
	}

	public static String removedBubblesText(int n) {
		return "Beseitigte Bubbles: " + n;
	}
	public static String leftoverBubblesText(int n) {
		return "\u00dcbriggeblieben: " + n;
	}
}
