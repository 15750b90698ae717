/*
 * Reads and writes text files as lists of lines, used to repoint settings such as the Tomcat
 * server.xml connector port.
 */
package br.jus.trt8.pjecalcsa.container;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

public class TrocadorConfig {

	/**
	 * Resolved once when the class loads, from the working directory at that moment.
	 */
	public static final String ARQUIVO_SERVER_XML = System
			.getProperty("user.dir") + "/tomcat/conf/server.xml";

	/**
	 * Rewrites the server.xml connector line from PORTA_HTTP to PORTA_HTTP_EM_USO. salvarArquivo
	 * also trims every line of the file. Without that line the file is left untouched.
	 */
	public static void trocarPortaServidorWebNaoRural()
	{
		String linhaNova = "";
		final List<String> texto = lerArquivo(ARQUIVO_SERVER_XML);

		for (final String linha : texto) 
		{
			if (linha.contains("<Connector port=\"" + Lancador.PORTA_HTTP+ "\"")) 
			{

				linhaNova = linha;
				break;
			}
		}

		final int indexOf = texto.indexOf(linhaNova);
		if (indexOf < 0)
		{
			return;
		}
		// Example: a line with port="9257" gets every 9257 in it replaced by PORTA_HTTP_EM_USO; as
		// configurarVariaveisBase sets that equal to PORTA_HTTP, the text comes out the same.
		linhaNova = linhaNova.replace(String.valueOf(Lancador.PORTA_HTTP),String.valueOf(Lancador.PORTA_HTTP_EM_USO));
		texto.set(indexOf, linhaNova);

		salvarArquivo(texto, ARQUIVO_SERVER_XML);
	}

	public static List<String> lerArquivo(String arquivo) 
	{
		if (arquivo == null) 
		{
			new IllegalArgumentException("Arquivo de entrada para leitura não encontrado");
		}

		BufferedReader in = null;
		final List<String> texto = new LinkedList<String>();

		try 
		{
			in = new BufferedReader(new FileReader(arquivo));
			String linha;

			while ((linha = in.readLine()) != null) 
			{
				texto.add(linha);
			}
			in.close();
		} 
		catch (final Exception e) 
		{
			// On failure the user sees a dialog and the lines read so far, possibly none, are
			// returned.
			JOptionPane.showMessageDialog(null, "O arquivo não pode ser lido. Certifique-se que você escolheu o arquivo correto.", "Erro", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		return texto;
	}

	public static void salvarArquivo(List<String> sqls, String arquivo) 
	{
		try 
		{
			final BufferedWriter out = new BufferedWriter(new FileWriter(arquivo));

			for (final String linha : sqls) {
				// Overwrites the file, trimming each line and ending it with \n whatever the
				// platform.
				out.write(linha.trim() + "\n");
			}
			out.close();
		} 
		catch (final Exception e) 
		{
			JOptionPane.showMessageDialog(null, "O arquivo não pode ser salvo.", "Erro", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}
}
