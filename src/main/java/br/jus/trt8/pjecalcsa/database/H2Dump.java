/*
 * Backs up and restores the local H2 database as an SQL file. Export has H2 write a full script to
 * ARQUIVO_DUMP_SQL. It then rereads that file and overwrites it with only the INSERT statements of
 * the PJ and PL tables listed in PB_TABELA_EXPORTADA_BASE_LOCAL, in the listed order. Import lets
 * the user pick a .sql file and runs its statements in one transaction. Each public method opens
 * the connection field first and closes it in a finally block.
 */
package br.jus.trt8.pjecalcsa.database;

import br.jus.trt8.pjecalcsa.container.TrocadorConfig;
import br.jus.trt8.pjecalcsa.desinstalar.Desinstalador;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class H2Dump
{
   
   /**
    * Set by conectar at the start of each public call; the query, export and import helpers need
    * it already open.
    */
   private Connection connection;
   
   /**
    * Pasta dos dados.
    */
   public static final String PASTA_DADOS = Desinstalador.getPastaInstalacao() + ".dados" + File.separator; 
   
   /**
    * Arquivo de exportação.
    */
   public static final String ARQUIVO_DUMP_SQL = PASTA_DADOS + "backup.sql";
   
   /**
    * The dump file is written twice: SCRIPT TO fills it with the whole database script, then
    * tratarArquivoExportacao reads it back and replaces it with the reordered inserts.
    */
   public void exportar() throws Exception
   {
      conectar();
      try
      {
         // SCRIPT TO is an H2 command. The path is a bound parameter.
         PreparedStatement prepareStatement = connection.prepareStatement("SCRIPT TO ?");
         prepareStatement.setString(1, ARQUIVO_DUMP_SQL);
         prepareStatement.execute();
         prepareStatement.close();
         
         tratarArquivoExportacao();
      }
      finally
      {
         fecharConexao();
      }
   }
   
   /**
    * The connection is opened before the chooser appears; if the user cancels, no statement runs
    * and the connection is simply closed.
    */
   public void importar() throws Exception
   {
      conectar();
      try
      {
         tratarArquivoImportacao();
      }
      finally
      {
         fecharConexao();
      }
   }
   
   private void conectar() throws Exception
   {
      Class.forName("org.h2.Driver");
      // The launcher's database, pjecalc inside PASTA_DADOS. Export and import both open this
      // same database.
      String url = "jdbc:h2:" + PASTA_DADOS +  "pjecalc";
      connection = DriverManager.getConnection(url, "pjecalc", "/pjecalc/");
   }
   
   private void fecharConexao() throws Exception
   {
      if  (connection != null)
         connection.close();
   }
   
   /**
    * Table names come back in NR_SEQUENCIA_INSERCAO order, which becomes the order of the exported
    * inserts. A query error prints the trace and ends the JVM with Desinstalador.FALHA, so the
    * caller never gets an exception or a partial list.
    */
   private List<String> buscarTabelasDeExportacao()
   {
      ResultSet rs = null;
      PreparedStatement ps = null;
      List<String> tabelas = new LinkedList<String>();
      
      try
      {
         StringBuilder sql = new StringBuilder();
         sql.append("Select NO_TABELA ");
         sql.append("From PB_TABELA_EXPORTADA_BASE_LOCAL a ");
         sql.append("Where a.NO_TABELA LIKE 'PJ%' ");
         sql.append("OR a.NO_TABELA LIKE 'PL%' ");
         sql.append("Order By a.NR_SEQUENCIA_INSERCAO ASC");
         
         ps = connection.prepareStatement(sql.toString());
         
         rs = ps.executeQuery();
         while (rs.next())
         {
            tabelas.add(rs.getString("NO_TABELA"));
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         System.exit(Desinstalador.FALHA);
      }
      finally
      {
         if (ps != null)
            try { ps.close(); } catch (Exception e) {}
         if (rs != null)
            try { rs.close(); } catch (Exception e) {}
      }
      return tabelas;
   }
   
   /**
    * Returns the approved file, or null on cancel or error; the error case also shows a message
    * box.
    */
   private File buscarArquivoBackUp()
   {
      File retorno = null;
      
      final JFileChooser chooser = new JFileChooser();
      
      chooser.setApproveButtonText("Selecionar");
      chooser.setApproveButtonMnemonic('s');
      chooser.setApproveButtonToolTipText("Selecione o Arquivo de BackUp");
      chooser.setFileHidingEnabled(false);
      // Directories pass the filter so the user can browse, and this mode also lets a directory
      // itself be approved.
      chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      // The title shows the folder being browsed, and the listener below keeps it current.
      chooser.setDialogTitle(chooser.getCurrentDirectory().getAbsolutePath());
      chooser.addChoosableFileFilter(new FileFilter()
      {
         @Override
         public String getDescription()
         {
            return "*.sql";
         }
         
         @Override
         public boolean accept(File file)
         {
            String filename = file.getName();
            // The match is case-sensitive, so a file named backup.SQL is hidden by this filter.
            return filename.endsWith(".sql") || file.isDirectory();
         }
      });
      
      // Listens for directory change...
      chooser.addPropertyChangeListener(new PropertyChangeListener()
      {
         @Override
         public void propertyChange(PropertyChangeEvent evt)
         {
            if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(evt.getPropertyName()))
            {
               chooser.setDialogTitle(chooser.getCurrentDirectory().getAbsolutePath());
            }
         }
      });
      
      int resultado = chooser.showOpenDialog(null);
      
      switch (resultado)
      {
         case JFileChooser.APPROVE_OPTION:
            retorno = chooser.getSelectedFile();
            break;
            
         case JFileChooser.CANCEL_OPTION:
            retorno = null;
            break;
            
         case JFileChooser.ERROR_OPTION:
            JOptionPane.showMessageDialog(null,
                  "O processo de escolha do seu arquivo de backUp não pode ser completado corretamente",
                  "Erro",
                  JOptionPane.ERROR_MESSAGE);
            break;
            
         default:
            break;
      }
      
      return retorno;
   }

   /**
    * Each element returned by lerArquivo is executed as one statement. Autocommit is off, so
    * nothing is committed unless every statement succeeds. If one throws, commit is not reached
    * and importar closes the connection, which rolls the transaction back.
    */
   private void tratarArquivoImportacao() throws Exception
   {
      File backUp = buscarArquivoBackUp();
      
      if  (backUp != null)
      {
         List<String> sqls = TrocadorConfig.lerArquivo(backUp.getCanonicalPath());
         
         connection.setAutoCommit(false);
         
         for (String sql : sqls)
         { 
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.executeUpdate();
            ps.close();
         }
            
         connection.commit();
         connection.setAutoCommit(true);
      }
   }
   
   /**
    * For each listed table in order, every collected statement is scanned and those for that table
    * are kept. Inserts for tables not in the list are left out. The prefix includes PUBLIC. and
    * the parenthesis, so table PJ_A matches INSERT INTO PUBLIC.PJ_A( but not INSERT INTO
    * PUBLIC.PJ_AB(.
    */
   private void tratarArquivoExportacao() throws Exception
   {
      // Reordenar
      List<String> ordenacao = new LinkedList<String>();
      List<String> tabelas = buscarTabelasDeExportacao();
      
      List<String> sqls = buscarSqlParaExportacao();
      
      for (String tabela : tabelas)
      {
         for (String sql : sqls)
         {
            if (sql.startsWith("INSERT INTO PUBLIC." + tabela + "(", 0))
            {
               ordenacao.add(sql);
               System.out.println(sql);
            }
         }
      }
      
      TrocadorConfig.salvarArquivo(ordenacao, ARQUIVO_DUMP_SQL);
   }
   
   /**
    * Rebuilds whole INSERT statements from script lines. A line starting with INSERT INTO opens
    * one, and each following line is appended with no separator. A line whose trimmed text ends in
    * ); closes it, and lines outside a statement are dropped. Example: INSERT INTO PUBLIC.PJ_X(A)
    * VALUES followed by (1); becomes INSERT INTO PUBLIC.PJ_X(A) VALUES(1);.
    */
   private List<String> buscarSqlParaExportacao()
   {
      StringBuilder builder = new StringBuilder();
      List<String> sqls = new LinkedList<String>();
      
      List<String> texto = TrocadorConfig.lerArquivo(ARQUIVO_DUMP_SQL);
      
      String inicio = null;
      
      for (String linha : texto)
      {
         if  (linha.startsWith("INSERT INTO"))
         {
            inicio = linha;
         }
            
         if (inicio != null)
         {
            builder.append(linha);
         }
         
         if (inicio != null && linha.trim().endsWith(");"))
         {
            System.out.println(builder.toString());
            sqls.add(builder.toString());
            
            builder.delete(0,builder.length());
            inicio = null;
         }
      }
      
      return sqls;
   }
}
