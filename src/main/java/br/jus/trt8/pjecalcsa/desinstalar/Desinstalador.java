/*
 * Asks the user to confirm, then starts the separate uninstaller jar. The class also gives other
 * classes the install folder path, an OS check and the failure exit status.
 */
package br.jus.trt8.pjecalcsa.desinstalar;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

public class Desinstalador
{
   /**
    * Exit status that H2Dump passes to System.exit when its table query fails.
    */
   public static final Integer FALHA = 1;

   /**
    * Only an explicit Yes starts the uninstaller; No or closing the dialog ends without action.
    */
   public static void main(String[] args)
   {
      StringBuilder sb = new StringBuilder();
      sb.append("ATENÇÃO: Antes de desinstalar, exporte seus cálculos pela aplicação para tê-los como BACKUP, ").append("\n");
      sb.append("pois todos os cálculos cadastrados irão ser removidos por este desinstalador!").append("\n\n");
      sb.append("Para uma correta desinstalação, lembre de parar o serviço do PJe-Calc Offline!").append("\n\n");
      sb.append("Deseja realmente prosseguir com a desinstalação ?");
      
      int resposta = JOptionPane.showConfirmDialog(null, sb.toString(), "Desinstalador", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);

      if  (resposta == JOptionPane.YES_OPTION)
      {
         Desinstalador.executarDesinstaladorIzPack();
      }
   }
   
   /**
    * Executa o desinstalador do IzPack.
    */
   private static void executarDesinstaladorIzPack()
   {
      try
      {
         // Starts java -jar in a new process without waiting for it, so the java command must be
         // on the PATH; launch errors appear in a dialog.
         String desinstalador = getPastaDesinstalador() + "uninstaller.jar";
         String[] comandos = {"java" ,"-jar" ,desinstalador};
         Runtime.getRuntime().exec(comandos);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         String message = e.getMessage();
         JOptionPane.showMessageDialog(null, message, "Erro", JOptionPane.ERROR_MESSAGE);
      }
   }
   
   /**
    * @return Pasta do executável do desinstalador.
    */
   private static String getPastaDesinstalador()
   {
      // The empty File resolves to the working directory, so starting from /opt/app looks for
      // /opt/app/Uninstaller/uninstaller.jar.
      StringBuilder pasta = new StringBuilder(new File("").getAbsolutePath() + File.separator);
      pasta.append("Uninstaller").append(File.separator);
   
      return pasta.toString();
   }
   
   /**
    * @return Pasta de instalação.
    */
   public static String getPastaInstalacao()
   {
      StringBuilder pasta = new StringBuilder();
      // The returned path always ends with a separator, so callers append names directly.
      pasta.append(System.getProperty("caminho.instalacao"));
      pasta.append(File.separator);
      
      return pasta.toString();
   }
   
   /**
    * @return Verdadeiro se o sistema operacional for Windows.
    */
   public static boolean isWindows()
   {
      String OS = System.getProperty("os.name").toLowerCase();
      return (OS.indexOf("win") >= 0);
   }
}
