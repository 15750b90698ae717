/*
 * Puts the running app in the system tray: adicionar builds a TrayIcon whose image comes from the
 * classpath, whose activation opens the site through Lancador, and whose popup menu carries four
 * actions. The Tomcat instance passed in is used only by the exit item, which stops it before
 * ending the JVM. Backup and restore each create a fresh H2Dump per click and report the outcome
 * in a dialog, so the menu keeps no state between clicks.
 */
package br.jus.trt8.pjecalcsa.container;

import br.jus.trt8.pjecalcsa.database.H2Dump;

import java.awt.AWTException;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Tray entry for the running app. Clicking the icon or "Iniciar Projetos" opens the site, "Salvar
 * Tudo" and "Restaurar Tudo" back up and restore the database, and "Sair" stops Tomcat and then
 * ends the JVM.
 */
public class Bandeja
{
	public void adicionar(final TomCat tomCat) throws HeadlessException, IOException, AWTException
	{
		final TrayIcon icon = obterIcon(tomCat);
		SystemTray.getSystemTray().add(icon);
		// The balloon can only show once the icon is in the tray, so the add call must come first;
		// the message points the user at the icon.
		icon.displayMessage("Atenção", "Clique aqui para abrir o Sistema.", TrayIcon.MessageType.WARNING);// INFO, WARNING, ERROR, NONE
	}

	private TrayIcon obterIcon(final TomCat tomCat)
	{
		final TrayIcon icon = new TrayIcon(getImage(), "PjeCalc", getMenuPopup(tomCat));
		// Fires on the platform's activation gesture on the icon itself, apart from the popup's
		// open item.
		icon.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
				Lancador.abrirSite();
			}
		});
		return icon;
	}

	private Image getImage()
	{
		final String img = "/imagens/pjecalcProj16.png";
		return Toolkit.getDefaultToolkit().getImage(this.getClass().getResource(img));
	}

	private PopupMenu getMenuPopup(final TomCat tomCat) throws HeadlessException
	{
		// Menu order is open, back up, restore, separator, exit.
		final PopupMenu popUp = new PopupMenu();
		
		popUp.add(menuAbrir());
		popUp.add(menuFazerBackUp());
		popUp.add(menuRestaurarBackUp());
		popUp.addSeparator();
		
		popUp.add(menuSair(tomCat));
		
		return popUp;
	}
	
	private MenuItem menuFazerBackUp(){
		final MenuItem item = new MenuItem("Salvar Tudo");
		item.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
				try {
					H2Dump dump = new H2Dump();
					// Any exception from the export goes to the catch below, and its message is
					// shown in place of the success text.
					dump.exportar();
					
					StringBuilder builder = new StringBuilder();
					builder.append("Operação realizada com sucesso.").append("\n");
					builder.append("Arquivo salvo em: ");
					// The success text names the dump file path held by H2Dump.
					builder.append(H2Dump.ARQUIVO_DUMP_SQL);
					
					JOptionPane.showMessageDialog(null, builder.toString() , "Aviso", JOptionPane.INFORMATION_MESSAGE );
					
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(null, e1.getMessage() , "Erro", JOptionPane.ERROR_MESSAGE );
				}	
			}
		});
		return item;
	}
	
	private MenuItem menuRestaurarBackUp(){
		final MenuItem item = new MenuItem("Restaurar Tudo");
		item.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
				try {
					H2Dump dump = new H2Dump();
					dump.importar();
					
					JOptionPane.showMessageDialog(null, "Operação realizada com sucesso." , "Aviso", JOptionPane.INFORMATION_MESSAGE );
					
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(null, e1.getMessage() , "Erro", JOptionPane.ERROR_MESSAGE );
				}		
			}
		});
		return item;
	}
	
	private MenuItem menuAbrir(){
		final MenuItem item = new MenuItem("Iniciar Projetos");
		item.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
				try {
					Lancador.abrirSite();
				}
				catch (Exception e1) 
				{
					JOptionPane.showMessageDialog(null, e1.getMessage() , "Erro", JOptionPane.ERROR_MESSAGE );
	    			// If opening the site throws, the message is shown and the process exits with
	    			// status 0 without stopping Tomcat.
	    			System.exit(0);
				}	
			}
		});
		return item;
	}
	
	private MenuItem menuSair(final TomCat tomCat){
		final MenuItem item = new MenuItem("Sair");
		item.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
				try {
					tomCat.stopTomcat();
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(null, e1.getMessage() , "Erro", JOptionPane.ERROR_MESSAGE );
				}
				// Exit runs even when stopping Tomcat failed, once its error dialog has been
				// dismissed.
				System.exit(0);
			}
		});
		return item;
	}
	
}
