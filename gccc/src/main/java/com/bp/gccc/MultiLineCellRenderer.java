package com.bp.gccc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.border.EtchedBorder;

/**
 * class to display multine list entries with word wrap
 */
public class MultiLineCellRenderer extends JTextArea implements
        ListCellRenderer
{
    /**
     * construcor
     */
    public MultiLineCellRenderer()
    {
        // One instance is reused for every cell; each call resets all the state it draws with.
        super();
    }

    /**
     * implementation of the ListCellRenderer interface method
     * 
     * @param list
     *            reference to the list displayed
     * @param value
     *            object to be displayed
     * @param index
     *            list index for this entry
     * @param isSelected
     *            flag showing if this is a selected list entry
     * @param cellHasFocus
     *            flag whether this cell is focused
     * @return self reference
     */
    public Component getListCellRendererComponent(final JList list,
            final Object value, final int index, final boolean isSelected,
            final boolean cellHasFocus)
    {
        if (isSelected)
        {
            setForeground(Color.white);
        } else
        {
            setForeground(Color.black);
        }
        setBorder(new EtchedBorder());
        // Word wrap plus the list's fixed 50 pixel cell height lets long bios span several lines.
        setText(value.toString());
        setEditable(false);
        setWrapStyleWord(true);
        setLineWrap(true);
        setFont(new Font("SansSerif", Font.PLAIN, 11));

        // White is used when not selected instead of the list background, so cells look the same
        // in every list.
        setBackground(isSelected ? list.getSelectionBackground() : Color.white);
        return this;
    }
}
