import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers for colours and text.
 */
public final class GraphicsUtil {

	/**
	 * The step that goes from one colour to another in the given number of steps, channel by
	 * channel. A falling channel gives a negative part, so from + step * steps is the target.
	 */
	public static int blend(int from, int to, int steps) {
		int step = 0;
		for (int shift = 16; shift >= 0; shift -= 8) {
			int d = ((to >> shift) & 0xff) - ((from >> shift) & 0xff);
			step += (d / steps) << shift;
		}
		return step;
	}

	/**
	 * The first font, largest first, in which every line fits the width, else the last one.
	 */
	public static Font fitFont(String[] lines, Font[] fonts, int width) {
		for (int f = 0; f < fonts.length - 1; f++) {
			int i = 0;
			while (i < lines.length && fonts[f].stringWidth(lines[i]) <= width) {
				i++;
			}
			if (i == lines.length) {
				return fonts[f];
			}
		}
		return fonts[fonts.length - 1];
	}

	/**
	 * Draws the text in color over a shadow in bgColor, one pixel down and to the right, so that
	 * it reads on any picture.
	 */
	public static void drawString(Graphics g, Font font, String text, int x, int y,
			int anchor, int color, int bgColor) {
		g.setFont(font);
		g.setColor(bgColor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Breaks the text at spaces and '\n' into lines that fit the width. Element 0 holds the line
	 * count, element n the index where line n ends. A word wider than the width is cut.
	 */
	public static int[] wrapLines(Font font, String text, int width) {
		int len = text.length();
		int[] breaks = new int[len + 2];
		int start = 0;
		do {
			int end = start, space = -1;
			while (end < len && text.charAt(end) != '\n' && (end == start
					|| font.substringWidth(text, start, end + 1 - start) <= width)) {
				if (text.charAt(end) == ' ') {
					space = end;
				}
				end++;
			}
			if (end < len && " \n".indexOf(text.charAt(end)) < 0 && space > start) {
				end = space;
			}
			breaks[++breaks[0]] = end;
			start = end < len && " \n".indexOf(text.charAt(end)) >= 0 ? end + 1 : end;
		} while (start < len);
		return breaks;
	}

	/**
	 * Line n of the text, counted from 1, without the space or '\n' it was broken at.
	 */
	public static String getLine(String text, int[] breaks, int n) {
		int start = n > 1 ? breaks[n - 1] : 0;
		if (n > 1 && " \n".indexOf(text.charAt(start)) >= 0) {
			start++;
		}
		return text.substring(start, breaks[n]);
	}
}
