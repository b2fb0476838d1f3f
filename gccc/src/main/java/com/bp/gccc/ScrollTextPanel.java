package com.bp.gccc;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * scroll pane around a text area that keeps scrolling to the bottom when
 * new text makes the content grow
 */
public class ScrollTextPanel extends JScrollPane
{
    /**
     * the textarea
     */
    public JTextArea blockedMessages = new JTextArea();

    /**
     * last known vertical scroll bar maximum and value
     */
    private int lastMax = 0, lastValue = 0;

    /**
     * flag whether to keep scrolling to the bottom
     */
    private boolean stayAtBottom = true;

    /**
     * constructor
     */
    public ScrollTextPanel()
    {
        super(VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER);
        blockedMessages = new JTextArea();
        blockedMessages.setWrapStyleWord(true);
        blockedMessages.setLineWrap(true);
        blockedMessages.setEditable(false);
        setViewportView(blockedMessages);

        // When the maximum grows, new content arrived: jump to the bottom if following. When only
        // the value changes, the user scrolled.
        getViewport().addChangeListener(new ChangeListener()
            {
                public void stateChanged(final ChangeEvent e)
                {
                    if (lastMax == getVerticalScrollBar().getMaximum())
                    {
                        if (lastValue != getVerticalScrollBar().getValue())
                        {
                            lastValue = getVerticalScrollBar().getValue();
                            // Any scroll by the user turns following back on, so this flag never
                            // goes false here and the view always follows new text.
                            stayAtBottom = true;
                        }
                    } else
                    {
                        lastMax = getVerticalScrollBar().getMaximum();
                        if (stayAtBottom)
                        {
                            // Bottom position is maximum minus visible amount, e.g. 1000 - 200 =
                            // 800.
                            getVerticalScrollBar()
                                    .setValue(lastMax
                                            - getVerticalScrollBar()
                                                    .getVisibleAmount());
                        }
                    }
                }
            });
    }

    /**
     * appends text to the text area
     * 
     * @param text
     *            message text to be appended
     */
    public void append(final String text)
    {
        System.out.println("new blocked message: " + text);
        blockedMessages.append(text);
    }
}
