/*
 * Starts the app: main records the working directory as the install path, sets the port and site
 * URL, checks that the H2 database exists, turns a pending persistence file into the real one, and
 * then either reuses a running instance or boots Tomcat with a tray icon or fallback window. The
 * static PORTA_HTTP_EM_USO and SITE are shared with TrocadorConfig, Bandeja and Janela and stay
 * null and empty until configurarVariaveisBase runs, so that step must come before any use.
 * abrirSite picks the bundled browser for the current OS and launches it with SITE.
 */
package br.jus.trt8.pjecalcsa.container;

import br.jus.trt8.pjecalcsa.desinstalar.Desinstalador;
import br.jus.trt8.pjecalcsa.ora4h2.parse.PersistenceParse;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.SplashScreen;
import java.awt.SystemTray;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.net.URISyntaxException;
import java.util.List;

import javax.swing.JOptionPane;

public class Lancador {

	/**
	 * getPastaInstalacao() is concatenated without a separator here and in obterNavegador.
	 */
	private static final String CAMINHO_RELATIVO_BANCO = ".dados"+File.separator+"pjecalc.h2.db";

	/**
	 * Null until configurarVariaveisBase copies PORTA_HTTP into it.
	 */
	public static Integer PORTA_HTTP_EM_USO=null;

	public static final Integer PORTA_HTTP = 9257;

	public static String SITE="";

	public static String PERSISTENCE_TMP_FILE="tomcat/webapps/pjecalc/WEB-INF/classes/META-INF/persistence.xml.tmp";

	public static void main(String[] args) throws Exception {
		msg("Caminho da instalacao : "+new File("").getAbsolutePath());

		// Published as a system property before Tomcat starts, so code in the same JVM can read
		// it.
		System.setProperty("caminho.instalacao", new File("").getAbsolutePath());

		msg("Configurando variaveis basicas.");
		configurarVariaveisBase();

		msg("Validando a existencia do banco H2.");
		validarPastaInstalador();

		msg("Iniciando a aplicacao.");
		iniciarAplicacao();

		msg("Fim.");
	}

	private static void configurarVariaveisBase() 
	{
		msg("Buscando porta HTTP.");
		PORTA_HTTP_EM_USO=PORTA_HTTP;

		msg("Buscando url correta.");
		SITE="http://localhost:"+PORTA_HTTP_EM_USO+"/pjecalc";

		msg("Porta HTTP: "+PORTA_HTTP_EM_USO);
		msg("URL HTTP: "+SITE);

		if(OSValidator.isMac())
		{
			configurarQtWebNoMac();
		}
	}

	private static void configurarQtWebNoMac()
	{
		int indexPaginaInicial = -1;
		
		final String arquivoConfigQtWebMac=obterNavegador()+
				File.separator+"Contents"+
				File.separator+"MacOS"+
				File.separator+"QtWebSettings"+
				File.separator+"QtWeb.NET"+
				File.separator+"QtWeb Internet Browser.ini";
		
		final List<String> linhas = TrocadorConfig.lerArquivo(arquivoConfigQtWebMac);
		
		for (final String linha : linhas) 
		{
			// Only the first line starting with home= is replaced; if none exists, or the file
			// could not be read and the list is empty, nothing is written.
			if(linha.startsWith("home="))
			{
				indexPaginaInicial = linhas.indexOf(linha);
				break;
			}
		}
		if(indexPaginaInicial != -1){
			final String novaLinha = "home="+SITE;
			linhas.set(indexPaginaInicial, novaLinha);
			TrocadorConfig.salvarArquivo(linhas, arquivoConfigQtWebMac);
		}

	}

	private static void msg(final String msg) {
		System.out.println("[TRT8] "+msg);
	}

	private static void validarPastaInstalador() throws Exception 
	{
		final File file = new File(getURLBanco());
		if (file.exists() == false) 
		{
			final StringBuilder msg = new StringBuilder();
			msg.append("O banco de dados não foi encontrado para o atual usuário (");
			msg.append(System.getProperty("user.name"));
			msg.append(").\n\n");
			msg.append("Possíveis soluções: \n");
			msg.append("- Tente executar com o usuário do ");
			msg.append(System.getProperty("os.name"));
			msg.append(", com o qual você realizou a instalação deste aplicativo.\n");
			msg.append("- Tente reinstalar este aplicativo.");
			JOptionPane.showMessageDialog(null, msg.toString(), "Erro", JOptionPane.ERROR_MESSAGE);
			// Ends the process here, so the branch below runs only when the database file exists.
			System.exit(Desinstalador.FALHA);
		} 
		else 
		{
			final String userDir = System.getProperty("user.dir");
			final File persistenceTmpFile = new File(userDir + File.separator + PERSISTENCE_TMP_FILE);

			// A .tmp persistence file is processed once and then deleted, so later starts skip
			// this block.
			if (persistenceTmpFile.exists()) 
			{
				final String persistenceFileName = persistenceTmpFile.getAbsolutePath();
				// Dropping the last four characters removes .tmp, giving the path of
				// persistence.xml.
				final File persistenceFile = new File(persistenceFileName.substring(0, persistenceFileName.length() - 4));

				final String url = "jdbc:h2:"+CAMINHO_RELATIVO_BANCO.replaceAll("\\\\", "/");
				// Example: jdbc:h2:.dados/pjecalc.h2.db minus its last six characters, .h2.db, is
				// jdbc:h2:.dados/pjecalc; the replaceAll before it turns Windows backslashes into
				// slashes.
				final PersistenceParse parse = new PersistenceParse(url.substring(0, url.length() - 6));

				final FileReader reader = new FileReader(persistenceTmpFile);
				final FileWriter writer = new FileWriter(persistenceFile);

				parse.eval(reader, writer, false);

				reader.close();
				writer.close();
				persistenceTmpFile.delete();
			}
		}
	}
	
	public static String getURLBanco() {
		return Desinstalador.getPastaInstalacao()+CAMINHO_RELATIVO_BANCO;
	}

	private static void iniciarAplicacao() throws Exception, IOException, AWTException, URISyntaxException {
		try {
			// se a porta ja responde, uma instancia anterior ainda esta ativa
			new Socket("localhost", PORTA_HTTP_EM_USO).close();

			int escolhaDoUsuario = JOptionPane.showConfirmDialog(null, 
					"O PJe-Calc Cidadão aberto da última vez não foi encerrado completamente.\n\n" +
							"Se clicar em \"Sim\", você continuará usando o mesmo PJe-Calc Cidadão de antes.\n" +
							"Se deseja efetivamente reiniciar, clique em \"Não\" e encerre o serviço ativo na barra de tarefas do sistema operacional. Somente depois, inicie novamente.", "Confirmação", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (escolhaDoUsuario == JOptionPane.YES_OPTION) {
				abrirSite();
			} else {
				System.exit(Desinstalador.FALHA);
			}

		} catch (Exception e) {
			// Reached when the connection fails or anything else in the try throws; the splash is
			// fetched before Tomcat starts and closed only once the UI is up.
			SplashScreen s = SplashScreen.getSplashScreen();

			TomCat tomCat = new TomCat("tomcat");
			tomCat.startTomcat();
			// The tray needs both tray and desktop support; otherwise the plain window takes its
			// place.
			if (SystemTray.isSupported() && Desktop.isDesktopSupported()) {
				Bandeja bandeja = new Bandeja();
				bandeja.adicionar(tomCat);

				abrirSite();
			} else {
				new Janela(tomCat);
			}

			if (s != null) {
				s.close();
			}
		}
	}

	static void abrirSite() {

		
		// Browser path and URL, passed as separate arguments.
		final String navegador = obterNavegador();

		if (OSValidator.isWindows()) 
		{
			Janela.executarComandos(navegador, SITE);
		} 
		else if (OSValidator.isMac()) 
		{
			final String executavel = navegador+
					File.separator+"Contents"+
					File.separator+"MacOS"+
					File.separator+"QtWeb";
			
			// chmod makes the bundle's inner executable runnable before open launches the bundle
			// with SITE as its argument.
			Janela.executarComandos("chmod", "755", executavel);
			Janela.executarComandos("open", navegador, SITE);
		}
		else
		{
			Janela.executarComandos(navegador, SITE);
		}
	}
	
	private static String obterNavegador()
	{
		// The browser lives under navegador in the install folder, in one subfolder per OS:
		// windows, mac, otherwise linux.
		String navegador = Desinstalador.getPastaInstalacao()+"navegador"+File.separator;
		
		if (OSValidator.isWindows()) 
		{
			navegador+="windows"+File.separator+"FirefoxPortable.exe";
		} 
		else if (OSValidator.isMac()) 
		{
			navegador+="mac"+File.separator+"FirefoxPortable.app";
		}
		else
		{
			navegador+="linux"+File.separator+"Firefox-45.0.1-x86_64.AppImage";
		}
		
		return navegador;
	}

}
