/*
 * Lets tests drive the program without a user. responder runs a daemon thread that waits for each
 * showing JDialog, answers it on the event thread, then waits for it to close before using the
 * next answer, and collects option-pane messages for the caller. procurar walks a component tree
 * depth-first for the first component of a type. esperar polls for a file the program writes.
 * iniciarProcesso runs this class's main, which arms one OK answer and then calls Lancador.main,
 * in a child JVM.
 */
package br.jus.trt8.pjecalcsa;

import br.jus.trt8.pjecalcsa.container.Lancador;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * What the tests do in place of the user: answer the program's dialogs, wait for the files it
 * writes and start it in a process of its own.
 */
public class Auxiliar
{
	/**
	 * Tests compare browser URL files and the Mac start page against this exact string, and fetch
	 * it to check the served page.
	 */
	public static final String SITE = "http://localhost:9257/pjecalc";

	/**
	 * Answers the next dialogs, one answer each, from another thread: a JOptionPane takes the
	 * answer as its value, a file chooser approves the answer when it is a File and cancels
	 * otherwise. Returns the messages of the option panes answered.
	 */
	public static List<String> responder(final Object... respostas)
	{
		// Synchronized because the answering thread adds to it while the caller may already be
		// reading it.
		final List<String> mensagens = Collections.synchronizedList(new ArrayList<String>());
		final Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					for (final Object resposta : respostas)
					{
						// Takes the first JDialog found showing, so the wait further down is what
						// keeps a dialog that was just answered from being picked again.
						final JDialog dialogo = esperarDialogo();
						// Swing components are touched only on the event dispatch thread, and
						// invokeAndWait makes the answer land before the closing poll starts.
						SwingUtilities.invokeAndWait(new Runnable()
						{
							public void run()
							{
								final JFileChooser chooser = procurar(dialogo, JFileChooser.class);
								if (chooser == null)
								{
									// A dialog with neither component gives null here, and the
									// exception comes out of invokeAndWait and ends the loop at
									// the catch below, leaving the remaining answers unused.
									final JOptionPane painel = procurar(dialogo, JOptionPane.class);
									mensagens.add(String.valueOf(painel.getMessage()));
									System.out.println(painel.getMessage());
									// Setting the value closes a JOptionPane's dialog and becomes
									// what showConfirmDialog and similar calls return, so
									// YES_OPTION here answers yes.
									painel.setValue(resposta);
								}
								else if (resposta instanceof File)
								{
									// approveSelection closes the chooser as approved. Any answer
									// that is not a File, such as null, goes to the cancel branch,
									// so callers pass null to dismiss a chooser.
									chooser.setSelectedFile((File) resposta);
									chooser.approveSelection();
								}
								else
								{
									chooser.cancelSelection();
								}
							}
						});
						// Without this wait, the next esperarDialogo could return this same dialog
						// while it is still closing.
						while (dialogo.isShowing())
						{
							Thread.sleep(50);
						}
					}
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		// Daemon, so a thread still waiting for a dialog that never appears does not keep the test
		// or child JVM alive.
		thread.setDaemon(true);
		thread.start();
		return mensagens;
	}

	/**
	 * Polls every 50 ms with no time limit. Window.getWindows also lists hidden windows, so
	 * isShowing keeps only one that is on screen.
	 */
	private static JDialog esperarDialogo() throws InterruptedException
	{
		while (true)
		{
			for (final Window janela : Window.getWindows())
			{
				if (janela instanceof JDialog && janela.isShowing())
				{
					return (JDialog) janela;
				}
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Depth-first in child order, returning the first match or null. The container passed in is
	 * never tested itself, and a matching container is returned without searching inside it.
	 */
	public static <T> T procurar(final Container container, final Class<T> tipo)
	{
		for (final Component componente : container.getComponents())
		{
			if (tipo.isInstance(componente))
			{
				return tipo.cast(componente);
			}
			if (componente instanceof Container)
			{
				final T achado = procurar((Container) componente, tipo);
				if (achado != null)
				{
					return achado;
				}
			}
		}
		return null;
	}

	/**
	 * Waits up to 30 seconds for the file and returns its text, trimmed.
	 */
	public static String esperar(final File arquivo) throws Exception
	{
		// 300 polls of 100 ms make the 30 seconds. If the file never appears the loop just ends,
		// and readAllBytes then throws NoSuchFileException.
		for (int i = 0; i < 300 && !arquivo.exists(); i++)
		{
			Thread.sleep(100);
		}
		return new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8).trim();
	}

	/**
	 * Starts the launcher in a JVM of its own from the folder, answering OK to its first dialog,
	 * and waits for its end. Its output goes to saida.log in the folder.
	 */
	public static Process iniciarProcesso(final File pasta, final String... opcoesJvm) throws Exception
	{
		final List<String> comando = new ArrayList<String>();
		// Uses the same Java installation and classpath as the test JVM, so the child can load
		// this class and the launcher. The JVM options go before -cp, so they reach the child JVM
		// rather than main.
		comando.add(System.getProperty("java.home") + "/bin/java");
		Collections.addAll(comando, opcoesJvm);
		Collections.addAll(comando, "-cp", System.getProperty("java.class.path"), Auxiliar.class.getName());
		// The folder is the child's working directory, so the launcher's relative paths resolve
		// inside it. stdout and stderr both land in saida.log.
		final Process processo = new ProcessBuilder(comando).directory(pasta).redirectErrorStream(true)
				.redirectOutput(new File(pasta, "saida.log")).start();
		// A child still running after 60 seconds is destroyed, and the Process is returned either
		// way.
		if (!processo.waitFor(60, TimeUnit.SECONDS))
		{
			processo.destroy();
		}
		return processo;
	}

	/**
	 * The answering thread is started before Lancador.main. Because it polls with no limit, a
	 * dialog that appears late is still answered.
	 */
	public static void main(final String[] args) throws Exception
	{
		responder(JOptionPane.OK_OPTION);
		Lancador.main(args);
	}
}
