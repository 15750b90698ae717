/*
 * Runs the launcher as a child process and checks the files it leaves behind, and also calls
 * TrocadorConfig directly in this JVM. Each process test gets a fresh TemporaryFolder as working
 * directory, holding only what the test creates. The port test changes the static
 * Lancador.PORTA_HTTP_EM_USO and the project's server.xml, and restores only the file afterwards.
 */
package br.jus.trt8.pjecalcsa.container;

import static br.jus.trt8.pjecalcsa.Auxiliar.SITE;
import static br.jus.trt8.pjecalcsa.Auxiliar.esperar;
import static br.jus.trt8.pjecalcsa.Auxiliar.iniciarProcesso;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher in a process of its own, started from a folder without a database, and the rewrite
 * of Tomcat's port.
 */
public class LancadorProcessoTest
{
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void semBancoMostraErroETerminaComStatus1() throws Exception
	{
		final Process processo = iniciarProcesso(pasta.getRoot());
		assertEquals(1, processo.exitValue());
		// The redirect has already created the log, so esperar here only decodes and trims it.
		assertTrue(esperar(new File(pasta.getRoot(), "saida.log")).contains("O banco de dados não foi encontrado"));
	}

	@Test
	public void noMacApontaPaginaInicialDoNavegadorParaOSite() throws Exception
	{
		// The folders mirror where the launcher looks, relative to its working directory, for the
		// Mac browser's settings. Only the home line may change, and the other lines and their
		// order must stay.
		final File ini = new File(pasta.newFolder("navegador", "mac", "FirefoxPortable.app", "Contents", "MacOS",
				"QtWebSettings", "QtWeb.NET"), "QtWeb Internet Browser.ini");
		Files.write(ini.toPath(), Arrays.asList("[General]", "home=about:blank", "zoom=1"));
		// Setting os.name on the child's command line makes OSValidator.isMac true there on any
		// host, so the Mac branch runs anywhere.
		iniciarProcesso(pasta.getRoot(), "-Dos.name=Mac OS X");
		assertEquals(Arrays.asList("[General]", "home=" + SITE, "zoom=1"), Files.readAllLines(ini.toPath()));
	}

	@Test
	public void trocaPortaDoConectorNoServerXml() throws Exception
	{
		// The path resolves against this JVM's working directory, so the test edits the real file.
		// Its bytes are saved here and written back in finally even when an assertion fails.
		final File serverXml = new File(TrocadorConfig.ARQUIVO_SERVER_XML);
		final byte[] original = Files.readAllBytes(serverXml.toPath());
		try
		{
			// This static value stays 9300 for any later test in the same JVM, since only the file
			// is restored.
			Lancador.PORTA_HTTP_EM_USO = 9300;
			TrocadorConfig.trocarPortaServidorWebNaoRural();
			// a second time, with no 9257 connector left, changes nothing
			TrocadorConfig.trocarPortaServidorWebNaoRural();
			final List<String> linhas = Files.readAllLines(serverXml.toPath());
			assertTrue(linhas.contains("<Connector port=\"9300\" protocol=\"HTTP/1.1\" connectionTimeout=\"20000\" />"));
			// The Server element must also carry port -1 after the two rewrites.
			assertTrue(linhas.contains("<Server port=\"-1\" shutdown=\"SHUTDOWN\">"));
		}
		finally
		{
			Files.write(serverXml.toPath(), original);
		}
	}
}
