/*
 * isWindows defers to Desinstalador so both classes agree, and isMac matches "mac" anywhere in the
 * lowercased os.name, so "Mac OS X" counts.
 */
package br.jus.trt8.pjecalcsa.container;

import br.jus.trt8.pjecalcsa.desinstalar.Desinstalador;

/**
 * Tells the operating system from the os.name property, as Desinstalador does.
 */
public class OSValidator
{
	public static boolean isWindows()
	{
		return Desinstalador.isWindows();
	}

	public static boolean isMac()
	{
		return System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0;
	}
}
