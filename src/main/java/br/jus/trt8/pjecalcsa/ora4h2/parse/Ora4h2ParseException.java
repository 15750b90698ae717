/*
 * Checked exception from the parser, carrying either a message or a wrapped throwable.
 */
package br.jus.trt8.pjecalcsa.ora4h2.parse;

public class Ora4h2ParseException extends Exception
{
	private static final long serialVersionUID = 1L;

public Ora4h2ParseException(String msg)
  {
    super(msg);
  }

  public Ora4h2ParseException(Throwable throwable)
  {
    super(throwable);
  }
}
