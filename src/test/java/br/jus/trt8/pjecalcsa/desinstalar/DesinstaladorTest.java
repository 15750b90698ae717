/*
 * Checks that Desinstalador starts the uninstaller only after a yes. The uninstaller leaves
 * Uninstaller/desinstalado.txt, so the file's absence two seconds after a no, and its content
 * after a yes, tell the two cases apart.
 */
package br.jus.trt8.pjecalcsa.desinstalar;

import static br.jus.trt8.pjecalcsa.Auxiliar.esperar;
import static br.jus.trt8.pjecalcsa.Auxiliar.responder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import javax.swing.JOptionPane;

import org.junit.Test;

public class DesinstaladorTest
{
	@Test
	public void soOSimIniciaODesinstalador() throws Exception
	{
		final File registro = new File("Uninstaller/desinstalado.txt");
		registro.delete();

		responder(JOptionPane.NO_OPTION);
		Desinstalador.main(new String[0]);
		Thread.sleep(2000);
		assertFalse(registro.exists());

		responder(JOptionPane.YES_OPTION);
		Desinstalador.main(new String[0]);
		assertEquals("desinstalado", esperar(registro));
	}
}
