/*
 * Turns URL-like words in a text component into blue underlined links that open in a browser when
 * clicked. The constructor installs CustomHighlighter, whose install method hooks a document
 * listener and a mouse listener. Each insertion scans the text from lastCheck to the end and adds
 * a CustomHighlightPainter highlight for every link token. Clicks are matched against the
 * on-screen areas of those highlights.
 */
package com.bp.gccc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

public class LinkProcessorWrapper {

	public LinkProcessorWrapper(JTextComponent textComponent) {
		// JTextComponent.setHighlighter calls install on the new highlighter, and install is where
		// the listeners get attached.
		textComponent.setHighlighter(new CustomHighlighter(this));
	}

	static class CustomHighlighter extends DefaultHighlighter {

		JTextComponent textComponent;
		/**
		 * Document offset where the next insertion scan starts; it only moves forward, and
		 * removals leave it unchanged.
		 */
		int lastCheck;
		final LinkProcessorWrapper wrapper;

		public CustomHighlighter(LinkProcessorWrapper wrapper) {
			super();
			this.wrapper = wrapper;
			lastCheck = 0;
		}

		public void removeHighlight(Object tag) {
			super.removeHighlight(tag);
		}

		final void checkText(int offset, String text) {

			try {

				StringTokenizer tokenizer = new StringTokenizer(text);
				String token;

				int index;
				index = 0;
				while (tokenizer.hasMoreTokens()) {
					token = tokenizer.nextToken();

					if (isURL(token)) {
						index = text.indexOf(token, index);

						addHighlight(offset + index, offset + index + token.length(), wrapper.new CustomHighlightPainter(
						    Color.blue));
						index++;
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		private boolean isURL(String s) {
			if (s.toLowerCase().startsWith("http://")) {
				return true;
			}

			if (s.toLowerCase().matches(VariableStore.urlRegex)) {
				return true;
			}

			return false;
		}

		final void checkClick(Point click) {

			Highlight[] highlights = getHighlights();
			for (int i = 0; i < highlights.length; i++) {

				if (highlights[i].getPainter() instanceof CustomHighlightPainter) {

					try {
						TextUI mapper = textComponent.getUI();
						Rectangle p0 = mapper.modelToView(textComponent, highlights[i].getStartOffset());
						Rectangle p1 = mapper.modelToView(textComponent, highlights[i].getEndOffset());
						// The box spans the caret rectangles at both ends, so a link wrapped onto
						// two lines is hit anywhere in their bounding box.
						Rectangle r = p0.union(p1);

						if (r.contains(click)) {
							String link = textComponent.getDocument().getText(highlights[i].getStartOffset(),
							    highlights[i].getEndOffset() - highlights[i].getStartOffset());
							if (!link.toLowerCase().startsWith("http://")) {
								link = "http://" + link;
							}

							GcomUtils.openInBrowser(link);
						}

					} catch (Exception ex) {

						// A failure on one highlight is printed, and the loop goes on to the rest.
						ex.printStackTrace();
					}
				}
			}
		}

		public void install(JTextComponent c) {
			textComponent = c;
			c.getDocument().addDocumentListener(new DocumentListener() {

				public void insertUpdate(DocumentEvent e) {
					int end = e.getDocument().getEndPosition().getOffset();

					try {
						checkText(lastCheck, e.getDocument().getText(lastCheck, end - lastCheck));
						// The next scan starts one before the end position's offset instead of
						// rescanning the whole document.
						lastCheck = end - 1;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				public void removeUpdate(DocumentEvent e) {
				}

				public void changedUpdate(DocumentEvent e) {
				}
			});

			c.addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent e) {

					checkClick(e.getPoint());
				}
			});
			super.install(c);
		}

		public void deinstall(JTextComponent c) {
			super.deinstall(c);
		}

		public void removeAllHighlights() {
			super.removeAllHighlights();
		}

		public void paint(Graphics g) {
			super.paint(g);
		}

		public Object addHighlight(int p0, int p1, Highlighter.HighlightPainter p) throws BadLocationException {
			return super.addHighlight(p0, p1, p);
		}

		public void changeHighlight(Object tag, int p0, int p1) throws BadLocationException {
			super.changeHighlight(tag, p0, p1);
		}

		public Highlight[] getHighlights() {
			return super.getHighlights();
		}
	}

	class CustomHighlightPainter implements Highlighter.HighlightPainter {

		Color color;

		public CustomHighlightPainter(Color c) {
			color = c;
		}

		/**
		 * Underlines sit two pixels above each line's bottom. For a start at x 40, y 0 with height
		 * 16 and an end at x 20, y 32, three lines are drawn. The first runs from x 40 to the
		 * right edge at y 14. A full-width line follows at y 30, because 16 differs from 32. The
		 * last runs from the left edge to x 20 at y 46.
		 */
		public void paint(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c) {

			Rectangle alloc = bounds.getBounds();
			try {
				TextUI mapper = c.getUI();
				Rectangle p0 = mapper.modelToView(c, offs0);
				Rectangle p1 = mapper.modelToView(c, offs1);

				if (color == null) {
					g.setColor(c.getSelectionColor());
				} else {
					g.setColor(color);
				}

				if (p0.y == p1.y) {
					Rectangle r = p0.union(p1);

					g.drawLine(r.x, r.y + r.height - 2, r.x + r.width, r.y + r.height - 2);
				} else {
					int p0ToMarginWidth = alloc.x + alloc.width - p0.x;
					g.drawLine(p0.x, p0.y + p0.height - 2, p0.x + p0ToMarginWidth, p0.y + p0.height - 2);

					if ((p0.y + p0.height) != p1.y) {
						g.drawLine(alloc.x, p0.y + p0.height + p0.height - 2, alloc.x + alloc.width, p0.y + p0.height + p0.height - 2);
					}
					g.drawLine(alloc.x, p1.y + p1.height - 2, alloc.x + (p1.x - alloc.x), p1.y + p1.height - 2);

				}
			} catch (BadLocationException e) {
			}

		}
	}
}
