package br.jus.trt8.pjecalcsa.ora4h2.parse;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Base class for parsers that read from a tape over a reader. Invoke eval to
 * initiate the parse; helpers test the end of input, match characters and
 * patterns, keep a balance counter and store terms in outBuffer.
 */
public abstract class Ora4h2ReaderParse
{
  protected Reader in;
  protected Writer out;

  protected StringBuilder outBuffer;
  private int balance;

  private Tape tape;

  /**
   * Method for evaluating
   */
  public void eval(Reader in, Writer out, boolean ignoreFirstReading) throws Ora4h2ParseException
  {
    try
    {
      init(in, out, ignoreFirstReading);
      eval();
    } catch (Exception e)
    {
      // Every failure, including I/O, is rethrown as Ora4h2ParseException carrying only the
      // message text.
      throw new Ora4h2ParseException(e.getMessage());
    }
  }

  protected abstract void eval() throws Ora4h2ParseException;

  protected void init(Reader in, Writer out, boolean ignoreFirstReading) throws IOException
  {
    this.in = in;
    this.out = out;
    // Each eval builds a new tape and clears outBuffer, so nothing carries over between calls.
    this.tape = new Tape(this.in, 32, ignoreFirstReading);
    clearOutBuffer();
  }

  /**
   * Tests if the input has ended or the top does not match the pattern ER
   */
  protected boolean notEndAndNotMatchER(String er)
  {
    return !notEndAndMatchER(er);
  }

  /**
   * I have not reached the end of the input and a matching pattern
   */
  protected boolean notEndAndMatchER(String er)
  {
    if (!end())
    {
      if (matchER(er))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * I have not reached the end of the input and the top does not match some
   * of the characters
   */
  protected boolean notEndAndNotMatch(char... cs)
  {
    if (!end())
    {
      for (char c : cs)
      {
        if (!match(c))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * I have not reached the end of the input and match any of the characters
   */
  protected boolean notEndAndMatch(char... cs)
  {
    if (!end())
    {
      for (char c : cs)
      {
        if (match(c))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Matches str one character at a time, advancing the tape on each hit. On a mismatch it calls
   * skipTo(0) and returns false. An empty str returns true without reading.
   */
  protected boolean notEndAndMatch(String str) throws IOException
  {
    for (int i = 0; i < str.length(); i++)
    {
      char c = str.charAt(i);

      if (!notEndAndMatch(c))
      {
        skipTo(0);
        return false;
      }
      read();
    }

    return true;
  }

  /**
   * You have not reached the end of the input
   */
  protected boolean notEnd()
  {
    return !end();
  }

  /**
   * You have reached the end of the input
   */
  protected boolean end()
  {
    return tape.isEmpty();
  }

  /**
   * Tests if the top matches the character
   */
  protected boolean match(char c)
  {
    return top() == c;
  }

  /**
   * Tests if the top matches the pattern
   */
  protected boolean matchER(String er)
  {
    // The top becomes a one-character string and matches() must cover it whole, so er describes a
    // single character, e.g. "[0-9]".
    return (top() + "").matches(er);
  }

  /**
   * Discard without the top
   */
  protected void discardWithoutTop() throws IOException
  {
    tape.flush(false);
  }

  /**
   * Discard include top
   */
  protected void discard() throws IOException
  {
    tape.flush(true);
  }

  /**
   * Consume all without adding top
   */
  protected void consumeWithoutTop() throws IOException
  {
    // The consume methods write the text read so far to out before flushing. The discard methods
    // flush without writing.
    out.write(tape.stringRead());
    tape.flush(false);
  }

  /**
   * Consume include top
   */
  protected void consume() throws IOException
  {
    out.write(tape.stringRead());
    tape.flush(true);
  }

  protected char top()
  {
    return (char) tape.top();
  }

  private int read() throws IOException
  {
    return tape.read();
  }

  private void skipTo(int position)
  {
    tape.skipTo(position);
  }

  /**
   * Appends the top to the output buffer
   */
  protected void consumeOutBuffer()
  {
    // Copies the top into outBuffer without advancing the tape.
    outBuffer.append(top());
  }

  /**
   * Clear the buffer
   */
  protected void clearOutBuffer()
  {
    outBuffer = new StringBuilder();
  }

  /**
   * Returns the entire contents of the buffer
   */
  protected String getOutBuffer()
  {
    return outBuffer.toString();
  }

  /**
   * initiates the balance
   */
  protected void startBalance()
  {
    // After startBalance the counter is zero. isBalanced holds only when increments equal
    // decrements since then, e.g. two increments and one decrement leave 1.
    balance = 0;
  }

  /**
   * Decrements the balance
   */
  protected void decBalance()
  {
    balance--;
  }

  /**
   * Increments the balance
   */
  protected void incBalance()
  {
    balance++;
  }

  /**
   * Test if not balance
   */
  protected boolean isNotBalanced()
  {
    return !isBalanced();
  }

  /**
   * Test if balance
   */
  protected boolean isBalanced()
  {
    return balance == 0;
  }

  protected void show()
  {
    tape.show();
  }
}
