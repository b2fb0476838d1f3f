/*
 * Appends chat lines to a styled document and lets clicks on links and user names be reported to
 * listeners. append picks a line style from the text's prefix, then splits the line on spaces so
 * that URL-like tokens and known nicks each get their own style. The styles are built once by
 * addStyles from VariableStore.properties and looked up by name. checkForLink reads the style of
 * the clicked run back to choose between a link event and a user event. Lines containing a
 * configured highlight word get a translucent highlight, and with trimming on, the oldest lines
 * are cut once the text grows too long, after which truncate listeners are told.
 */
package com.bp.gccc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.JTextPane;
import javax.swing.plaf.TextUI;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * Text pane that styles chat lines and marks links and user names.
 */
public class CustomTextPane extends JTextPane
{
    /**
     * The url and user styles are kept as fields because checkForLink compares the clicked run's
     * attributes against them; append reaches every style by name through the document instead.
     */
    private Style urlStyle;
    private Style userStyle;
    private Style noticeStyle;
    private Style actionStyle;
    /**
     * List of User objects whose nicks isUser matches; it is stored by reference, so later changes
     * to it affect how later lines are styled, and null turns user styling off.
     */
    private ArrayList users;
    private ArrayList listeners;
    private ArrayList truncateListeners;
    private Highlighter highlighter;
    private Highlighter.HighlightPainter highlightPainter;
    /**
     * One-character regex class; isURL, isUser and checkForLink drop one such character from each
     * end, so "site.org," or "bob:" still match.
     */
    private String startEndPattern = "[,:;/!?]";
    /**
     * Read from the fontAntiAlias property in addStyles and applied on every paint.
     */
    private boolean antiAlias = false;
    /**
     * Off by default, so the document grows without limit until setTrim(true) is called.
     */
    private boolean trim = false;

    public CustomTextPane(ArrayList users)
    {
        this.users = users;
        // parseColor falls back to black when the property is missing or malformed.
        setBackground(parseColor(VariableStore.properties.getProperty("backgroundColor")));

        listeners = new ArrayList();
        truncateListeners = new ArrayList();
        // getHighlights returns only highlights whose painter has no colour of its own; append's
        // painter has a colour, so its line highlights are left out of what callers of
        // getHighlights see.
        highlighter = new DefaultHighlighter()
        {
            public Highlighter.Highlight[] getHighlights()
            {
                Highlighter.Highlight[] hl = super.getHighlights();
                ArrayList al = new ArrayList();
                for (int i=0;i<hl.length;i++)
                {
                    // Every painter is expected to be a DefaultHighlightPainter, because of this
                    // cast.
                    if (((DefaultHighlightPainter) hl[i].getPainter()).getColor()==null)
                    {
                        al.add(hl[i]);
                    }
                }

                Highlight[] x = new Highlight[al.size()];
                for (int i=0;i<al.size();i++)
                {
                    x[i] = (Highlight) al.get(i);
                }
                return x;
            }
        };
        setHighlighter(highlighter);

        Color hc = parseColor(VariableStore.properties.getProperty("highlightColor"));
        // Dividing by 255f gives float components so a half-transparent alpha can be added; for
        // example "255 200 0" becomes (1.0, 0.784, 0.0, 0.5).
        highlightPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(hc.getRed()/255f, hc.getGreen()/255f, hc.getBlue()/255f, 0.5f));
        addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                checkForLink(e.getPoint());
            }
        });

        StyledDocument doc = getStyledDocument();
        // Must run before any append, because append looks styles up by name and would otherwise
        // get null.
        addStyles(doc);
    }

    /**
     * Sets whether or not old lines should be trimmed.
     *
     * @param trim  true if old lines should be trimmed.
     */
    public void setTrim(boolean trim)
    {
        this.trim = trim;
    }

    public void addTextPaneTruncatedListener(TextPaneTruncatedListener listener)
    {
        truncateListeners.add(listener);
    }

    private boolean containsHighlight(String s)
    {
        // Drops the local user's own "login: " prefix (login length plus 2), so that prefix does
        // not count as a match; for example, with login "bob", "bob: hi all" becomes "hi all".
        if (s.startsWith(VariableStore.account.getLogin()))
        {
            s = s.substring(VariableStore.account.getLogin().length() + 2);
        }
               
        // Drops the "* login " action prefix (login length plus 4); for example, "* bob waves"
        // becomes "waves".
        if (s.startsWith("* " + VariableStore.account.getLogin()))
        {
            s = s.substring(VariableStore.account.getLogin().length() + 4);
        }

        // Only the line is lowercased, so highlight entries must already be lowercase to match.
        s = s.toLowerCase();
        
        boolean matches = false;
        // The loop does not stop early; the result is true if any entry occurs anywhere in the
        // remaining text.
        for (int i = 0; i < VariableStore.highlights.size(); i++)
        {
            if (s.toLowerCase().indexOf((String) VariableStore.highlights.get(i))>=0)
            {
                matches = true;
            }
        }
        return matches;
    }

    /**
     * Adds an action listener.
     *
     * @param listener  action listener to add.
     */
    public void addActionListener(ActionListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Fires an action event.
     */
    private void fireActionEvent(Object source, String command)
    {
        // A new ActionEvent with id 0 is built for each listener, and its source is the URL or
        // nick string, not this pane.
        for (int i = 0; i < listeners.size(); i++)
        {
            ((ActionListener)listeners.get(i)).actionPerformed(new ActionEvent(source, 0, command));
        }
    }

    private void fireTruncated()
    {
        for (int i = 0; i < truncateListeners.size(); i++)
        {
            ((TextPaneTruncatedListener)truncateListeners.get(i)).textPaneTruncated();
        }
    }

    /**
     * Checks to see if a string is a URL.
     *
     * @param s     string to check.
     * @return      true if the string is a URL.
     */
    private boolean isURL(String s)
    {
        if (s.toLowerCase().startsWith("http://"))
        {
            return true;
        }
        if (s.length()<5)
        {
            return false;
        }
        // Both ends are taken from the original string before any trimming, so at most one
        // character comes off each end; for example, "!site.org," is tested as "site.org".
        String ending = s.substring(s.length()-1);
        String beginning = s.substring(0,1);
        if (ending.matches(startEndPattern))
        {
            s = s.substring(0, s.length()-1);
        }
        if (beginning.matches(startEndPattern))
        {
            s = s.substring(1);
        }

        if (s.toLowerCase().matches(VariableStore.urlRegex))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * True only for an exact, case-sensitive match with a nick after edge punctuation is removed;
     * tokens shorter than 3 characters are never users.
     */
    private boolean isUser(String s)
    {
        if (users==null)
        {
            return false;
        }
        if (s.length()<3)
        {
            return false;
        }
        String ending = s.substring(s.length()-1);
        String beginning = s.substring(0,1);
        if (ending.matches(startEndPattern))
        {
            s = s.substring(0, s.length()-1);
        }
        if (beginning.matches(startEndPattern))
        {
            s = s.substring(1);
        }
        for (int i=0;i<users.size();i++)
        {
            if (s.equals(((User)users.get(i)).getNick()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends to the text pane.
     *
     * @param text     text to append.
     */
    public synchronized void append(String text)
    {
        StyledDocument doc = getStyledDocument();
        boolean isCommand = false;

        /*
         * Check the style to use.
         */
        Style defStyle;
        
        // The first matching prefix wins, so the order of these tests decides the style when
        // prefixes could overlap.
        if (text.startsWith("-->"))
        {
            defStyle = doc.getStyle("join");
        }
        else if (text.startsWith("<--"))
        {
            defStyle = doc.getStyle("part");
        }
        else if (text.startsWith("***"))
        {
            defStyle = doc.getStyle("notice");
        }
        else if (text.startsWith(VariableStore.account.getLogin() + ": "))
        {
            defStyle = doc.getStyle("me");
        }
        else if (text.startsWith("!!!"))
        {
            // The "!!!" marker is removed, so only the action text is shown.
            text = text.substring(3);
            defStyle = doc.getStyle("action");
        }
        else if (text.startsWith("-[rx]->"))
        {
            // Received and sent command lines skip tokenizing, the timestamp and highlighting, and
            // are inserted as one run.
            isCommand = true;
            defStyle = doc.getStyle("regular");
        }
        else if (text.startsWith("<-[tx]-"))
        {
            isCommand = true;
            defStyle = doc.getStyle("me");
        }
        else
        {
            defStyle = doc.getStyle("regular");
        }

        /*
         * Write the text.
         */
        if (isCommand)
        {
            try
            {
                // Insert failures are silently ignored here, unlike the chat path below, which
                // prints them.
                doc.insertString(doc.getLength(), text, defStyle);
            }
            catch (Exception ex)
            {
                //Ignore
            }
        }
        else
        {
            // With returnDelims true the spaces come back as tokens and are reinserted, which
            // keeps the original spacing; a token is trimmed only when it is tested.
            StringTokenizer tokenizer = new StringTokenizer(text, " ", true);
            // Decided on the full text before insertion, and highlightStart is taken before the
            // timestamp, so the highlight also covers the timestamp.
            boolean addHighlight = containsHighlight(text);
            int highlightStart = doc.getLength();
            try
            {
                if (VariableStore.timestamp)
                {
                    doc.insertString(doc.getLength(), VariableStore.timeFormat.format(new Date()) + " ", doc.getStyle("timestamp"));
                }
                while (tokenizer.hasMoreTokens())
                {
                    String token = tokenizer.nextToken();

                    // The URL test runs before the user test, so a nick that matches the URL regex
                    // is shown as a link.
                    if (isURL(token.trim()))
                    {
                        doc.insertString(doc.getLength(), token, doc.getStyle("url"));
                    }
                    else if (isUser(token.trim()))
                    {
                        doc.insertString(doc.getLength(), token, doc.getStyle("user"));
                    }
                    else
                    {
                        doc.insertString(doc.getLength(), token, defStyle);
                    }
                }

                if (addHighlight)
                {
                    // The end offset excludes the document's last character, so a line ending in a
                    // newline is highlighted without it.
                    highlighter.addHighlight(highlightStart, doc.getLength()-1, highlightPainter);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        if (trim)
        {
            // The 500-character margin above the 50000 target makes trimming happen in batches
            // instead of on every append.
            if (doc.getLength()>50500)
            {
                try
                {
                    // Starts 50000 characters before the end and moves forward to the next
                    // newline, so only whole lines are removed; for example, at length 50600 with
                    // a newline at offset 640, 641 characters are removed.
                    int end = doc.getLength()-50000;
                    // If no newline follows, getText eventually fails at the end of the document,
                    // the exception is printed and nothing is removed.
                    while (!doc.getText(end, 1).equals("\n"))
                    {
                        end++;
                    }
                    end++;
                    doc.remove(0, end);
                    // Listeners are notified only after a successful removal.
                    fireTruncated();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Determines if the mouse click has been performed on a link.
     *
     * @param point the mouse position
     */
    final void checkForLink(Point point)
    {
        TextUI ui = getUI();
        // viewToModel maps the click to a document offset, and the character element there is the
        // run of uniform attributes holding the clicked token.
        int pos = ui.viewToModel(this, point);
        StyledDocument doc = (StyledDocument) getDocument();

        try
        {
            Element element = doc.getCharacterElement(pos);
            int startOffset = element.getStartOffset();
            int endOffset = element.getEndOffset();
            String url = doc.getText(startOffset, endOffset - startOffset);
            // The same edge-punctuation stripping as isURL and isUser, applied only to runs longer
            // than 2 characters.
            if (url.length()>2)
            {
                String ending = url.substring(url.length()-1);
                String beginning = url.substring(0,1);
                if (ending.matches(startEndPattern))
                {
                    url = url.substring(0, url.length()-1);
                }
                if (beginning.matches(startEndPattern))
                {
                    url = url.substring(1);
                }
            }
            // The attribute set of the clicked run is compared with the stored style to tell a
            // link from a user name.
            if (doc.getCharacterElement(pos).getAttributes().isEqual(urlStyle))
            {
                if (url.toLowerCase().startsWith("http://"))
                {
                    fireActionEvent(url.trim(), "linkClicked");
                }
                else
                {
                    fireActionEvent("http://" + url.trim(), "linkClicked");
                }
            }
            else if (doc.getCharacterElement(pos).getAttributes().isEqual(userStyle))
            {
                // The nick itself becomes the event source, under the "userClicked" command.
                fireActionEvent(url.trim(), "userClicked");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds styles to this text pane.
     *
     * @param doc   document to add the styles to.
     */
    private void addStyles(StyledDocument doc)
    {
        // All styles below derive from "regular", and fontSize must be an integer string or
        // parseInt throws out of the constructor.
        antiAlias = parseBoolean(VariableStore.properties.getProperty("fontAntiAlias"));

        //Add the styles
        Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        // Reused for styles that are only ever looked up by name.
        Style s;

        //Regular chat text
        Style regular = doc.addStyle("regular", def);
        StyleConstants.setFontFamily(regular, VariableStore.properties.getProperty("fontFamily"));
        StyleConstants.setFontSize(regular, Integer.parseInt(VariableStore.properties.getProperty("fontSize")));
        StyleConstants.setForeground(regular, parseColor(VariableStore.properties.getProperty("fontDefaultColor")));
        StyleConstants.setBold(regular, parseBoolean(VariableStore.properties.getProperty("fontDefaultBold")));
        StyleConstants.setUnderline(regular, parseBoolean(VariableStore.properties.getProperty("fontDefaultUnderline")));
        StyleConstants.setItalic(regular, parseBoolean(VariableStore.properties.getProperty("fontDefaultItalic")));

        //User
        userStyle = doc.addStyle("user", regular);
        StyleConstants.setForeground(userStyle, parseColor(VariableStore.properties.getProperty("fontUserColor")));
        StyleConstants.setBold(userStyle, parseBoolean(VariableStore.properties.getProperty("fontUserBold")));
        StyleConstants.setUnderline(userStyle, parseBoolean(VariableStore.properties.getProperty("fontUserUnderline")));
        StyleConstants.setItalic(userStyle, parseBoolean(VariableStore.properties.getProperty("fontUserItalic")));

        //Action
        actionStyle = doc.addStyle("action", regular);
        StyleConstants.setForeground(actionStyle, parseColor(VariableStore.properties.getProperty("fontActionColor")));
        StyleConstants.setBold(actionStyle, parseBoolean(VariableStore.properties.getProperty("fontActionBold")));
        StyleConstants.setUnderline(actionStyle, parseBoolean(VariableStore.properties.getProperty("fontActionUnderline")));
        StyleConstants.setItalic(actionStyle, parseBoolean(VariableStore.properties.getProperty("fontActionItalic")));

        //Notice
        noticeStyle = doc.addStyle("notice", regular);
        StyleConstants.setForeground(noticeStyle, parseColor(VariableStore.properties.getProperty("fontNoticeColor")));
        StyleConstants.setBold(noticeStyle, parseBoolean(VariableStore.properties.getProperty("fontNoticeBold")));
        StyleConstants.setUnderline(noticeStyle, parseBoolean(VariableStore.properties.getProperty("fontNoticeUnderline")));
        StyleConstants.setItalic(noticeStyle, parseBoolean(VariableStore.properties.getProperty("fontNoticeItalic")));

        //Join
        s = doc.addStyle("join", regular);
        StyleConstants.setForeground(s, parseColor(VariableStore.properties.getProperty("fontJoinColor")));
        StyleConstants.setBold(s, parseBoolean(VariableStore.properties.getProperty("fontJoinBold")));
        StyleConstants.setUnderline(s, parseBoolean(VariableStore.properties.getProperty("fontJoinUnderline")));
        StyleConstants.setItalic(s, parseBoolean(VariableStore.properties.getProperty("fontJoinItalic")));

        //Timestamp
        s = doc.addStyle("timestamp", regular);
        // Timestamps change only the colour, to gray, and keep everything else from regular.
        StyleConstants.setForeground(s, Color.gray);

        urlStyle = doc.addStyle("url", regular);
        StyleConstants.setForeground(urlStyle, parseColor(VariableStore.properties.getProperty("fontURLColor")));
        StyleConstants.setBold(urlStyle, parseBoolean(VariableStore.properties.getProperty("fontURLBold")));
        StyleConstants.setUnderline(urlStyle, parseBoolean(VariableStore.properties.getProperty("fontURLUnderline")));
        StyleConstants.setItalic(urlStyle, parseBoolean(VariableStore.properties.getProperty("fontURLItalic")));

        //Part
        s = doc.addStyle("part", regular);
        StyleConstants.setForeground(s, parseColor(VariableStore.properties.getProperty("fontPartColor")));
        StyleConstants.setBold(s, parseBoolean(VariableStore.properties.getProperty("fontPartBold")));
        StyleConstants.setUnderline(s, parseBoolean(VariableStore.properties.getProperty("fontPartUnderline")));
        StyleConstants.setItalic(s, parseBoolean(VariableStore.properties.getProperty("fontPartItalic")));

        //Me
        s = doc.addStyle("me", regular);
        StyleConstants.setForeground(s, parseColor(VariableStore.properties.getProperty("fontMeColor")));
        StyleConstants.setBold(s, parseBoolean(VariableStore.properties.getProperty("fontMeBold")));
        StyleConstants.setUnderline(s, parseBoolean(VariableStore.properties.getProperty("fontMeUnderline")));
        StyleConstants.setItalic(s, parseBoolean(VariableStore.properties.getProperty("fontMeItalic")));
    }

    /**
     * Paints this component.
     * 
     * @param g graphics context to paint with.
     */
    public void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;

        if (antiAlias)
        {
            // Hints are set before super paints, so the text drawing uses them; when antiAlias is
            // off, the default hints apply.
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        }
        
        super.paintComponent(g2);
    }

    /**
     * Parses the text and returns a boolean value.
     *
     * @param s text to parse.
     * @return  boolean value.
     */
    private boolean parseBoolean(String s)
    {
        // Null or any value other than "true", ignoring case, gives false.
        if (s==null)
        {
            return false;
        }
        return s.equalsIgnoreCase("true");
    }

    /**
     * Expects three whitespace-separated decimal values, "r g b"; extra tokens are ignored, and
     * null, too few tokens, non-numbers or values outside 0 to 255 all give black, for example
     * "255 0 0" gives red.
     */
    private Color parseColor(String c)
    {
        try
        {
            StringTokenizer tokenizer = new StringTokenizer(c);
            int r = Integer.parseInt(tokenizer.nextToken());
            int g = Integer.parseInt(tokenizer.nextToken());
            int b = Integer.parseInt(tokenizer.nextToken());
            return new Color(r,g,b);
        }
        catch (Exception ex)
        {
            return Color.black;
        }
    }
}
