/*
 * Splits a protocol line of the form [:prefix] command [parameters] into its parts, and can
 * rebuild a single line from them. The one-argument constructor URL-decodes the text and passes it
 * to processMessage, while the three-argument constructor stores ready parts. The parameter string
 * is split only on the first getParameter or getParameterCount call, and is then cleared. So
 * toRawLine includes the parameters only if neither of those methods has been called yet.
 */
package com.bp.gccc;

import java.net.URLDecoder;
import java.util.Vector;

public class MessageProcessor
{
    String prefix;
    String command;
    String parameterString;

    private Vector parameters = new Vector();

    public MessageProcessor(String msg)
    {
        try
        {
            // If decoding fails, the exception is ignored and the undecoded text is parsed
            // instead.
            msg = URLDecoder.decode(msg, "US-ASCII");
        } catch (Exception e)
        {}
        processMessage(msg);
    }

    public MessageProcessor(String prefix, String command,
            String parameterString)
    {
        this.prefix = prefix;
        this.command = command;
        this.parameterString = parameterString;
    }

    public final String getParameter(final int tokenIndex)
    {
        if (parameterString != null)
        {
            processParameters();
        }
        // An index at or beyond getParameterCount() makes Vector.elementAt throw
        // ArrayIndexOutOfBoundsException.
        return (String) parameters.elementAt(tokenIndex);
    }

    public final int getParameterCount()
    {
        if (parameterString != null)
        {
            processParameters();
        }
        return parameters.size();
    }

    public final String toRawLine()
    {
        StringBuffer stringbuffer = new StringBuffer();
        if (prefix != null && prefix.length() > 0)
        {
            stringbuffer.append(prefix);
            stringbuffer.append(' ');
        }
        stringbuffer.append(command);
        if (parameterString != null && parameterString.length() > 0)
        {
            stringbuffer.append(' ');
            stringbuffer.append(parameterString);
        }

        String s = stringbuffer.toString();
        // Line breaks become spaces, so the result always stays one line.
        if (s.indexOf('\n') != -1)
        {
            s = s.replace('\n', ' ');
        }
        return s;
    }

    /**
     * a message without prefix, or with a dotted prefix lacking '!', counts
     * as coming from the server
     */
    public final boolean isFromServer()
    {
        if (prefix != null)
        {
            // For example, a prefix of irc.example.net counts as the server, while nick!user@host
            // or a name without a dot does not.
            if (prefix.indexOf(".") == -1 || prefix.indexOf("!") != -1)
            {
                return false;
            }
        }
        return true;
    }

    public final void processMessage(String msg)
    {
        if (msg.startsWith(":"))
        {
            final int i = msg.indexOf(' ');
            prefix = msg.substring(1, i);
            msg = msg.substring(i + 1);
        } else
        {
            prefix = null;
        }
        final int j = msg.indexOf(' ');
        if (j != -1)
        {
            parameterString = msg.substring(j + 1);
            msg = msg.substring(0, j);
        }
        command = msg;
    }

    /**
     * splits the parameter string at spaces; a parameter starting with ':'
     * takes the rest of the line
     */
    private final void processParameters()
    {
        parameters = new Vector();
        String token = parameterString;

        // Example: "#x :hi there" yields "#x" and "hi there". Two spaces in a row yield an empty
        // parameter between them, and a trailing space adds nothing.
        while (token.length() > 0)
        {
            if (token.startsWith(":"))
            {
                parameters.addElement(token.substring(1));
                token = "";
            } else
            {
                final int i = token.indexOf(' ');

                if (i == -1)
                {
                    parameters.addElement(token);
                    token = "";
                } else
                {
                    parameters.addElement(token.substring(0, i));
                    token = token.substring(i + 1);
                }
            }
        }
        parameterString = null;
    }
}
