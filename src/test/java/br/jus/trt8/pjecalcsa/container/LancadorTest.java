/*
 * Starts the launcher once for the whole class, in this JVM and from the project folder, so every
 * test shares one Tomcat, one tray icon and one H2 database. Tests act as the user through the
 * tray's popup menu and Auxiliar.responder. They learn that a browser was opened from
 * URL_NAVEGADOR, which they delete first and then wait for. JUnit fixes no test order, and the
 * save and restore tests change rows in the shared database.
 */
package br.jus.trt8.pjecalcsa.container;

import static br.jus.trt8.pjecalcsa.Auxiliar.SITE;
import static br.jus.trt8.pjecalcsa.Auxiliar.esperar;
import static br.jus.trt8.pjecalcsa.Auxiliar.responder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.jus.trt8.pjecalcsa.Auxiliar;
import br.jus.trt8.pjecalcsa.database.H2Dump;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The launcher started in this JVM from the tests' installation folder, with a tray on the display.
 */
public class LancadorTest
{
	/**
	 * The launcher writes the address here when it opens the browser. Tests delete the file before
	 * acting, so its reappearance proves a new open.
	 */
	private static final File URL_NAVEGADOR = new File("navegador/linux/url.txt");

	@BeforeClass
	public static void iniciar() throws Exception
	{
		// Deleted before the launch, so the first test sees the URL written by this start and not
		// by an earlier run.
		URL_NAVEGADOR.delete();
		Lancador.main(new String[0]);
	}

	@Test
	public void iniciaTomcatBandejaENavegador() throws Exception
	{
		final String meta = "tomcat/webapps/pjecalc/WEB-INF/classes/META-INF/";
		assertFalse(new File(meta + "persistence.xml.tmp").exists());
		assertTrue(esperar(new File(meta + "persistence.xml")).contains("value=\"jdbc:h2:.dados/pjecalc\""));
		// Fetching SITE proves Tomcat answers. With \A as the delimiter, next() returns the whole
		// page as one token.
		assertTrue(new Scanner(new URL(SITE).openStream(), "UTF-8").useDelimiter("\\A").next().contains("<h1>PjeCalc</h1>"));
		// clicar depends on this single icon, because it always takes index 0.
		assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
		assertEquals(SITE, esperar(URL_NAVEGADOR));
	}

	@Test
	public void segundoInicioAbreNavegadorAoConfirmar() throws Exception
	{
		URL_NAVEGADOR.delete();
		// Armed before the second start, whose first dialog reports that the previous run was not
		// closed. Answering yes must lead to the browser opening again.
		final List<String> mensagens = responder(JOptionPane.YES_OPTION);
		Lancador.main(new String[0]);
		assertTrue(mensagens.get(0).startsWith("O PJe-Calc Cidadão aberto da última vez não foi encerrado"));
		assertEquals(SITE, esperar(URL_NAVEGADOR));
	}

	@Test
	public void iniciarProjetosDaBandejaEBotaoDaJanelaAbremNavegador() throws Exception
	{
		URL_NAVEGADOR.delete();
		clicar("Iniciar Projetos");
		assertEquals(SITE, esperar(URL_NAVEGADOR));

		URL_NAVEGADOR.delete();
		// The first JButton found depth-first in the new window must be the open button.
		final Janela janela = new Janela(new TomCat("tomcat"));
		final JButton abrir = Auxiliar.procurar(janela, JButton.class);
		assertEquals("Abrir o PjeCalc", abrir.getText());
		// doClick runs on the event thread, as a real click would, and must write the URL file
		// again.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				abrir.doClick();
			}
		});
		assertEquals(SITE, esperar(URL_NAVEGADOR));
		janela.dispose();
	}

	@Test
	public void salvarTudoGravaSoAsInsercoesListadasNaOrdem() throws Exception
	{
		final List<String> mensagens = clicar("Salvar Tudo", JOptionPane.OK_OPTION);
		assertTrue(mensagens.get(0).endsWith("Arquivo salvo em: " + H2Dump.ARQUIVO_DUMP_SQL));
		assertEquals("INSERT INTO PUBLIC.PL_INDICE(ID, NOME) VALUES(1, 'IPCA-E'),(2, 'TR');\n"
				+ "INSERT INTO PUBLIC.PJ_CALCULO(ID, NOME, ID_INDICE) VALUES(1, STRINGDECODE('C\\u00e1lculo de Ana'), 1),"
				+ "(2, STRINGDECODE('C\\u00e1lculo de Bruno'), 2);", esperar(new File(H2Dump.ARQUIVO_DUMP_SQL)));
	}

	@Test
	public void restaurarTudoDevolveAsLinhasDoArquivoEscolhido() throws Exception
	{
		clicar("Salvar Tudo", JOptionPane.OK_OPTION);
		// Empties both tables, so only the restore can bring the rows back.
		executar("DELETE FROM PJ_CALCULO");
		executar("DELETE FROM PL_INDICE");

		// A null answer cancels the chooser, and the OK answers the dialog that follows.
		// Afterwards the table must still be empty.
		clicar("Restaurar Tudo", null, JOptionPane.OK_OPTION);
		assertEquals(Arrays.asList(), consultar("SELECT NOME FROM PL_INDICE"));

		// Choosing the dump just saved brings back both tables with their IDs, so ORDER BY ID
		// yields the saved order.
		clicar("Restaurar Tudo", new File(H2Dump.ARQUIVO_DUMP_SQL), JOptionPane.OK_OPTION);
		assertEquals(Arrays.asList("IPCA-E", "TR"), consultar("SELECT NOME FROM PL_INDICE ORDER BY ID"));
		assertEquals(Arrays.asList("Cálculo de Ana", "Cálculo de Bruno"), consultar("SELECT NOME FROM PJ_CALCULO ORDER BY ID"));
	}

	@Test
	public void restauracaoComComandoFalhoNaoGravaNenhumaLinha() throws Exception
	{
		// The first INSERT is valid and the second names a missing table. The error must name that
		// table, and PJ_RASCUNHO must keep only its Rascunho row, so the Novo row with ID 2 is not
		// kept either.
		final File arquivo = File.createTempFile("falho", ".sql");
		Files.write(arquivo.toPath(), Arrays.asList("INSERT INTO PUBLIC.PJ_RASCUNHO(ID, NOME) VALUES(2, 'Novo');",
				"INSERT INTO PUBLIC.PJ_INEXISTENTE(ID) VALUES(1);"));
		final List<String> mensagens = clicar("Restaurar Tudo", arquivo, JOptionPane.OK_OPTION);
		assertTrue(mensagens.get(0).contains("PJ_INEXISTENTE"));
		assertEquals(Arrays.asList("Rascunho"), consultar("SELECT NOME FROM PJ_RASCUNHO ORDER BY ID"));
	}

	/**
	 * Fires the tray menu item, as a click does, answering its dialogs.
	 */
	private static List<String> clicar(final String rotulo, final Object... respostas) throws Exception
	{
		// Always uses the first tray icon. The label must match exactly, and an unknown label
		// fails the test with AssertionError.
		final PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
		for (int i = 0; i < menu.getItemCount(); i++)
		{
			final MenuItem item = menu.getItem(i);
			if (rotulo.equals(item.getLabel()))
			{
				// Armed before dispatch, so the answering thread is already polling when the
				// action's first dialog appears.
				final List<String> mensagens = responder(respostas);
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, rotulo));
					}
				});
				return mensagens;
			}
		}
		throw new AssertionError("Sem o item " + rotulo);
	}

	/**
	 * Opens the pjecalc database under H2Dump.PASTA_DADOS beside the launcher's own connection.
	 * Each helper opens and closes its own connection, and JDBC's default auto-commit makes
	 * executar's changes visible at once.
	 */
	private static Connection conectar() throws Exception
	{
		return DriverManager.getConnection("jdbc:h2:" + H2Dump.PASTA_DADOS + "pjecalc", "pjecalc", "/pjecalc/");
	}

	private static void executar(final String sql) throws Exception
	{
		final Connection conexao = conectar();
		conexao.createStatement().execute(sql);
		conexao.close();
	}

	/**
	 * Returns the first column of each row as text, in the order the query gives, or an empty list
	 * when there are no rows.
	 */
	private static List<String> consultar(final String sql) throws Exception
	{
		final List<String> valores = new ArrayList<String>();
		final Connection conexao = conectar();
		final ResultSet rs = conexao.createStatement().executeQuery(sql);
		while (rs.next())
		{
			valores.add(rs.getString(1));
		}
		conexao.close();
		return valores;
	}
}
