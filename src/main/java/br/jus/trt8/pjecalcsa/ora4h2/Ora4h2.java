/*
 * Converts each source script with a new Ora4h2SQLParse and writes all output, in argument order,
 * to one UTF-8 target. The source path picks the input charset and the ignoreFirstReading flag.
 */
package br.jus.trt8.pjecalcsa.ora4h2;

import br.jus.trt8.pjecalcsa.ora4h2.parse.Ora4h2ParseException;
import br.jus.trt8.pjecalcsa.ora4h2.parse.Ora4h2SQLParse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Script converter from Oracle to H2. The first argument is the target file,
 * the others are the source scripts.
 */
public class Ora4h2
{
  public void execute(Reader reader, Writer writer, boolean ignoreFirstReading)
      throws Ora4h2ParseException
  {
    // A new parser is made per call, so no parse state carries from one source to the next.
    Ora4h2SQLParse parse = new Ora4h2SQLParse();
    parse.eval(reader, writer, ignoreFirstReading);
  }

  public void execute(File target, File... sources) throws Exception
  {
    Writer writer = null;

    try
    {
      // FileOutputStream creates or truncates the target, so its earlier contents are lost even if
      // a source later fails.
      writer = new OutputStreamWriter(new FileOutputStream(target),
          Charset.forName("UTF-8"));
      for (File source : sources)
      {
        Reader reader = null;
        try
        {
          // Checked in order: a path with GeracaoDoEsquema is read as ISO-8859-1, one with TBTODAS
          // as UTF-8 with ignoreFirstReading set, and any other as UTF-8. A path with both names
          // takes the first branch.
          if (source.getAbsolutePath().contains("GeracaoDoEsquema"))
          {
            reader = new InputStreamReader(new FileInputStream(source),
                Charset.forName("ISO-8859-1"));
            execute(reader, writer, false);
          }
          else if (source.getAbsolutePath().contains("TBTODAS"))
          {
            reader = new InputStreamReader(new FileInputStream(source),
                Charset.forName("UTF-8"));
            execute(reader, writer, true);
          }
          else
          {
            reader = new InputStreamReader(new FileInputStream(source),
                Charset.forName("UTF-8"));
            execute(reader, writer, false);
          }
        } finally
        {
          // Each reader is closed after its own parse, even on failure, while the shared writer
          // stays open for later sources.
          if (reader != null)
          {
            reader.close();
          }
        }
      }
    } finally
    {
      if (writer != null)
      {
        writer.close();
      }
    }
  }

  public static void main(String[] args) throws Exception
  {
    System.out.println("");
    System.out.println("   EXECUTANDO CONVERSAO DE SCRIPT");
    System.out.println("");

    if (args.length > 0)
    {
      File target = new File(args[0]);

      // With only a target argument this array is empty and the target becomes an empty file.
      File[] sources = new File[args.length - 1];

      for (int i = 0; i < sources.length; i++)
      {
        sources[i] = new File(args[i + 1]);
      }

      Ora4h2 ora4h2 = new Ora4h2();
      ora4h2.execute(target, sources);
    }
  }
}
