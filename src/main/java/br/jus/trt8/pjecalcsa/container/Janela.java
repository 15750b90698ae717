/*
 * Fallback window used when the tray is unavailable: two buttons open the site or stop Tomcat and
 * exit, and two static helpers start external processes and ignore any failure.
 */
package br.jus.trt8.pjecalcsa.container;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;

public class Janela extends JFrame {

	private static final long serialVersionUID = -4530640994028909883L;
	private final TomCat tomCat;
	
	
	public Janela(final TomCat tomCat)
	{
		super("PjeCalc");
		this.tomCat=tomCat;
		init();
		// Closing the window ends the JVM directly, without calling stopTomcat.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	private void init()
	{
		final JButton jButtonSair = new JButton("Sair");
		final JButton jButtonProjeto = new JButton("Abrir o PjeCalc");
		
		jButtonSair.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					tomCat.stopTomcat();
				}
				catch(Exception e1)
				{
					
				}
				System.exit(0);
			}
		});
		
		jButtonProjeto.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Lancador.abrirSite();
			}
		});

		setLayout(new FlowLayout());
		add(jButtonProjeto);
		add(jButtonSair);
	}
	
	/**
	 * Runtime.exec splits this single string on whitespace, so a path containing spaces becomes
	 * several arguments.
	 */
	public static void executarComando(final String comando)
	{
		try {
			Runtime.getRuntime().exec(comando);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Each element is one argument, so paths with spaces stay whole; the process is started and
	 * not waited for.
	 */
	public static void executarComandos(final String ... comandos)
	{
		try {
			Runtime.getRuntime().exec(comandos);
		} catch (Exception e) {
		}
	}
}
