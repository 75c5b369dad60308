package com.mivorio.dev265723.app277530;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reader that passes each input character through EntityParseState. Characters held back while a
 * sequence is buffered come out later from outputBuffer, so one read() may consume several input
 * characters.
 */
public final class EntityFilterReader
    extends FilterReader
{
    private TextBuffer                      entityBuffer;
    private TextBuffer                      outputBuffer;
    private EntityParseState                state;

    /**
     * Creates a new instance of EntityFilterReader wrapping the specified stream.
     *
     * @param in  The source stream to be filtered.
     */
    public EntityFilterReader(Reader in)
    {
        super(in);

        state = EntityParseState.NORMAL;
        entityBuffer = new TextBuffer(32);
        outputBuffer = new TextBuffer(32);
    }

    /**
     * Reads the next character from the stream.
     *
     * @return The next character from the stream.
     */
    @Override
    public final int read()
        throws IOException
    {
        int ch = 0;

        do
        {
            // If we are flushing the contents of the output buffer then pass out the 
            // next pending character and keep flushing until the buffer is empty.
            if (state == EntityParseState.FLUSHING_WITHIN_AMP)
            {
                // Special handling if only have one char...
                if (outputBuffer.length == 1)
                {
                    if (outputBuffer.peekFirst() == '&')
                    {
                        state = EntityParseState.IN_AMP;
                    }
                    else
                    {
                        return outputBuffer.removeFirst();    // No amp - flush the single char
                    }
                }
                else
                    if (outputBuffer.length > 0)
                    {
                        return outputBuffer.removeFirst();
                    }
                    else
                        state = EntityParseState.NORMAL;
            }
            else
                if (state == EntityParseState.FLUSHING)
                {
                    if (outputBuffer.length > 0)
                    {
                        return outputBuffer.removeFirst();
                    }
                    else
                        state = EntityParseState.NORMAL;
                }

            // Reached only when no buffered character was returned above.
            ch = in.read();

            if (ch != -1)
            {
                state = state.next((char)ch, entityBuffer, outputBuffer);
            }
            else
            {
                // Input ended while inside an entity
                if (state.isInEntity())
                {
                    EntityParseState.flushEntity(outputBuffer);
                }

                // Pending output is drained through FLUSHING on the next loop passes, so -1 is
                // returned only after outputBuffer is empty.
                state = outputBuffer.length > 0 ? EntityParseState.FLUSHING : EntityParseState.NORMAL;
            }
        }
        while (state == EntityParseState.FLUSHING || state == EntityParseState.FLUSHING_WITHIN_AMP || state.isBuffering());

        // The raw input character, or -1 at end of input.
        return ch;
    }

    /**
     * Reads "len" characters from the stream into the "cbuf" array, starting
     * at offset "off". Returns the number of characters read, or -1 if none.
     *
     * @throws  IOException  if an I/O error occurs
     */
    @Override
    public final int read(char cbuf[], int off, int len)
        throws IOException
    {
        // nread is an index into cbuf, not a count; the count is nread - off.
        int nread = off;
        int end = off + len;

        while (nread < end)
        {
            int ch = read();

            if (ch != -1)
            {
                cbuf[nread++] = (char)ch;
            }
            else
            {
                break;
            }
        }

        int nchars = nread - off;

        // -1 when nothing was stored for a non-zero len; 0 for a len of 0.
        return (nchars > 0 || len == 0) ? nchars : -1;
    }

}
